/*
 * Checks the start of rendering. After entering the game, the loading image and progress bar are
 * shown. The first drawn frame makes the engine unpause and resume, and hides both. loadingScreen
 * takes the first ImageView in the frame layout as the loading image and fails the test if there
 * is none.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderingStartTest
{
    @Test
    public void firstFrameHidesTheLoadingScreenAndUnpausesTheGame() throws Exception
    {
        GameServer server = TestSupport.startServer();
        MainActivity main = TestSupport.enter(false).get();
        // The window gets focus after onResume, as Android gives it.
        main.onWindowFocusChanged(true);
        View loading = loadingScreen();
        assertTrue(loading.isShown() && main.getProgressBar().isShown());

        // The GL thread draws its first frame as soon as the surface exists; the test runs on the UI thread.
        MainActivity.mGLView.onSurfaceCreated(null, null);
        MainActivity.mGLView.onDrawFrame(null);
        List<String> calls = TestSupport.engineCalls();
        // Only calls from the first NativeOnDrawFrame onward are searched, so the unpause must
        // follow the frame. If no frame was drawn, indexOf gives -1 and subList throws.
        List<String> afterFrame = calls.subList(calls.indexOf("NativeOnDrawFrame()"), calls.size());
        assertTrue(afterFrame.toString(), afterFrame.contains("SetPause(false)") && afterFrame.contains("OnJackResumeUpdate()"));
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.INVISIBLE, main.getProgressBar().getVisibility());
        server.stop();
    }

    private static View loadingScreen()
    {
        for (int i = 0; i < MainActivity.mFrameLayout.getChildCount(); i++)
        {
            if (MainActivity.mFrameLayout.getChildAt(i) instanceof ImageView)
                return MainActivity.mFrameLayout.getChildAt(i);
        }
        throw new AssertionError("no loading screen");
    }
}
