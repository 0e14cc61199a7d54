// Stand-in for the Google Cloud Messaging client library's GCMRegistrar: keeps the registration id
// and the "registered on server" flag in SharedPreferences and hands a made-up id to the app's
// GCMIntentService, as the real GCM service does after registering.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar
{
	private static final String TAG = "GCMRegistrar";
	/** SharedPreferences file and keys. */
	public static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
		// Always passes; the real check throws when the device lacks GCM support.
		Log.i(TAG, "checkDevice: ok");
	}

	public static void checkManifest(Context context)
	{
		// Always passes; the real check throws when the manifest lacks GCM entries.
		Log.i(TAG, "checkManifest: ok");
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context)
	{
		String id = prefs(context).getString(PROPERTY_REG_ID, "");
		Log.i(TAG, "getRegistrationId: " + id);
		return id;
	}

	/** Makes and stores an id, then delivers it to the app's GCMIntentService as a REGISTRATION intent. */
	public static void register(Context context, String... senderIds)
	{
		Log.i(TAG, "register senderIds=" + Arrays.toString(senderIds));
		// No GCM server is asked: the id is made locally and stored before the REGISTRATION intent
		// arrives.
		final String id = "gcm-" + UUID.randomUUID();
		prefs(context).edit().putString(PROPERTY_REG_ID, id).apply();
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
						.setClassName(app, app.getPackageName() + ".GCMIntentService")
						.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
				Log.i(TAG, "delivering registration_id=" + id);
				app.startService(intent);
			}
		});
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		boolean onServer = prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
		Log.i(TAG, "isRegisteredOnServer: " + onServer);
		return onServer;
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		Log.i(TAG, "setRegisteredOnServer " + flag);
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	public static void onDestroy(Context context)
	{
		Log.i(TAG, "onDestroy");
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
