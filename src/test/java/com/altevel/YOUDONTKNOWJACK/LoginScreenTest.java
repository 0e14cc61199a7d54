/*
 * Checks that the login buttons wait for the connection poll. While the server address refuses
 * connections, the guest button shows the no-connection dialog and starts nothing. Once a server
 * answers, the buttons are enabled and the guest button opens MainActivity.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest
{
    @Test
    public void buttonsWaitForTheConnectionPoll() throws Exception
    {
        // The game server is not reachable yet: its address answers nothing.
        TestSupport.startServer().stop();
        TestSupport.storage(true, 64L << 20);
        LoginActivity login = (LoginActivity) TestSupport.launch();
        login.guestmode.performClick();
        TestSupport.idleUntil("the no-connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.internet_connection_error_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Closing the dialog with its negative button leaves the login screen in place, with no
        // activity started.
        assertNull(shadowOf(login).getNextStartedActivity());

        GameServer server = TestSupport.startServer();
        // The poll runs on its own schedule, so the test waits for buttons_enabled instead of
        // clicking at once.
        TestSupport.idleUntil("the login buttons", () -> login.buttons_enabled);
        login.guestmode.performClick();
        TestSupport.follow(login, MainActivity.class);
        server.stop();
    }
}
