/*
 * Regex helpers for native code that read a scope flag string: an "i" anywhere makes matching
 * case-insensitive, and a "g" selects all-matches behaviour where a method uses it. Each method
 * logs an unrecognised scope but still proceeds. StringReplace can call back into native code
 * through ValueLookup to compute replacement text.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNIRegex {
	public static final String LOG_TAG = "JNIRegex";
	
	/**
	 * nameId value that makes StringReplace insert the given replacement text instead of calling
	 * ValueLookup.
	 */
	public static final int NO_VARIABLE_LOOKUP = -1;
	
	/**
	 * scope must be non-null, because it is compared before anything else.
	 */
	public String StringReplace(int nameId,
							String regularExpression,
							String scope,
							String input,
							String replacement)
	{
		// scope can be "g", "gi", "i", "ig" or "" 
		
		String sReplaced = input;
		
		if (scope.equals("g") == false &&
			scope.equals("gi") == false &&
			scope.equals("i") == false &&
			scope.equals("ig") == false &&
			scope.equals("") == false)
		{
			
			Log.e(LOG_TAG, "StringReplace ("+regularExpression+", "+scope+", "+input+", "+replacement+") unhandled scope");
			
		}
		
		// sReplaced already took input's value, so on the lookup path a null input with no match
		// returns null.
		if (input == null)
		{
			input = "";
		}

		if (replacement == null)
		{
			replacement = "";
		}
		else
		{
			// Quoting makes $ and \ literal, so "$1" is inserted as those two characters, not as
			// group 1.
			replacement = Matcher.quoteReplacement(replacement);
		}
		
		if (scope.contains("i") == true)
		{
			regularExpression = "(?i)"+regularExpression;
		}
		
		if (nameId == NO_VARIABLE_LOOKUP)
		{
			if (scope.contains("g") == true)
			{
				sReplaced = input.replaceAll(regularExpression, replacement);	
			}
			else
			{
				sReplaced = input.replaceFirst(regularExpression, replacement);
			}
		}
		else
		{
			// The lookup path needs a capturing group, since group(1) goes to ValueLookup. It
			// ignores the replacement argument and the g flag and replaces every match.
			Matcher mMatcher = Pattern.compile(regularExpression).matcher(input);
			
			while (mMatcher.find())
			{
				String sValue = ValueLookup(nameId, mMatcher.group(1));
				// String.replace swaps every literal copy of the matched text, and then matching
				// restarts on the new string. Example: "<(\w+)>" on "a<x>b<x>" looks up "x" once,
				// both copies are replaced, and the next search finds nothing.
				sReplaced = input.replace(mMatcher.group(0), sValue);
				input = sReplaced;
				mMatcher = Pattern.compile(regularExpression).matcher(input);
			}
		}
		
		return sReplaced;
	}
	
	public boolean StringTest(String regularExpression, String scope, String input)
	{
		// scope can be "g", "gi", "i", "ig" or "" 
		
		if (scope.equals("g") == false &&
			scope.equals("gi") == false &&
			scope.equals("i") == false &&
			scope.equals("ig") == false &&
			scope.equals("") == false)
		{
			Log.e(LOG_TAG,"StringTest ("+regularExpression+", "+scope+", "+input+") unhandled scope");
		}
		
		if (scope.contains("i") == true)
		{
			regularExpression = "(?i)"+regularExpression;
		}
		
		// Succeeds on a match anywhere in input; "g" makes no difference here.
		Matcher mMatcher = Pattern.compile(regularExpression).matcher(input);
		return mMatcher.find();
	}
	
	
	/**
	 * Returns null when nothing matches. With "g", it returns groups 0 to groupCount of the
	 * first match only. Example: "(a)(b)" on "ab" gives ["ab", "a", "b"], and a pattern with no
	 * groups gives the whole match alone.
	 */
	public String [] StringMatch(String regularExpression, String scope, String input)
	{
		// scope can be "g", "gi", "i", "ig" or "" 

		if (scope.equals("g") == false &&
			scope.equals("gi") == false &&
			scope.equals("i") == false &&
			scope.equals("ig") == false &&
			scope.equals("") == false)
		{
			Log.e(LOG_TAG,"StringMatch ("+regularExpression+", "+scope+", "+input+") unhandled scope");
			
		}
		
		if (scope.contains("i") == true)
		{
			regularExpression = "(?i)"+regularExpression;
		}
		
		Matcher mMatcher = Pattern.compile(regularExpression).matcher(input);
		
		String [] matchstrings = null;	
		if (mMatcher.find())
		{
			if (scope.contains("g") == true)
			{	
				// Slot 0 holds the whole match and each later slot holds one capturing group, null
				// if that group took no part in the match.
				matchstrings = new String[mMatcher.groupCount() + 1];
				
				for (int i = 0; i <= mMatcher.groupCount(); i++)
				{
					matchstrings[i] = mMatcher.group(i);
				}
			}
			else
			{
				// Without "g", only the whole match is returned, even when the pattern has groups.
				matchstrings = new String[1];
				matchstrings[0] = mMatcher.group(0);
			}
		}

		return matchstrings;
	}
	
	public int StringSearch(String regularExpression, String scope, String input)
	{
		// scope can be "g", "gi", "i", "ig" or "" 
		
		if (scope.equals("g") == false &&
			scope.equals("gi") == false &&
			scope.equals("i") == false &&
			scope.equals("ig") == false &&
			scope.equals("") == false)
		{
			Log.e(LOG_TAG,"StringSearch ("+regularExpression+", "+scope+", "+input+") unhandled scope");
		}
		
		if (scope.contains("i") == true)
		{
			regularExpression = "(?i)"+regularExpression;
		}
		
		Matcher mMatcher = Pattern.compile(regularExpression).matcher(input);

		// Returns -1 when nothing matches, otherwise the index where the first match starts: "b"
		// in "abc" gives 1.
		int iStart = -1;
		
		if (mMatcher.find())
		{
			iStart = mMatcher.start();
		}
		
		return iStart;
	}
	
	/**
	 * Implemented natively; it receives nameId and the first captured group and returns the text
	 * that replaces the match.
	 */
	private native String ValueLookup(int iValueId, String sParamsString);
}
