// Stand-in for the MoPub SDK's MoPubInterstitial: no ad ever fills, so load reports
// onInterstitialFailed(NO_FILL) and nothing is ready to show.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial
{
	private static final String TAG = "MoPubInterstitial";
	private InterstitialAdListener mListener;

	public interface InterstitialAdListener
	{
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId)
	{
		Log.i(TAG, "MoPubInterstitial adUnitId=" + adUnitId);
	}

	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		mListener = listener;
	}

	public boolean isReady()
	{
		// This is always false here, while MoPub returns true once an ad has loaded.
		return false;
	}

	/** Reports NO_FILL to the listener that is set when the answer arrives. */
	public void load()
	{
		Log.i(TAG, "load");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
				{
					Log.i(TAG, "onInterstitialFailed " + MoPubErrorCode.NO_FILL.name());
					mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}

	public boolean show()
	{
		Log.i(TAG, "show: no ad loaded");
		// This never shows anything, unlike MoPub, which shows a loaded ad and returns true.
		return false;
	}

	public void destroy()
	{
		Log.i(TAG, "destroy");
		mListener = null;
	}
}
