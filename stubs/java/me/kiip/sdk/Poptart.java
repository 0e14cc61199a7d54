// Stand-in for the Kiip rewards SDK's Poptart (reward popup). The Kiip stand-in never hands one
// out; one that is shown has nothing to display, so it reports shown and then dismissed.
package me.kiip.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Poptart
{
	private static final String TAG = "Poptart";
	private OnDismissListener mDismissListener;
	private OnShowListener mShowListener;

	public interface OnDismissListener
	{
		void onDismiss(Poptart poptart);
	}

	public interface OnShowListener
	{
		void onShow(Poptart poptart);
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		mDismissListener = listener;
	}

	public void setOnShowListener(OnShowListener listener)
	{
		mShowListener = listener;
	}

	public void setNotification(Object notification)
	{
		Log.i(TAG, "setNotification " + notification);
	}

	public void show(Context context)
	{
		Log.i(TAG, "show");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (mShowListener != null)
				{
					mShowListener.onShow(Poptart.this);
				}
				if (mDismissListener != null)
				{
					mDismissListener.onDismiss(Poptart.this);
				}
			}
		});
	}
}
