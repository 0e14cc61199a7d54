/*
 * Shows a push message as a status-bar notification and also broadcasts it inside the app. One
 * lazily created instance is shared. Display builds an intent that reopens MainActivity, wraps it
 * in a PendingIntent and posts a notification that cancels itself when tapped. It then sends the
 * message as an extra on an action named after the package.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows a received push message in the status bar and broadcasts it to MainActivity.
 */
public class PushNotification
{
	private static final String CHANNEL_ID = "push";
	/**
	 * A fixed ID means each new message replaces the one already in the status bar instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static PushNotification sInstance = null;

	public static synchronized PushNotification getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new PushNotification();
		}
		return sInstance;
	}

	/** Posts the notification (a tap opens MainActivity) and sends the DISPLAY_MESSAGE broadcast. message may be null. */
	public void Display(Context context, String message)
	{
		String title = context.getString(R.string.app_name);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(MainActivity.PUSH_NOTIFICATION, MainActivity.PUSH_NOTIFICATION_START);
		// NEW_TASK is needed because the context may not be an Activity, for example a service
		// receiving the push.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 plus UPDATE_CURRENT reuse one PendingIntent and refresh its extras. Newer
		// Android versions require an explicit mutability flag.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel that already exists with the same ID does nothing, so it is safe
			// to call on every message.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pending)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());

		// Prefixing the action with the package name keeps it distinct from other apps' actions
		// with the same suffix.
		Intent broadcast = new Intent(context.getPackageName() + ".DISPLAY_MESSAGE");
		broadcast.putExtra("message", message);
		context.sendBroadcast(broadcast);
	}
}
