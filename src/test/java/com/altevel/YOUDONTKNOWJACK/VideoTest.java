/*
 * Prepares three engine videos and drives their VideoViews by hand, checking the VideoCallback
 * calls the engine gets. Asset paths become raw resource URIs of this package: "videos/Static.mp4"
 * becomes raw/noise and "videos/Q1_Intro.mp4" becomes raw/q1_intro, while an http URL is used as
 * given. The callbacks seen are (7, 1, 5000) when prepared with the player's duration, (7, 0, 0)
 * on completion and (9, 2, 0) on an error.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
    /** Starts the game as a guest, as GuestStartTest does; the engine's services need it running. */
    @Test
    public void engineVideosPrepareFromTheirPathsPlayAndReportBack() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        JNIVideo video = new JNIVideo();
        video.PrepareVideo(7, "videos/Static.mp4", false);
        video.PrepareVideo(8, "videos/Q1_Intro.mp4", false);
        video.PrepareVideo(9, "http://127.0.0.1:9/round.mp4", false);
        VideoView noise = videoView("android.resource://com.altevel.YOUDONTKNOWJACK/raw/noise");
        // Only checks that this view exists; videoView throws otherwise.
        videoView("android.resource://com.altevel.YOUDONTKNOWJACK/raw/q1_intro");
        VideoView remote = videoView("http://127.0.0.1:9/round.mp4");

        // What the VideoView's own player does with the URI it was given.
        Uri uri = Uri.parse(shadowOf(noise).getVideoURIString());
        // MediaInfo(5000, 0) means a 5000 ms duration with no preparation delay, and the 5000
        // reappears in the prepared callback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = MediaPlayer.create(main, uri);
        shadowOf(noise).getOnPreparedListener().onPrepared(player);
        video.PlayVideo(7);
        assertEquals(ShadowVideoView.START, shadowOf(noise).getCurrentVideoState());
        shadowOf(noise).getOnCompletionListener().onCompletion(player);
        video.StopVideo(7);
        // StopVideo hides the view with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, noise.getVisibility());
        shadowOf(remote).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals(Arrays.asList("VideoCallback(7, 1, 5000)", "VideoCallback(7, 0, 0)", "VideoCallback(9, 2, 0)"),
                TestSupport.engineCalls("VideoCallback"));
    }
    /** The game screen's VideoView that was given the URI. */
    private static VideoView videoView(String uri)
    {
        // The VideoViews are siblings of the GL view; only direct children are searched, and the
        // first match is returned.
        ViewGroup screen = (ViewGroup) MainActivity.mGLView.getParent();
        for (int i = 0; i < screen.getChildCount(); i++)
        {
            View child = screen.getChildAt(i);
            if (child instanceof VideoView && uri.equals(shadowOf((VideoView) child).getVideoURIString()))
                return (VideoView) child;
        }
        throw new AssertionError("no VideoView plays " + uri);
    }
}
