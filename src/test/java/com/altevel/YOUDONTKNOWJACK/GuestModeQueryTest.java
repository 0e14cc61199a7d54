/*
 * Checks that queryJvGId, run on a separate thread after a Facebook start, leaves MainActivity
 * holding jvid 2 rather than the Facebook player's 1.
 */
package com.altevel.YOUDONTKNOWJACK;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestModeQueryTest
{
    @Test
    public void engineQueryGivesTheGameTheDevicesGuestJvid() throws Exception
    {
        GameServer server = FacebookStartTest.startFacebookGame();
        MainActivity main = MainActivity.GetInstance();
        // The Facebook player got jvid 1; the device itself has no guest jvid yet.
        Thread engine = new Thread(() -> JvGGuestModeManager.GetInstance().queryJvGId());
        engine.start();
        engine.join();
        // join only waits for the query thread; the answer reaches MainActivity later, hence the
        // idle loop.
        TestSupport.idleUntil("the guest jvid", () -> "2".equals(main.getJvId()));
        server.stop();
    }
}
