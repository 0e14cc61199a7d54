// Stand-in for FMOD's FMODAudioDevice, the Java audio output that feeds the native FMOD mixer:
// there is no mixer here, so start and stop only log and keep a running flag.
package org.fmod;

import android.util.Log;

public class FMODAudioDevice
{
	private static final String TAG = "FMODAudioDevice";
	private boolean mRunning;

	public synchronized void start()
	{
		Log.i(TAG, "start (was running=" + mRunning + ")");
		mRunning = true;
	}

	public synchronized void stop()
	{
		Log.i(TAG, "stop (was running=" + mRunning + ")");
		mRunning = false;
	}
}
