// Stand-in for the Kiip rewards SDK client: moments are logged and finish with no reward
// (no Poptart to show).
package me.kiip.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Kiip
{
	private static final String TAG = "Kiip";
	private static Kiip sInstance;
	private OnContentListener mContentListener;

	public interface Callback
	{
		void onFinished(Kiip kiip, Poptart poptart);

		void onFailed(Kiip kiip, Exception exception);
	}

	public interface OnContentListener
	{
		void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature);
	}

	private Kiip()
	{
	}

	public static Kiip init(Context context, String appKey, String appSecret)
	{
		Log.i(TAG, "init appKey=" + appKey);
		return new Kiip();
	}

	public static void setInstance(Kiip kiip)
	{
		sInstance = kiip;
	}

	public static Kiip getInstance()
	{
		return sInstance;
	}

	/** Finishes with no Poptart: there is no reward to show. */
	public void saveMoment(final String momentId, final Callback callback)
	{
		Log.i(TAG, "saveMoment " + momentId);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Log.i(TAG, "saveMoment " + momentId + " finished, no poptart");
				callback.onFinished(Kiip.this, null);
			}
		});
	}

	public void setOnContentListener(OnContentListener listener)
	{
		Log.i(TAG, "setOnContentListener " + listener);
		mContentListener = listener;
	}
}
