/*
 * Tests the ADM message handler. The first test checks that a push whose extras match their MD5
 * checksum is shown and broadcast, while a forged copy is not. The second test checks that a
 * registration ID is sent to the game server and later removed from it, with the stored preference
 * tracking each step. The services are built and started directly through Robolectric. TestSupport
 * runs the game server and waits for the asynchronous results.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.messaging.ADMMessageHandlerBase;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdmTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAMessageWithItsChecksumIsShown()
    {
        // MD5 of "game:7,message:Your move", Base64
        Intent good = admIntent(ADMMessageHandlerBase.ACTION_RECEIVE).putExtra("message", "Your move").putExtra("game", "7")
                .putExtra("collapse_key", "turn").putExtra("adm_message_md5", "SAVxlEl9/wHcEbP2TwEgBg==");
        // The copy keeps the good checksum but changes message, so the recomputed digest no longer
        // matches.
        Intent bad = new Intent(good).putExtra("message", "Forged");
        // One service instance handles the forged intent as start ID 1 and then the good one as
        // start ID 2, so the forged message is processed first.
        Robolectric.buildService(JvGADMMessageHandler.class, bad).create().startCommand(0, 1).withIntent(good).startCommand(0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil("the notification and broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
        // the forged message was handled first: a message shown for it would be the first broadcast
        assertEquals("Your move", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("message"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your move", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationAndUnregistrationReachThePushServer() throws Exception
    {
        GameServer server = TestSupport.startServer();
        // The first argument is whether storage is writable, the second the free space: 64L << 20
        // = 67,108,864 bytes, enough for the data.
        TestSupport.storage(true, 64L << 20);
        TestSupport.enter((LoginActivity) TestSupport.launch(), false);
        SharedPreferences preferences = app.getSharedPreferences("Preferences_data", Context.MODE_PRIVATE);
        String udid = MainApplication.getInstance().getUDID();

        handle(admIntent(ADMMessageHandlerBase.ACTION_REGISTRATION).putExtra("registration_id", "adm-1"));
        // The handler talks to the server in the background, so the test waits on the preference
        // flag instead of asserting right away.
        TestSupport.idleUntil("registered on server", () -> preferences.getBoolean("RegisteredOnServer", false));
        assertEquals("adm-1", server.amazonRegistrations.get(udid));

        handle(admIntent(ADMMessageHandlerBase.ACTION_REGISTRATION).putExtra("unregistered", "adm-1"));
        // Unregistering removes the key entirely instead of setting it to false, which is why
        // contains is checked.
        TestSupport.idleUntil("unregistered on server", () -> !preferences.contains("RegisteredOnServer"));
        assertFalse(server.amazonRegistrations.containsKey(udid));
        server.stop();
    }

    private Intent admIntent(String action)
    {
        return new Intent(action).setClass(app, JvGADMMessageHandler.class);
    }

    private static void handle(Intent intent)
    {
        // Each call builds a new service instance, as the system would for a separate delivery.
        Robolectric.buildService(JvGADMMessageHandler.class, intent).create().startCommand(0, 1);
    }
}
