// Stand-in for Amazon Device Messaging's ADMMessageReceiver: passes each ADM intent it receives on
// to its handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ADMMessageReceiver extends BroadcastReceiver
{
	private static final String TAG = "ADMMessageReceiver";
	private final Class<? extends ADMMessageHandlerBase> mHandlerClass;

	protected ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass)
	{
		mHandlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "onReceive action=" + intent.getAction() + " -> " + mHandlerClass.getName());
		context.startService(new Intent(intent).setClass(context, mHandlerClass));
	}
}
