/*
 * Calls the JNICommon utilities the engine uses and checks each against the Android side: display
 * size, data directory, opening a URL, rating, clipboard and home screen. It then asks for a
 * Facebook auto-login. That stops the game and, once the engine reports its shutdown, returns to
 * LoginActivity, which picks the Facebook button by itself.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
    @Test
    public void nativeUtilitiesAndAutoLoginBackThroughTheLoginScreen() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).windowFocusChanged(true).get();
        JNICommon common = new JNICommon();
        Display display = main.getWindowManager().getDefaultDisplay();
        // Compared as one "WxH" string so that a failure shows both sizes.
        assertEquals(display.getWidth() + "x" + display.getHeight(), common.GetDisplayWidth() + "x" + common.GetDisplayHeight());
        assertEquals(main.getApplicationInfo().dataDir, common.GetDataDirectory());

        common.OpenUrl("example.com/help");
        assertEquals("http://example.com/help", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(common.HasRatedApplication());
        common.RateApplication(true);
        // Rating opens this package's store page and is remembered for HasRatedApplication.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(common.HasRatedApplication());
        JNICommon.ClipboardCopy("code 42");
        assertEquals("code 42", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        JNICommon.GotoHomeScreen();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        JNICommon.AutoLoginFacebook();
        assertNotNull(TestSupport.engineCall("StopJackGame"));
        // The engine reports that it has shut down.
        JNICommon.OnScaleformShutdown();
        TestSupport.idle();
        // follow fails unless the last activity main started is LoginActivity.
        LoginActivity login = TestSupport.follow(main, LoginActivity.class);
        // The clock stays put until the connection check is done; auto-login comes 800 ms later.
        for (long end = System.currentTimeMillis() + 30000; !login.buttons_enabled && System.currentTimeMillis() < end; Thread.sleep(20))
            TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The auto-login starts the next activity with the Facebook selection in its extras.
        assertEquals(LoginActivity.BUTTON_SELECTION_FB, shadowOf(login).getNextStartedActivity().getStringExtra(LoginActivity.BUTTON_SELECTION));
    }
}
