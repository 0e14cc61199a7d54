/*
 * Checks that activity life-cycle events reach the engine and the video layer, in order. A video
 * prepared and played through JNIVideo pauses with the activity and starts again after resume and
 * the first frame. Repeated focus changes must not start more video monitor threads. Back and
 * low-memory events are forwarded as well. videoMonitors counts live threads whose stack mentions
 * runnableVideoMonitor.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
    @Test
    public void pauseResumeBackAndLowMemoryReachTheEngine() throws Exception
    {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = TestSupport.startGame(false).windowFocusChanged(true);
        MainActivity main = controller.get();
        JNIVideo video = new JNIVideo();
        String url = "http://127.0.0.1/intro.mp4";
        video.PrepareVideo(7, url, false);
        TestSupport.idle();
        VideoView view = null;
        // JNIVideo places its VideoView in the frame layout; the visible one is taken as the
        // player for id 7.
        for (int i = 0; i < MainActivity.mFrameLayout.getChildCount(); i++)
            if (MainActivity.mFrameLayout.getChildAt(i) instanceof VideoView v && v.getVisibility() == View.VISIBLE)
                view = v;
        ShadowVideoView player = shadowOf(view);
        // The 60000 ms media info must be registered for this URL before MediaPlayer.create.
        // Without it, the shadow player has no media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        player.getOnPreparedListener().onPrepared(MediaPlayer.create(main, Uri.parse(url)));
        video.PlayVideo(7);
        TestSupport.idle();
        view.seekTo(1500);

        int before = TestSupport.engineCalls().size();
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        controller.resume().windowFocusChanged(true);
        // The GL thread recreates the surface and draws its first frame.
        MainActivity.mGLView.onSurfaceCreated(null, null);
        MainActivity.mGLView.onDrawFrame(null);
        TestSupport.idle();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Focus comes back after each dialog; one video monitor goes on running.
        TestSupport.idleUntil("the video monitor", () -> videoMonitors() > 0);
        long monitors = videoMonitors();
        controller.windowFocusChanged(true).windowFocusChanged(true);
        // The sleep gives any extra monitor thread time to start, so a grown count shows in the
        // check below.
        Thread.sleep(200);
        assertTrue(videoMonitors() + " > " + monitors, videoMonitors() <= monitors);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        main.onLowMemory();
        String calls = TestSupport.engineCallsSince(before).toString();
        // The regex fixes only the order of these calls and allows others in between.
        assertTrue(calls, calls.matches(".*NativeOnPause.*NativeOnResume.*SetPause\\(false\\).*OnBackPress.*OnLowMemoryNative.*"));
    }

    private static long videoMonitors()
    {
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("runnableVideoMonitor")).count();
    }
}
