/*
 * Drives the app the way the tests need it: startServer points the app at a local GameServer, and
 * startGame chains storage, launch, enter through the login screen and the GL surface until the
 * engine has started. All waiting goes through idleUntil, which advances the Robolectric main
 * looper in 50 ms steps against a 30 s wall-clock limit. What the engine received is read back
 * from ShadowLog under the "engine" tag. The log is never cleared here, so counts grow over a
 * whole test and callers compare them with counts taken earlier.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Steps the tests share: the stand-in game server, the start from the launcher intent, the main
 * looper and what the engine stand-in received.
 */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** Starts the stand-in game server on a free port and points the app's service URLs at it. */
    public static GameServer startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, and getPort gives the one actually bound.
        GameServer server = new GameServer(0);
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        MainApplication.getInstance().SetParameter("ServerUrl", url);
        MainApplication.getInstance().SetParameter("ServerPushUrl", url);
        return server;
    }

    /** Mounted external storage with the given free bytes. */
    public static void storage(boolean mounted, long freeBytes)
    {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        // ShadowStatFs counts in 4096-byte blocks: the 64 MiB from enter is 67108864 / 4096 =
        // 16384 blocks, given as total, free and available alike. Above Integer.MAX_VALUE blocks
        // the int cast overflows.
        int blocks = (int) (freeBytes / 4096);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), blocks, blocks, blocks);
    }

    /** Starts the launcher activity through the launcher intent, as the home screen does. */
    public static Activity launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type)
    {
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    /** Waits for the login buttons, clicks the Facebook or guest one and starts MainActivity. */
    public static ActivityController<MainActivity> enter(LoginActivity login, boolean facebook)
    {
        idleUntil("the login buttons", () -> login.buttons_enabled);
        (facebook ? login.facebook : login.guestmode).performClick();
        return Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup();
    }

    /** From the launcher, with room on the storage, through the login screen to MainActivity. */
    public static ActivityController<MainActivity> enter(boolean facebook) throws ClassNotFoundException
    {
        storage(true, 64L << 20);
        // The launcher activity must be a LoginActivity, or the cast throws.
        return enter((LoginActivity) launch(), facebook);
    }

    /** enter, then the GL surface as the GL thread makes it, until the engine gets StartGameCallback. */
    public static ActivityController<MainActivity> startGame(boolean facebook) throws ClassNotFoundException
    {
        ActivityController<MainActivity> game = enter(facebook);
        MainActivity.mGLView.onSurfaceCreated(null, null);
        // engineCall scans from the start of the log, so a StartGameCallback from an earlier start
        // in the same test also counts.
        idleUntil("the game start", () -> engineCall("StartGameCallback") != null);
        return game;
    }

    private static Intent next(Activity from, Class<? extends Activity> type)
    {
        // getNextStartedActivity removes the intent it returns, so each call looks at the next
        // started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing start, or a start of another activity, is an assertion failure that names what
        // was started.
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("no start of " + type.getSimpleName() + ": " + next);
        return next;
    }

    /** Runs what is due on the main looper, without moving its clock. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets other threads work) until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Unlike idle, each round advances the clock 50 ms so delayed messages come due, and
            // the sleep lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Wrapped as an AssertionError so that callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    /** The messages logged under the tag that start with the prefix, in order. */
    public static List<String> logged(String tag, String prefix)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.startsWith(prefix))
                messages.add(item.msg);
        }
        return messages;
    }

    /** The calls the engine stand-in logged, e.g. "SetPause(false)", in order. */
    public static List<String> engineCalls()
    {
        return logged("engine", "");
    }

    /** The engine's calls of the named method, in order. */
    public static List<String> engineCalls(String name)
    {
        // The "(" keeps names apart: engineCalls("OnRestorePurchase") does not match
        // "OnRestorePurchaseComplete(true)".
        return logged("engine", name + "(");
    }

    /** The engine's calls after its first `from` ones. */
    public static List<String> engineCallsSince(int from)
    {
        List<String> calls = engineCalls();
        // Returns a view of a fresh list; a from larger than the count throws
        // IndexOutOfBoundsException.
        return calls.subList(from, calls.size());
    }

    /** The first engine call that starts with the prefix, or null. */
    public static String engineCall(String prefix)
    {
        for (String call : engineCalls())
        {
            if (call.startsWith(prefix))
                return call;
        }
        return null;
    }
}
