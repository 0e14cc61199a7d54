/*
 * Handles GCM callbacks. It supplies the sender id from JNICommon and reports registration and
 * unregistration to the push server through an HTTP URL carrying udid, regId, project id and SDK
 * level. Incoming messages are shown through PushNotification. Server reports are sent only when
 * the application's current context is a MainActivity. Errors and deleted-message notices are only
 * logged.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = "GCMIntentService";
	/**
	 * Single-slot array whose slot is refilled on every getSenderIds call, so the current id from
	 * JNICommon is always returned.
	 */
	private static String[] sSenderIds;
	private RestClient mRestClient;
	private static PushNotification mPushNotification = null;

	/**
	 * Both fields written here are static, so each new service instance replaces the shared array
	 * and notification helper.
	 */
	public GCMIntentService() {
		sSenderIds = new String[1];
		mPushNotification = PushNotification.getInstance();
	}

	@Override
	protected String[] getSenderIds(Context context) {
		sSenderIds[0] = JNICommon.GetJackServerPushIdGoogle();
		return sSenderIds;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "Device registered: regId = " + registrationId);
		// Skipped unless the current context is a MainActivity; in that case the new registration
		// id is not reported to the server.
		if (MainApplication.getInstance().GetContext() != null
				&& MainApplication.getInstance().GetContext() instanceof MainActivity) {
			// Query values are joined without URL encoding, so the push URL from JNICommon must
			// already end where the script name belongs.
			String[] urls = { JNICommon.GetJackServerPushUrl()
					+ "registergoogle.php?udid="
					+ MainApplication.getInstance().getUDID() + "&regId="
					+ registrationId + "&projId="
					+ JNICommon.GetJackServerPushIdGoogle() + "&osApi="
					+ Build.VERSION.SDK_INT };
			mRestClient = new RestClient(MainActivity.CALLBACK_PUSH_REGISTER_GOOGLE);
			mRestClient.execute(urls);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "Device unregistered");
		if (MainApplication.getInstance().GetContext() != null
				&& MainApplication.getInstance().GetContext() instanceof MainActivity) {
			// Mirrors the registration request, using the unregister script and its own callback
			// code.
			String[] urls = { JNICommon.GetJackServerPushUrl()
					+ "unregistergoogle.php?udid="
					+ MainApplication.getInstance().getUDID() + "&regId="
					+ registrationId + "&projId="
					+ JNICommon.GetJackServerPushIdGoogle() + "&osApi="
					+ Build.VERSION.SDK_INT };
			mRestClient = new RestClient(MainActivity.CALLBACK_PUSH_UNREGISTER_GOOGLE);
			mRestClient.execute(urls);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(LOG_TAG, "Received message");
		// The payload must carry its text under the "message" extra.
		String message = intent.getExtras().getString("message");
		mPushNotification.Display(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(LOG_TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(LOG_TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		Log.i(LOG_TAG, "Received recoverable error: " + errorId);
		// Leaves the retry decision to the base class.
		return super.onRecoverableError(context, errorId);

	}

}
