/*
 * Wraps the Facebook SDK session for one activity in a process-wide singleton. init_manager
 * creates the instance, and init builds the Facebook client and async runner, registers a
 * SessionListener and restores any saved session; release_manager shuts it down and drops it.
 * login either starts authorization with AUTH_ACTIVITY_CODE or, when the session is already valid,
 * goes straight to requesting "me". The activity must pass its results to onAuthorizeCallback.
 * Outcomes are reported through static SessionEvents calls, and the fetched user is kept in mUser.
 * Several methods check mIsInitialized first and only log when it is false.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionEvents.AuthListener;
import com.facebook.android.SessionEvents.LogoutListener;
import com.facebook.android.SessionEvents.UserData;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

	private static String LOG_TAG = "FacebookManager";
	/**
	 * Null until init_manager runs and again after release_manager.
	 */
	private static FacebookManager instance = null;

	// Private variables
	private Handler mMessageHandler = null;
	private Facebook mFacebook = null;
	private String[] mPermissions = null;
	private String mAppId = null;
	private Activity mActivity = null;
	private UserData mUser = null;
	/**
	 * True between init and shutdown; mFacebook and mAsyncRunner are null outside that span.
	 */
	private boolean mIsInitialized = false;
	private AsyncFacebookRunner mAsyncRunner = null;

	/**
	 * Passed to authorize; the matching activity result must reach onAuthorizeCallback to finish
	 * login.
	 */
	private final static int AUTH_ACTIVITY_CODE = 2018;

	protected FacebookManager(Activity activity, String[] permissions,
			String AppId) {
		// The Handler binds to the looper of the thread running this constructor, so work posted
		// from background request callbacks runs back on that thread.
		mMessageHandler = new Handler();
		mPermissions = permissions;
		mAppId = AppId;
		mActivity = activity;
	}

	public static FacebookManager Instance() {
		return instance;
	}

	/**
	 * A second call while an instance exists is ignored with an error log, so the first activity,
	 * permissions and app id stay in use; call release_manager before re-creating.
	 */
	public static void init_manager(Activity activity, String[] permissions,
			String AppId) {
		if (instance == null) {
			instance = new FacebookManager(activity, permissions, AppId);
		} else {
			Log.e(LOG_TAG,
					"init_manager: FacebookManager already initialized, use release first!");
		}
	}

	/**
	 * Shuts down only if init ran, but clears the instance either way, so Instance() returns null
	 * afterwards.
	 */
	public static void release_manager() {
		if (instance != null) {
			if (instance.mIsInitialized) {
				instance.shutdown();
			}
		}
		instance = null;
	}

	public UserData getUserData() {
		return mUser;
	}

	/**
	 * Returns null when not initialized or when the session is not valid.
	 */
	public String getAccessToken() {
		String access = null;
		if (mIsInitialized && mFacebook.isSessionValid()) {
			access = mFacebook.getAccessToken();
		} else {
			Log.e(LOG_TAG,
					"getAccessToken: Session is invalid or facebook is not initialized!");
		}
		return access;
	}

	/**
	 * Does nothing on a repeat call. The restore result only chooses the log message;
	 * mIsInitialized becomes true whether or not a valid session was found.
	 */
	public void init() {
		if (!mIsInitialized) {
			mFacebook = new Facebook(mAppId);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);

			SessionEvents.addAuthListener(new SessionListener());

			if (SessionStore.restore(mFacebook, mActivity)) {
				Log.d(LOG_TAG, "Restored session is valid");
			} else {
				Log.d(LOG_TAG, "Restored session is invalid");
			}

			mIsInitialized = true;
		}
	}

	/**
	 * Keeps the activity, app id and permissions, so a later init can rebuild the client.
	 */
	public void shutdown() {
		mIsInitialized = false;
		mFacebook = null;
		mAsyncRunner = null;
	}

	public final Facebook getFacebook() {
		return mFacebook;
	}

	/**
	 * Ignored before init; otherwise the SDK completes the flow begun in login and reports to
	 * LoginDialogListener.
	 */
	public void onAuthorizeCallback(int requestCode, int resultCode, Intent data) {
		if (mIsInitialized) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Persists only a valid session; the two else branches tell apart "not initialized" and "not
	 * logged in" in the log.
	 */
	public void save_session() {
		if (mIsInitialized && mFacebook.isSessionValid()) {
			SessionStore.save(mFacebook, mActivity);
		} else if (!mIsInitialized) {
			Log.e(LOG_TAG, "save_session: FacebookManager not Initialized!");
		} else {
			Log.e(LOG_TAG, "save_session: Not logged into facebook!");
		}
	}

	/**
	 * The stored session is cleared at once, before the server logout finishes; the outcome
	 * arrives at LogoutRequestListener.
	 */
	public void logout() {
		SessionStore.clear(mActivity);
		mAsyncRunner.logout(getContext(), new LogoutRequestListener());
	}

	/**
	 * Does nothing before init. With no valid session it opens authorization, and user data is
	 * fetched after it completes; with a valid session it fetches user data directly.
	 */
	public void login() {
		if (mIsInitialized && !mFacebook.isSessionValid()) {
			Log.i(LOG_TAG, "Logging into Facebook");
			mFacebook.authorize(mActivity, mPermissions, AUTH_ACTIVITY_CODE,
					new LoginDialogListener());
		} else if (mIsInitialized) {
			Log.i(LOG_TAG, "Already logged in. Requesting user data");
			_requestUserData();
		}
	}

	public Context getContext() {
		return mActivity;
	}

	/*
	 * Requests the current user's data ("me").
	 */
	public void requestUserData() {
		Log.i(LOG_TAG, "Manually Requesting user data");
		_requestUserData();
	}

	/**
	 * A no-op when the runner is null, i.e. before init or after shutdown; the response reaches
	 * UserRequestListener on the runner's thread.
	 */
	private void _requestUserData() {
		if (mAsyncRunner != null) {
			mAsyncRunner.request("me", new UserRequestListener());
		}
	}

	/**
	 * Returns false when not initialized.
	 */
	public boolean isLoggedIn() {
		boolean loggedIn = false;
		if (mIsInitialized) {
			loggedIn = mFacebook.isSessionValid();
		} else {
			Log.e(LOG_TAG, "isLoggedIn: Manager not initialized!");
		}
		return loggedIn;
	}

	/**
	 * On success the returned bundle is handed to SessionEvents before login success fires, then
	 * user data is requested. Every failure, cancel included, becomes onLoginError, with cancel
	 * reported as "canceled".
	 */
	private final class LoginDialogListener implements DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.setBundleData(values);
			SessionEvents.onLoginSuccess();
			_requestUserData();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("canceled");
		}
	}

	/*
	 * Parses the user data response and notifies the session listeners.
	 */
	public class UserRequestListener implements RequestListener {

		/**
		 * mUser is replaced before listeners are told, so getUserData already returns the new user
		 * inside their callbacks. If the JSON does not parse, mUser keeps its earlier value and
		 * listeners get onUserDataFail with the parser's message.
		 */
		public void onComplete(final String response, final Object state) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				mUser = UserData.make_userdata(jsonObject);
				SessionEvents.onUserDataComplete(mUser);
			} catch (JSONException e) {
				Log.e(LOG_TAG,
						"Error getting user data [" + e.getMessage() + "]");
				SessionEvents.onUserDataFail("JSONException: " + e.getMessage());
			}
		}

		/**
		 * Each failure is reported as onUserDataFail, prefixed with the exception type, and mUser
		 * is left unchanged.
		 */
		public void onIOException(final IOException e, final Object state) {
			SessionEvents.onUserDataFail("IOException: " + e.getMessage());
		}

		public void onFileNotFoundException(final FileNotFoundException e,
				final Object state) {
			SessionEvents.onUserDataFail("FileNotFoundException: "
					+ e.getMessage());
		}

		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			SessionEvents.onUserDataFail("MalformedURLException: "
					+ e.getMessage());
		}

		public void onFacebookError(final FacebookError e, final Object state) {
			SessionEvents.onUserDataFail("FacebookError: " + e.getMessage());
		}
	}

	public class FbAPIsAuthListener implements AuthListener {

		public void onAuthSucceed() {
		}

		public void onAuthFail(String error) {
		}
	}

	/*
	 * The Callback for notifying the application when log out starts and
	 * finishes.
	 */
	public class FbAPIsLogoutListener implements LogoutListener {
		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
		}

		public void onLogoutError() {
		}
	}

	private class LogoutRequestListener implements RequestListener {
		public void onComplete(String response, Object state) {
			// callback should be run in the original thread,
			// not the background thread

			// Store in Bundle
			Bundle values = new Bundle();
			// The raw logout response is stored under the key "response" so listeners can read it
			// when the finish event fires.
			values.putString("response", response);
			SessionEvents.setBundleData(values);

			mMessageHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}

		/**
		 * Failures log and call onLogoutError directly on the callback's thread, unlike success,
		 * which is posted through the handler.
		 */
		public void onIOException(IOException e, Object state) {
			Log.e(LOG_TAG, "IOException: " + e.getMessage());
			SessionEvents.onLogoutError();
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.e(LOG_TAG, "FileNotFoundException: " + e.getMessage());
			SessionEvents.onLogoutError();
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.e(LOG_TAG, "MalformedURLException: " + e.getMessage());
			SessionEvents.onLogoutError();
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.e(LOG_TAG, "Log out: " + e.getMessage());
			SessionEvents.onLogoutError();
		}
	}

	private class SessionListener implements AuthListener, LogoutListener {

		/**
		 * The save is posted to the handler's thread; mFacebook is read when the runnable runs,
		 * not when it is posted. A failed save is only logged.
		 */
		public void onAuthSucceed() {
			mMessageHandler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "Saving Session...");
					if (!SessionStore.save(mFacebook, getContext())) {
						Log.e(LOG_TAG, "Can't save Facebook session");
					}
				}
			});
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		/**
		 * Clears stored session data again once logout has finished.
		 */
		public void onLogoutFinish() {
			SessionStore.clear(getContext());
		}

		public void onLogoutError() {
		}
	}

}
