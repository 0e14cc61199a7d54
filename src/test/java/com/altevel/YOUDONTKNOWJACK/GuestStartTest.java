/*
 * Checks the guest start: StartGameCallback gets an empty token and user id, the local server URL
 * built from its port, and the device UDID.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestStartTest
{
    @Test
    public void guestButtonStartsTheGameWithTheServersJvid() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.startGame(false);
        String udid = MainApplication.getInstance().getUDID();
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        // The two leading empty fields are where a Facebook start passes its token and user id.
        assertEquals("StartGameCallback(, , 1, http://localhost:8080/assets/1/, " + url + ", " + udid
                + ", http://localhost:8080/signup.php, YOUR_FACEBOOK_APP_LINK_DEV, 1, null)", TestSupport.engineCall("StartGameCallback"));
        server.stop();
    }
}
