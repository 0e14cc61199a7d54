/*
 * Receives Amazon Device Messaging callbacks. An incoming push is accepted only when an MD5
 * checksum rebuilt from its extras matches the one it carries; its "message" text is then shown
 * through the shared PushNotification. Registration and unregistration events send the device's
 * registration id to the push server as a GET through RestClient, each with its own MainActivity
 * callback constant, and only while the application's current context is a MainActivity.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JvGADMMessageHandler extends ADMMessageHandlerBase {
	private static final String LOG_TAG = "JvGADMMessengeHandler";
	/**
	 * Static, so it is shared by every handler instance and set only by the no-argument
	 * constructor; the String constructor leaves it as it was.
	 */
	private static PushNotification mPushNotification = null;
	private RestClient mRestClient;

	/**
	 * ADM delivers its intents to this receiver, and passing this handler's class routes them to
	 * onMessage and the registration callbacks.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(JvGADMMessageHandler.class);
		}
	}

	public JvGADMMessageHandler() {
		super(JvGADMMessageHandler.class.getName());
		mPushNotification = PushNotification.getInstance();
	}

	public JvGADMMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onMessage(final Intent intent) {
		Log.i(LOG_TAG, "JvGADMMessageHandler:onMessage");
		final Bundle extras = intent.getExtras();
		boolean integrityOK = verifyMD5Checksum(extras);
		if (integrityOK) {
			String message = extras.getString("message");
			// A missing message is only logged; Display still runs with null.
			if (message == null) {
				Log.w(LOG_TAG,
						"JvGADMMessageHandler:onMessage Unable to extract message data.");
			}
			mPushNotification.Display(getApplicationContext(), message);
		}
	}

	/**
	 * Hashes every extra except adm_message_md5 and collapse_key, then compares the result with
	 * adm_message_md5 after trimming both strings. Each value is read with getString, so a
	 * non-string extra enters the map as null.
	 */
	private boolean verifyMD5Checksum(Bundle extras) {
		Set<String> extrasKeySet = extras.keySet();
		Map<String, String> extrasHashMap = new HashMap<String, String>();
		for (String key : extrasKeySet) {
			if (!key.equals("adm_message_md5")
					&& !key.equals("collapse_key")) {
				extrasHashMap.put(key, extras.getString(key));
			}
		}
		JvGADMMD5ChecksumCalculator checksumCalculator = new JvGADMMD5ChecksumCalculator();
		String verifyMD5sum = checksumCalculator
				.calculateChecksum(extrasHashMap);
		String admMD5sum = extras.getString("adm_message_md5");
		if (!admMD5sum.trim().equals(verifyMD5sum.trim())) {
			Log.e(LOG_TAG,
					"JvGADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onRegistrationError(final String error) {
		Log.e(LOG_TAG, "JvGADMMessageHandler:onRegistrationError " + error);
	}

	@Override
	protected void onRegistered(final String newRegistrationId) {
		Log.i(LOG_TAG, "Device registered: regId = " + newRegistrationId);

		// When the current context is not a MainActivity, the new id is only logged and nothing is
		// sent to the server.
		if ((MainApplication.getInstance().GetContext() != null)
				&& (MainApplication.getInstance().GetContext() instanceof MainActivity)) {
			// Values are appended unencoded, e.g. <push
			// url>registeramazon.php?udid=<udid>&regId=<id>&clientId=<client>&osApi=19.
			String url = (JNICommon.GetJackServerPushUrl() + "registeramazon.php")
					+ "?udid="
					+ MainApplication.getInstance().getUDID()
					+ "&regId=" + newRegistrationId + "&clientId="
					+ JNICommon.GetJackServerPushIdAmazon() + "&osApi="
					+ Build.VERSION.SDK_INT;
			String[] url_array = { url };
			// Each call replaces the field with a new RestClient, and execute takes the URL as a
			// one-element array.
			mRestClient = new RestClient(MainActivity.CALLBACK_PUSH_REGISTER_AMAZON);
			mRestClient.execute(url_array);
		}
	}

	@Override
	protected void onUnregistered(final String oldRegistrationId) {
		Log.i(LOG_TAG, "Device unregistered");

		if ((MainApplication.getInstance().GetContext() != null)
				&& (MainApplication.getInstance().GetContext() instanceof MainActivity)) {
			// Uses the same query as registration, sent to unregisteramazon.php with the id that
			// is being dropped.
			String url = (JNICommon.GetJackServerPushUrl() + "unregisteramazon.php")
					+ "?udid="
					+ MainApplication.getInstance().getUDID()
					+ "&regId=" + oldRegistrationId + "&clientId="
					+ JNICommon.GetJackServerPushIdAmazon() + "&osApi="
					+ Build.VERSION.SDK_INT;
			String[] url_array = { url };
			mRestClient = new RestClient(MainActivity.CALLBACK_PUSH_UNREGISTER_AMAZON);
			mRestClient.execute(url_array);
		}
	}
}
