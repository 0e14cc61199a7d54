// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: an IntentService that hands ADM
// REGISTRATION and RECEIVE intents to the subclass's callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public abstract class ADMMessageHandlerBase extends IntentService
{
	private static final String TAG = "ADMMessageHandlerBase";
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String name)
	{
		super(name);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		Log.i(TAG, "onHandleIntent action=" + action + " extras=" + intent.getExtras());
		if (ACTION_REGISTRATION.equals(action))
		{
			if (intent.getStringExtra("registration_id") != null)
			{
				onRegistered(intent.getStringExtra("registration_id"));
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				onUnregistered(intent.getStringExtra("unregistered"));
			}
			else if (intent.getStringExtra("error") != null)
			{
				onRegistrationError(intent.getStringExtra("error"));
			}
		}
		else if (ACTION_RECEIVE.equals(action))
		{
			onMessage(intent);
		}
	}
}
