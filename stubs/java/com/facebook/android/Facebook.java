// Stand-in for the Facebook Android SDK's session object: authorize grants a made-up token at once,
// dialogs complete at once with generated ids; nothing goes over the network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook
{
	private static final String TAG = "Facebook";
	private static final long TOKEN_LIFETIME_SECONDS = 3600;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public Facebook(String appId)
	{
		Log.d(TAG, "Facebook: appId=" + appId);
		mAppId = appId;
	}

	/** Grants the session at once: a token for the app id with a random part, valid for an hour. */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener)
	{
		Log.d(TAG, "authorize: activity=" + activity + " permissions=" + Arrays.toString(permissions) + " activityCode=" + activityCode);
		// No login activity or network is used: a fresh token is made at once, unlike the real
		// SDK.
		mAccessToken = mAppId + "-" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
		post(() -> listener.onComplete(values));
	}

	/** The stand-in starts no activity, so there is nothing to complete. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "authorizeCallback: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
	}

	/** "apprequests" completes with a request id and the "to" it was given, "feed" with a post id. */
	public void dialog(Context context, String action, Bundle params, final DialogListener listener)
	{
		Log.d(TAG, "dialog: action=" + action + " params=" + params);
		final Bundle values = new Bundle();
		if ("apprequests".equals(action))
		{
			values.putString("request", newId());
			if (params != null && params.containsKey("to"))
			{
				values.putString("to", params.getString("to"));
			}
		}
		else if ("feed".equals(action))
		{
			values.putString("post_id", newId());
		}
		else
		{
			// Other actions fail here, while the real SDK opens a web dialog for any action name.
			post(() -> listener.onError(new DialogError("Unsupported dialog action: " + action)));
			return;
		}
		post(() -> listener.onComplete(values));
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessToken(String token)
	{
		Log.d(TAG, "setAccessToken: " + token);
		mAccessToken = token;
	}

	public void setAccessExpires(long time)
	{
		Log.d(TAG, "setAccessExpires: " + time);
		mAccessExpires = time;
	}

	private static String newId()
	{
		return String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1);
	}

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
