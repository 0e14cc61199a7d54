// Stand-in for the OpenUDID library's OpenUDID_manager: keeps one random device id in its
// SharedPreferences, made on first use.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class OpenUDID_manager
{
	private static final String TAG = "OpenUDID_manager";
	public static final String PREFS_NAME = "openudid_prefs";
	public static final String PREF_KEY = "openudid";
	private static String sOpenUDID;
	private static boolean sInitialized;

	/** Reads the stored id or makes and stores a new one, then reports initialized. */
	public static synchronized void sync(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null)
		{
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				sb.append(String.format("%02x", b));
			}
			id = sb.toString();
			prefs.edit().putString(PREF_KEY, id).apply();
			Log.i(TAG, "sync: made new id " + id);
		}
		else
		{
			Log.i(TAG, "sync: stored id " + id);
		}
		sOpenUDID = id;
		// The id is ready as soon as this returns, while the OpenUDID library syncs with other
		// apps asynchronously, so there isInitialized turns true later.
		sInitialized = true;
	}

	public static synchronized boolean isInitialized()
	{
		return sInitialized;
	}

	public static synchronized String getOpenUDID()
	{
		return sOpenUDID;
	}
}
