/*
 * Checks that ShowRewardKiip, for a moment with nothing to show, resumes the engine. It must also
 * log a Requested analytics event and the Kiip result with no poptart.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiipRewardTest
{
    @Test
    public void aMomentWithNoRewardToShowResumesTheGame() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.startGame(false);
        // Counting from here keeps the game start's calls out. The exact match below then proves
        // NativeOnResume is the only engine call the reward makes.
        final int before = TestSupport.engineCalls().size();

        JNICommon.ShowRewardKiip("quiz_won");
        TestSupport.idleUntil("the engine's resume", () -> String.join(", ", TestSupport.engineCallsSince(before)).contains("NativeOnResume()"));
        assertEquals("NativeOnResume()", String.join(", ", TestSupport.engineCallsSince(before)));
        assertTrue(TestSupport.logged("GoogleAnalyticsTracker", "").contains(
                "trackEvent category=Monetization.Kiip action=Requested label=quiz_won value=-1"));
        assertTrue(TestSupport.logged("Kiip", "").contains("saveMoment quiz_won finished, no poptart"));
        server.stop();
    }
}
