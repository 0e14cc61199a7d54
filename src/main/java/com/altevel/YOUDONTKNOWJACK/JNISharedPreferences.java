/*
 * Instance-method facade for native code that forwards each call to the
 * JNISharedPreferencesManager singleton, which init() must have created first.
 */
package com.altevel.YOUDONTKNOWJACK;

public class JNISharedPreferences {
	public void setPreference(String key, String pref) {
		JNISharedPreferencesManager.getInstance().setPreference(key, pref);
	}
	
	public String getPreference(String key) {
		return JNISharedPreferencesManager.getInstance().getPreference(key);
	}
	
	public void removePreference(String key) {
		JNISharedPreferencesManager.getInstance().removePreference(key);
	}
}
