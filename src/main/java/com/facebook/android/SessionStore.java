/*
 * Saves a Facebook session's access token and expiry to a private SharedPreferences file and loads
 * them back. Callers save after login, restore at startup and clear on logout.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook access token and its expiry in SharedPreferences.
 */
public class SessionStore
{
	private static final String PREFS_NAME = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded; that value is the
		// method's result.
		return editor.commit();
	}

	/** Loads the saved token and expiry into session; true when the restored session is valid. */
	public static boolean restore(Facebook session, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If nothing was saved, the token is set to null and the expiry to 0, and isSessionValid
		// then decides the result.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context)
	{
		// This removes both keys from storage. The in-memory Facebook object keeps whatever token
		// it already had.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
