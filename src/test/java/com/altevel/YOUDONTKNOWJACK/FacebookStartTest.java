/*
 * Drives the Facebook login path end to end: startFacebookGame starts the local game server,
 * enters through the Facebook button, creates the GL surface and waits for the engine's
 * StartGameCallback. The test then checks that the callback holds the Facebook token, user id,
 * server URL and UDID. startFacebookGame returns the running server so the caller can stop it,
 * which lets GuestModeQueryTest reuse it.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookStartTest
{
    @Test
    public void facebookButtonSignsInAndStartsTheGameWithTheToken() throws Exception
    {
        GameServer server = startFacebookGame();
        FacebookManager facebook = FacebookManager.Instance();
        assertEquals("StartGameCallback(" + facebook.getAccessToken() + ", " + facebook.getUserData().getUserId() + ", 1, http://localhost:8080/assets/1/, http://127.0.0.1:"
                + server.getPort() + "/, " + MainApplication.getInstance().getUDID() + ", http://localhost:8080/signup.php, YOUR_FACEBOOK_APP_LINK_DEV, 1, null)",
                TestSupport.engineCall("StartGameCallback"));
        server.stop();
    }

    /** Starts the stand-in server, clicks the Facebook button and waits until the engine starts the game. */
    static GameServer startFacebookGame() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.enter(true).get();
        // Without a created surface the game does not start, so the wait below would time out.
        MainActivity.mGLView.onSurfaceCreated(null, null);
        TestSupport.idleUntil("the game start", () -> TestSupport.engineCall("StartGameCallback") != null);
        return server;
    }
}
