/*
 * Holds the private "YDKJPrefs" SharedPreferences file, opened from the activity passed to init(),
 * and offers string set, get and remove on it. getInstance() returns null until init() has run,
 * and each later init() replaces the instance.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class JNISharedPreferencesManager {

	private static JNISharedPreferencesManager _instance;
	private static String LOG_TAG = "JNISharedPreferencesManager";
	
	public static JNISharedPreferencesManager getInstance() {
		return _instance;
	}

	public static void init(Activity activity) {
		_instance = new JNISharedPreferencesManager(activity);
	}

	public JNISharedPreferencesManager(Activity activity) {
		_prefs = activity.getSharedPreferences("YDKJPrefs", Context.MODE_PRIVATE);
	}

	public void setPreference(String key, String pref) {

		SharedPreferences.Editor editPreferences;
		
		editPreferences = _prefs.edit();
		editPreferences.putString(key, pref);
		// apply() updates the in-memory values at once and writes to disk in the background.
		editPreferences.apply();
	}
	
	public String getPreference(String key) {
		// A missing key reads as an empty string, so a stored "" and no entry look the same.
		return _prefs.getString(key, "");
	}
	
	public void removePreference(String key) {
		SharedPreferences.Editor editPreferences;
		
		editPreferences = _prefs.edit();
		editPreferences.remove(key);
		editPreferences.apply();
	}
	
	private SharedPreferences _prefs;
}
