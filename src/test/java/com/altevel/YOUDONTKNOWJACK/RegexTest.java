/*
 * Checks the JNIRegex wrappers the engine calls: StringReplace with flags and a lookup scope,
 * StringTest, StringMatch with and without g, and StringSearch.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegexTest
{
    @Test
    public void engineRegexCallsFollowTheirScopes() throws Exception
    {
        // The engine library is loaded by MainActivity's static initializer.
        Class.forName(MainActivity.class.getName());
        JNIRegex regex = new JNIRegex();

        // Without g only the first match is replaced, so a.b.c becomes a-b.c.
        assertEquals("a-b.c", regex.StringReplace(JNIRegex.NO_VARIABLE_LOOKUP, "\\.", "", "a.b.c", "-"));
        // The replacement "$" is inserted literally, not read as a group reference.
        assertEquals("x$y$z", regex.StringReplace(JNIRegex.NO_VARIABLE_LOOKUP, "O", "gi", "xoyOz", "$"));
        // With scope 5 and a null replacement, each match's group goes to the engine's
        // ValueLookup. Here that lookup answers with the name itself.
        assertEquals("Hi Ann, I'm Bob", regex.StringReplace(5, "\\{(\\w+)\\}", "", "Hi {Ann}, I'm {Bob}", null));
        assertEquals("ValueLookup(5, Ann)", TestSupport.engineCall("ValueLookup"));

        assertTrue(regex.StringTest("JACK", "i", "you don't know jack"));
        assertFalse(regex.StringTest("JACK", "", "you don't know jack"));

        // With g and capture groups, the first match comes back with its groups. With no groups,
        // or with no g, only the whole first match comes back.
        assertArrayEquals(new String[] { "ab12", "ab", "12" }, regex.StringMatch("([a-z]+)(\\d+)", "g", "--ab12--cd34"));
        assertArrayEquals(new String[] { "ab12" }, regex.StringMatch("[a-z]+\\d+", "g", "--ab12--cd34"));
        assertArrayEquals(new String[] { "ab12" }, regex.StringMatch("([a-z]+)(\\d+)", "", "--ab12--cd34"));
        assertNull(regex.StringMatch("\\d{3}", "g", "ab12"));

        assertEquals(2, regex.StringSearch("B", "i", "aab"));
        // -1 means no match; with i, B is found at index 2.
        assertEquals(-1, regex.StringSearch("B", "", "aab"));
    }
}
