/*
 * Static, process-wide registry of listeners for login, logout and user data, plus the latest
 * response bundle. Add, remove, set and clear are synchronized on the class. The notify methods
 * are not synchronized: they take a snapshot of the list under the lock and call the listeners
 * outside it. A listener can therefore add or remove listeners while being called without causing
 * ConcurrentModificationException. The change only applies to the next event. Auth and user-data
 * listeners can only be removed by clear.
 */
package com.facebook.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app's hub of Facebook session events: login, logout and user data listeners, and the latest
 * response bundle. Listeners are notified from a copy of their list, so one may remove itself.
 */
public class SessionEvents
{
	/**
	 * These are ArrayLists, so a listener added twice is called twice per event.
	 */
	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();
	private static final List<UserDataListener> sUserDataListeners = new ArrayList<UserDataListener>();
	private static Bundle sBundleData = null;

	public static synchronized void addAuthListener(AuthListener listener)
	{
		sAuthListeners.add(listener);
	}

	public static synchronized void addLogoutListener(LogoutListener listener)
	{
		sLogoutListeners.add(listener);
	}

	public static synchronized void removeLogoutListener(LogoutListener listener)
	{
		// ArrayList.remove drops only the first occurrence of a listener that was added more than
		// once.
		sLogoutListeners.remove(listener);
	}

	public static synchronized void addUserDataListener(UserDataListener listener)
	{
		sUserDataListeners.add(listener);
	}

	public static synchronized void setBundleData(Bundle data)
	{
		sBundleData = data;
	}

	/** Drops every listener and the stored bundle. */
	public static synchronized void clear()
	{
		sAuthListeners.clear();
		sLogoutListeners.clear();
		sUserDataListeners.clear();
		sBundleData = null;
	}

	public static void onLoginSuccess()
	{
		// The snapshot from copy means a listener that registers another during this loop does not
		// see the new one called in the same event.
		for (AuthListener listener : copy(sAuthListeners))
		{
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : copy(sAuthListeners))
		{
			listener.onAuthFail(error);
		}
	}

	public static void onUserDataComplete(UserData data)
	{
		for (UserDataListener listener : copy(sUserDataListeners))
		{
			listener.onUserDataComplete(data);
		}
	}

	public static void onUserDataFail(String error)
	{
		for (UserDataListener listener : copy(sUserDataListeners))
		{
			listener.onUserDataFail(error);
		}
	}

	public static void onLogoutFinish()
	{
		for (LogoutListener listener : copy(sLogoutListeners))
		{
			listener.onLogoutFinish();
		}
	}

	public static void onLogoutError()
	{
		for (LogoutListener listener : copy(sLogoutListeners))
		{
			listener.onLogoutError();
		}
	}

	/**
	 * The lock makes the copy consistent with concurrent add, remove and clear calls. The
	 * listeners run after the lock is released.
	 */
	private static synchronized <T> List<T> copy(List<T> list)
	{
		return new ArrayList<T>(list);
	}

	public interface AuthListener
	{
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener
	{
		void onLogoutBegin();

		void onLogoutFinish();

		void onLogoutError();
	}

	public interface UserDataListener
	{
		void onUserDataComplete(UserData data);

		void onUserDataFail(String error);
	}

	/** The signed-in user, from the Graph "me" JSON. */
	public static class UserData
	{
		private final String mUserId;
		private final String mBirthday;

		/**
		 * The constructor is private, so instances are only created through make_userdata.
		 */
		private UserData(String userId, String birthday)
		{
			mUserId = userId;
			mBirthday = birthday;
		}

		public static UserData make_userdata(JSONObject json)
		{
			// A missing id or birthday becomes an empty string through optString; it is never
			// null.
			return new UserData(json.optString("id"), json.optString("birthday"));
		}

		public String getUserId()
		{
			return mUserId;
		}

		public String getBirthday()
		{
			return mBirthday;
		}
	}
}
