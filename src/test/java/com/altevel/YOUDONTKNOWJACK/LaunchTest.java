/*
 * Checks that launching the app opens LoginActivity with the Facebook and guest buttons both shown
 * and labelled from their string resources.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherIntentStartsLoginWithBothButtons() throws Exception
    {
        TestSupport.storage(true, 64L << 20);
        LoginActivity login = (LoginActivity) TestSupport.launch();

        ImageButton facebook = login.findViewById(R.id.facebook_button);
        ImageButton guest = login.findViewById(R.id.guestmode_button);
        assertTrue(facebook.isShown() && guest.isShown());
        // Content descriptions are compared with the string resources, so a renamed string or an
        // unset description fails here.
        assertEquals(login.getString(R.string.login_facebook_text), facebook.getContentDescription());
        assertEquals(login.getString(R.string.login_guestmode_text), guest.getContentDescription());
    }
}
