package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;

/**
 * Entry points for native code. Each call is forwarded to MainActivity on the UI thread and
 * returns before the video work happens. GetContext must return a MainActivity, or the cast
 * throws.
 */
public class JNIVideo
{
	// static STRING for Log outputs
	public static final String LOG_TAG = "JNIVideo";
	
	// called from C++ via JNI for opening a video
	public void PrepareVideo(final int nameId, final String vidId, final boolean bCache)
	{
		final MainActivity act = (MainActivity)MainApplication.getInstance().GetContext();
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				act.PrepareVideo(nameId, vidId, bCache, JNIVideoManager.VIDEO_NEW);
			}
		});
	}
	
	// called from C++ via JNI for playing the video
	public void PlayVideo(final int nameId)
	{
		final Activity act = (Activity)MainApplication.getInstance().GetContext();
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The context is fetched again inside run, so the call reaches the activity that
				// is current when the runnable executes.
				MainActivity act = (MainActivity)MainApplication.getInstance().GetContext();
				act.PlayVideo(nameId);
			}
		});
	}

	// called from C++ via JNI for stopping the video
	public void StopVideo(final int nameId)
	{
		final Activity act = (Activity)MainApplication.getInstance().GetContext();
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MainActivity act = (MainActivity)MainApplication.getInstance().GetContext();
				act.StopVideo(nameId);
			}
		});
	}
}
