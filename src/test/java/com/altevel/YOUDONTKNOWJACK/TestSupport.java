package com.altevel.YOUDONTKNOWJACK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        int blocks = (int) (freeBytes / 4096);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), blocks, blocks, blocks);
    }

    /** Starts the launcher activity through the launcher intent, as the home screen does. */
    public static Activity launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("no start of " + type.getSimpleName() + ": " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper (and lets other threads work) until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The calls the engine stand-in logged, e.g. "SetPause(false)", in order. */
    public static List<String> engineCalls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
        {
            if (item.type == Log.INFO)
                calls.add(item.msg);
        }
        return calls;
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
