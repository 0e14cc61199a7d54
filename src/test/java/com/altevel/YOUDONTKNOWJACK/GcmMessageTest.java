/*
 * Checks what a GCM push message does. The intent service posts a notification and broadcasts the
 * text. A tap on that notification sends the player to login, or keeps MainActivity open when a
 * game is already running.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageTest
{
    @Test
    public void messageNotificationOpensLoginWhenTheGameIsNotRunning() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // An ACTION_RECEIVE intent routed to GCMIntentService with a message extra is how a push
        // reaches the service. The same text must come back in both the notification and the
        // broadcast.
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).setClass(app, GCMIntentService.class)
                .putExtra("message", "Your turn!");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's work is not done when startCommand returns. The test therefore idles until
        // exactly one broadcast exists before it reads the notification.
        TestSupport.idleUntil("the notification and broadcast", () -> shadowOf(app).getBroadcastIntents().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your turn!", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName() + ".DISPLAY_MESSAGE", broadcast.getAction());
        assertEquals("Your turn!", broadcast.getStringExtra("message"));

        // Sending the content intent starts MainActivity. With no game running, that activity
        // finishes at once and starts LoginActivity.
        notification.contentIntent.send();
        ActivityController<MainActivity> tapped = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertTrue(tapped.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(tapped.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationTapWhileTheGameRunsOpensTheGame() throws Exception
    {
        // Here a game runs first, so the same push-notification extra must leave the new
        // MainActivity open instead of finishing it.
        TestSupport.startServer();
        TestSupport.startGame(false);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.PUSH_NOTIFICATION, MainActivity.PUSH_NOTIFICATION_START);
        assertFalse(Robolectric.buildActivity(MainActivity.class, tap).create().get().isFinishing());
    }
}
