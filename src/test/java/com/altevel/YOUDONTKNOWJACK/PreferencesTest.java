/*
 * Checks JNISharedPreferences. Values it sets read back and land in the YDKJPrefs preferences
 * file. A key that was never set, or was removed, reads as an empty string.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Test
    public void enginePreferencesAreKeptInTheGamesFile() throws Exception
    {
        TestSupport.startServer();
        MainActivity main = TestSupport.startGame(false).get();
        JNISharedPreferences prefs = new JNISharedPreferences();
        prefs.setPreference("lastEpisode", "12");
        assertEquals("12", prefs.getPreference("lastEpisode"));
        assertEquals("12", main.getSharedPreferences("YDKJPrefs", 0).getString("lastEpisode", null));
        // An unset key returns an empty string rather than null, and removal brings a key back to
        // that same state.
        assertEquals("", prefs.getPreference("neverSet"));
        prefs.removePreference("lastEpisode");
        assertEquals("", prefs.getPreference("lastEpisode"));
    }
}
