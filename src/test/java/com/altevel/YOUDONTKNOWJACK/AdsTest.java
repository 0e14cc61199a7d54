/*
 * Tests that chooseAdNetwork falls back from one network to another. When no ad is available
 * anywhere, it returns false and the engine is told the interstitial disappeared. The test counts
 * MediaBrix "unavailable" calls to check how many retries each choice used. Analytics failure
 * events are used to wait for the asynchronous outcome.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gameserver.GameServer;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * %s takes the MediaBrix product name, for example "SocialFlex".
     */
    private static final String FAILED = "trackEvent category=Monetization.MediaBrix_%s action=onAdDidFail label=null value=-1";

    @Test
    public void withNoAdToShowChooseAdNetworkAnswersFalseAndTheGameGoesOn() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.startGame(false);
        // Choosing a MediaBrix network before its service has started would not test the retry
        // path, so the test waits for onServiceStarted.
        TestSupport.idleUntil("MediaBrix's start", () -> TestSupport.logged("MediaBrixObserver", "").contains("onServiceStarted()"));

        // Whichever network the percents pick, the other one is tried next.
        assertFalse(JNICommon.chooseAdNetwork("[{\"network\":\"mopub\",\"percent\":50},\n\t{\"network\":\"mediabrix.socialflex\",\"percent\":50}]"));
        TestSupport.idleUntil("SocialFlex's failure", () -> TestSupport.logged("GoogleAnalyticsTracker", "").contains(String.format(FAILED, "SocialFlex")));
        assertEquals("OnInterstitialAdDisappeared(mopub)", TestSupport.engineCall("OnInterstitialAd"));
        List<String> api = TestSupport.logged("MediabrixAPI", "");
        // SocialFlex being unavailable twice is its first try plus the one retry.
        assertEquals(2, Collections.frequency(api, "onAdUnavailable Android_Flex"));

        // In order: the one retry is spent, so SocialViews fails at its first unavailable.
        assertFalse(JNICommon.chooseAdNetwork("[{\"network\":\"brightroll\"},{\"network\":\"mediabrix.socialviews\"}]"));
        TestSupport.idleUntil("SocialViews' failure", () -> TestSupport.logged("GoogleAnalyticsTracker", "").contains(String.format(FAILED, "SocialViews")));
        // SocialViews gets a single unavailable call because no retry is left, so it fails
        // immediately.
        assertEquals(1, Collections.frequency(TestSupport.logged("MediabrixAPI", ""), "onAdUnavailable Android_Views"));
        server.stop();
    }
}
