/*
 * Tests leaving the game through the Facebook paths. A logout is asynchronous: a shutdown during
 * the logout waits for it to finish before opening LoginActivity and clearing the Facebook state.
 * Going back to login also marks the game as needing initialization again.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLogoutTest
{
    @Test
    public void shutdownWhileLoggingOutReturnsToLoginOnceTheLogoutFinishes() throws Exception
    {
        GameServer server = TestSupport.startServer();
        final MainActivity main = TestSupport.startGame(true).get();
        JvGFbMgrFacade fb = new JvGFbMgrFacade();

        fb.Logout();
        JNICommon.OnScaleformShutdown();
        // Right after Logout and shutdown the user still counts as logged in and no activity has
        // started, which shows the logout has not finished yet.
        assertTrue(fb.IsLoggedIn());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Only when the logout finishes is LoginActivity started.
        TestSupport.idleUntil("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(JvGFbMgrFacade.isLoggingOut);
        // After the logout the logging-out flag is false and no FacebookManager instance is left.
        assertNull(FacebookManager.Instance());
        server.stop();
    }

    @Test
    public void goingBackToLoginLeavesTheGameNeedingInitialization() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.startGame(true);

        JNICommon.GotoLoginScreen();
        // After GotoLoginScreen, the next game start will initialize the game again.
        assertTrue(MainApplication.getInstance().gameNeedsInitialization());
        server.stop();
    }
}
