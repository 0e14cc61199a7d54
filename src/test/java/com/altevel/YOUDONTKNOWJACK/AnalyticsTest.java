/*
 * Tests that analytics calls from the engine reach the tracker in order and with their values
 * unchanged. The logged list starts with the setup done at game start, then the test's own calls.
 * The last part checks that a call posted from another thread is dropped if it runs after release.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Test
    public void engineAnalyticsReachTheTracker() throws Exception
    {
        TestSupport.startServer();
        TestSupport.startGame(false);
        JNIGoogleAnalytics analytics = JNIGoogleAnalytics.getInstance();
        analytics.TrackEvent("Game", "Start", "guest", 1);
        analytics.TrackPageView("/episode/1");
        analytics.SetCustomVariableAtIndex(1, "Mode", "guest", 2);
        analytics.AddTransaction("order-1", 3.98, "Shop", 0.2, 0.0);
        analytics.AddItem("order-1", "tokens_10", 1.99, 2, "Ten tokens", "Tokens");
        analytics.TrackTransactions();
        analytics.StopSession();

        // The store name "Shop" is logged as "Shop_google", so the tracker adds a suffix to the
        // store before sending.
        String transaction = "order=order-1 total=3.98 store=Shop_google tax=0.2 shipping=0.0";
        String item = "order=order-1 sku=tokens_10 name=Ten tokens category=Tokens price=1.99 count=2";
        // The first five entries come from game start, not from this test: sample rate, debug off,
        // the session with a 30 dispatch period, the install event and the Age variable.
        // Transactions and items appear as "sent" only after TrackTransactions.
        assertEquals(Arrays.asList("setSampleRate 100", "setDebug false",
                "startNewSession account=YOUR_GOOGLE_ANALYTICS_ID dispatchPeriod=30",
                "trackEvent category=App action=Install label=none value=-1",
                "setCustomVar index=2 name=Age value=unknown scope=3",
                "trackEvent category=Game action=Start label=guest value=1",
                "trackPageView /episode/1",
                "setCustomVar index=1 name=Mode value=guest scope=2",
                "addTransaction " + transaction, "addItem " + item,
                "sent transaction " + transaction, "sent item " + item,
                "stopSession"), TestSupport.logged("GoogleAnalyticsTracker", ""));

        // A call that the engine's thread posts and that runs after release() (MainActivity.onDestroy) is dropped.
        Thread game = new Thread(() -> analytics.TrackEvent("Game", "End", "guest", 1));
        game.start();
        // join makes sure the call has been posted before release runs, so the order is post,
        // release, run.
        game.join();
        JNIGoogleAnalytics.release();
        // idle runs the posted call; finding no "Game End" event in the log proves it was dropped.
        TestSupport.idle();
        assertEquals(0, TestSupport.logged("GoogleAnalyticsTracker", "trackEvent category=Game action=End").size());
    }
}
