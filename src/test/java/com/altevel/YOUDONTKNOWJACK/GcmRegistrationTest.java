/*
 * Follows one GCM registration life cycle against the local game server. The first entry to the
 * game starts a registration service, and the server then stores its registration id under the
 * device UDID. A second entry after a shutdown only reads the id and registers nothing more. An
 * unregistration intent then removes the server's entry. gcmLogs counts GCMRegistrar log lines by
 * prefix to tell an id check from a register call.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest
{
    @Test
    public void firstStartRegistersWithThePushServerOnce() throws Exception
    {
        GameServer server = TestSupport.startServer();
        // The second argument is 64L << 20 = 67,108,864, that is 64 MiB.
        TestSupport.storage(true, 64L << 20);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = TestSupport.enter((LoginActivity) TestSupport.launch(), false).get();
        TestSupport.idleUntil("the GCM registration", () -> shadowOf(app).peekNextStartedService() != null);
        Intent registration = shadowOf(app).getNextStartedService();
        // Replaying the started service's intent through GCMIntentService delivers the
        // registration reply. Its registration_id extra is what the server must end up holding.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        String udid = MainApplication.getInstance().getUDID();
        TestSupport.idleUntil("registered on server", () -> GCMRegistrar.isRegisteredOnServer(app));
        String regId = registration.getStringExtra("registration_id");
        assertEquals(regId, server.googleRegistrations.get(udid));

        // Shutting the engine down finishes MainActivity. The login that follows is the second
        // start, which must only query the stored id.
        JNICommon.OnScaleformShutdown();
        TestSupport.idleUntil("the return to login", () -> first.isFinishing());
        TestSupport.enter(TestSupport.follow(first, LoginActivity.class), false);
        TestSupport.idleUntil("the second push check", () -> gcmLogs("getRegistrationId") == 2);
        // Both starts logged getRegistrationId, but the prefix "register " with its trailing space
        // matched only once, and no new service was started.
        assertEquals(1, gcmLogs("register "));
        assertNull(shadowOf(app).getNextStartedService());

        Intent unregistration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClass(app, GCMIntentService.class)
                .putExtra("unregistered", regId);
        Robolectric.buildService(GCMIntentService.class, unregistration).create().startCommand(0, 1);
        TestSupport.idleUntil("unregistered on server", () -> !GCMRegistrar.isRegisteredOnServer(app));
        assertFalse(server.googleRegistrations.containsKey(udid));
        server.stop();
    }
    /** How many of the GCM stand-in's log lines start with the prefix. */
    private static long gcmLogs(String prefix)
    {
        return ShadowLog.getLogsForTag("GCMRegistrar").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }
}
