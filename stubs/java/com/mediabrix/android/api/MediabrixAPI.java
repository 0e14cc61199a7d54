// Stand-in for the MediaBrix SDK's MediabrixAPI: it starts at once and has no ads, so load and
// show report onAdUnavailable.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class MediabrixAPI
{
	private static final String TAG = "MediabrixAPI";
	private static MediabrixAPI sInstance;
	private IAdEventsListener mListener;

	private MediabrixAPI()
	{
	}

	public static synchronized MediabrixAPI getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new MediabrixAPI();
		}
		return sInstance;
	}

	/** Keeps the listener and reports onStarted with the base URL. */
	public void initialize(Context context, final String baseUrl, String appId, IAdEventsListener listener)
	{
		Log.i(TAG, "initialize baseUrl=" + baseUrl + " appId=" + appId);
		mListener = listener;
		post(new Runnable()
		{
			public void run()
			{
				mListener.onStarted(baseUrl);
			}
		});
	}

	public void load(Context context, String target, HashMap<String, String> vars)
	{
		Log.i(TAG, "load target=" + target + " vars=" + vars);
		unavailable(target);
	}

	public void show(Context context, String target)
	{
		Log.i(TAG, "show target=" + target);
		unavailable(target);
	}

	public void onPause(Context context)
	{
		Log.i(TAG, "onPause");
	}

	public void onResume(Context context)
	{
		Log.i(TAG, "onResume");
	}

	public void onDestroy(Context context)
	{
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Load and show both end here, so this stub never reports onAdReady, onAdClosed or
	 * onAdRewardConfirmation, which the real SDK sends once an ad loads, closes or earns a reward.
	 */
	private void unavailable(final String target)
	{
		post(new Runnable()
		{
			public void run()
			{
				Log.i(TAG, "onAdUnavailable " + target);
				mListener.onAdUnavailable(target);
			}
		});
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
