/*
 * Checks install and retention analytics. With the install time set eight days back, three restart
 * cycles of JNIGoogleAnalytics must log one Install event and the Day 1 and Day 7 Retain events,
 * once each.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallRetentionTest
{
    @Test
    public void eachRunAfterTheInstallReportsOneRetentionDayOnce() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        JNIGoogleAnalytics.getInstance();
        int now = (int) (System.currentTimeMillis() / 1000);
        // 8 * 86400 = 691,200 seconds, so the stored install stamp lies eight days back, past both
        // the 1-day and the 7-day marks.
        main.getSharedPreferences("YDKJAppInstalled", 0).edit().putInt("YDKJInstallTimeStamp", now - 8 * 86400).commit();
        // Three runs rather than one show that a Retain day already reported is not sent again.
        for (int run = 0; run < 3; run++)
        {
            // As MainActivity.onDestroy ends a run and the next run starts analytics again.
            JNIGoogleAnalytics.getInstance().DestroySession();
            JNIGoogleAnalytics.release();
            JNIGoogleAnalytics.getInstance();
        }

        assertEquals(1, TestSupport.logged("GoogleAnalyticsTracker", "trackEvent category=App action=Install").size());
        assertEquals(Arrays.asList("trackEvent category=App action=Retain label=Day 1 value=-1",
                "trackEvent category=App action=Retain label=Day 7 value=-1"),
                TestSupport.logged("GoogleAnalyticsTracker", "trackEvent category=App action=Retain"));
    }
}
