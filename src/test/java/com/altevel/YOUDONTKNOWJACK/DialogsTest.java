/*
 * Tests the error and message dialogs that the engine opens through JNICommon. While one guarded
 * dialog is open, another request is ignored. Each button leads to a different exit: sending mail
 * through a chooser, stopping the game, finishing the activity or returning to the login screen.
 * The click helper presses a button on the latest dialog and runs whatever the click posted.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    /** Starts the game as GuestStartTest does; MainActivity then gets the window focus. */
    /** The engine calls logged after the first count of them, as "[call, ...]". */
    /** Clicks a button of the latest dialog and runs what the click posted. */
    private static void click(int which)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The button action is posted to the main looper, so idle is needed before its effects can
        // be checked.
        TestSupport.idle();
    }

    @Test
    public void errorDialogsMailQuitAndExitOneGuardedDialogAtATime() throws Exception
    {
        TestSupport.startServer();
        // startGame(false) starts the game without Facebook. MainActivity then gets window focus,
        // which the dialogs appear to need before they show.
        MainActivity main = TestSupport.startGame(false).windowFocusChanged(true).get();

        JNICommon.SendEmail("help@example.com", "Crash", "trace");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        JNICommon.MessageBox_Button_ExitActivity("Error", "lost", "OK");
        assertSame("dropped while the error dialog is open", error, ShadowAlertDialog.getLatestAlertDialog());
        // The positive button on the SendEmail dialog opens a chooser that wraps the mail intent.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        JNICommon.SendEmail("help@example.com", "Crash", "trace");
        // Once the first dialog is closed, a new request opens a new dialog instead of being
        // dropped.
        assertNotSame(error, ShadowAlertDialog.getLatestAlertDialog());
        // The negative button stops the engine's game and clears bStartGameCalled.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(TestSupport.engineCall("StopJackGame"));
        assertFalse(MainActivity.bStartGameCalled);

        JNICommon.MessageBox("Note", "saved", true);
        click(DialogInterface.BUTTON_POSITIVE);
        JNICommon.MessageBox("Storage", "full", "Exit", true);
        click(DialogInterface.BUTTON_POSITIVE);
        // A MessageBox with an exit button finishes MainActivity when pressed.
        assertTrue(main.isFinishing());

        JNICommon.MessageBox_Button_ExitActivity("Error", "lost", "OK");
        click(DialogInterface.BUTTON_POSITIVE);
        // The exit-activity box goes back to LoginActivity.
        TestSupport.follow(main, LoginActivity.class);
    }
}
