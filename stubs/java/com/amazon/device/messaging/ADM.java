// Stand-in for Amazon Device Messaging's ADM handle: this is not an Amazon device, so ADM is
// unsupported and nothing registers.
package com.amazon.device.messaging;

import android.content.Context;
import android.util.Log;

public class ADM
{
	private static final String TAG = "ADM";

	public ADM(Context context)
	{
		Log.i(TAG, "ADM(" + context + ")");
	}

	public boolean isSupported()
	{
		// Always false here, unlike the real ADM on devices that support it.
		Log.i(TAG, "isSupported: false");
		return false;
	}

	/** Null: never registered. */
	public String getRegistrationId()
	{
		return null;
	}

	public void startRegister()
	{
		Log.i(TAG, "startRegister: not supported on this device");
	}

	public void startUnregister()
	{
		Log.i(TAG, "startUnregister: not supported on this device");
	}
}
