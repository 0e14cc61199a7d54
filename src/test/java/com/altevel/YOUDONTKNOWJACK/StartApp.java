/*
 * start opens the login screen, and save renders the window's decor view into an ARGB_8888 bitmap
 * of the same size and writes it as PNG. NATIVE graphics mode is what lets draw produce real
 * pixels, and the qualifiers fix the screen at 640 by 360 dp landscape.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app in Robolectric against the stand-in game server on
 * the dev settings' port, waits for the login buttons and saves a screenshot under target/.
 * Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        GameServer server = new GameServer(8080);
        try
        {
            TestSupport.storage(true, 64L << 20);
            final LoginActivity login = (LoginActivity) TestSupport.launch();
            TestSupport.idleUntil("the login buttons", () -> login.buttons_enabled);
            File png = new File("target/screenshot.png").getAbsoluteFile();
            save(login, png);
            System.out.println("Screenshot: " + png);
        }
        finally
        {
            // The server is stopped in finally, so a failed wait does not leave port 8080 taken.
            server.stop();
        }
    }

    private static void save(Activity activity, File png) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view not yet laid out would have a
        // width or height of 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
