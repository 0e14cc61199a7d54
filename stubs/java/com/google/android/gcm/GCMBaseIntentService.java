// Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService: an IntentService
// that hands REGISTRATION and RECEIVE intents to the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService
{
	private static final String TAG = "GCMBaseIntentService";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_MESSAGE_TYPE = "message_type";
	public static final String EXTRA_TOTAL_DELETED = "total_deleted";
	public static final String VALUE_DELETED_MESSAGES = "deleted_messages";

	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/** Returning true means that registration is retried. */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		Log.i(TAG, "onHandleIntent action=" + action + " extras=" + intent.getExtras());
		if (ACTION_REGISTRATION.equals(action))
		{
			if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null)
			{
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
			else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				// The stored registration id is kept, whereas the real service clears it before
				// calling onUnregistered.
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			}
			else if (intent.getStringExtra(EXTRA_ERROR) != null)
			{
				// Every error goes straight to onError, and onRecoverableError is never called;
				// the real service sends SERVICE_NOT_AVAILABLE there and retries registration when
				// it returns true.
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		}
		else if (ACTION_RECEIVE.equals(action))
		{
			if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE)))
			{
				int total = 0;
				try
				{
					total = Integer.parseInt(intent.getStringExtra(EXTRA_TOTAL_DELETED));
				}
				catch (NumberFormatException e)
				{
					// missing or not a number: 0
				}
				onDeletedMessages(context, total);
			}
			else
			{
				onMessage(context, intent);
			}
		}
	}
}
