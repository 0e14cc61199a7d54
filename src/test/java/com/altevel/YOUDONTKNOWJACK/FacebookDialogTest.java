package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine's Facebook dialogs; start, logs and engineCallsSince also serve the logout, ads and reward tests. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDialogTest
{
    /** Starts the game from the login screen's Facebook or guest button, as in GuestStartTest. */
    static MainActivity start(boolean facebook) throws Exception
    {
        TestSupport.storage(true, 64L << 20);
        final LoginActivity login = (LoginActivity) TestSupport.launch();
        TestSupport.idleUntil("the login buttons", () -> login.buttons_enabled);
        (facebook ? login.facebook : login.guestmode).performClick();
        MainActivity main = TestSupport.follow(login, MainActivity.class);
        MainActivity.mGLView.onSurfaceCreated(null, null);
        TestSupport.idleUntil("the game start", () -> TestSupport.engineCall("StartGameCallback") != null);
        return main;
    }

    /** What the given stand-in or class logged, in order. */
    static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** The engine calls after the first `from` ones, joined by ", ". */
    static String engineCallsSince(int from)
    {
        List<String> calls = TestSupport.engineCalls();
        return String.join(", ", calls.subList(from, calls.size()));
    }

    /** Runs the engine's call, then the main looper until the engine hears the dialog's result. */
    private static String dialog(Runnable call)
    {
        final int before = TestSupport.engineCalls().size();
        call.run();
        TestSupport.idleUntil("the dialog's result", () -> engineCallsSince(before).contains("onComplete"));
        return engineCallsSince(before);
    }

    @Test
    public void inviteAndPublishShowTheDialogsWithTheJsonAndHandTheirResultsToTheEngine() throws Exception
    {
        GameServer server = TestSupport.startServer();
        start(true);
        JvGFbMgrFacade fb = new JvGFbMgrFacade();
        assertTrue(fb.IsLoggedIn());
        assertEquals("1", fb.GetJvId());

        String pause = "NativeOnPause\\(\\), NativeOnResume\\(\\), SetFocus\\(true\\), ";
        String invite = dialog(() -> fb.Invite("{\"to\":\"42\",\"message\":\"Play with me\"}"));
        assertTrue(invite, invite.matches(pause + "onComplete\\(\\{\"to\":\"42\",\"request\":\"\\d+\"\\}\\)"));
        String post = dialog(() -> fb.Publish("{\"name\":\"Quiz\",\"properties\":{\"score\":\"10\"}}"));
        assertTrue(post, post.matches(pause + "onComplete\\(\\{\"post_id\":\"\\d+\"\\}\\)"));

        List<String> dialogs = logs("Facebook");
        assertTrue(dialogs.toString(), dialogs.contains("dialog: action=apprequests params=Bundle[{to=42, message=Play with me}]"));
        assertTrue(dialogs.toString(), dialogs.contains("dialog: action=feed params=Bundle[{name=Quiz, score=10}]"));
        server.stop();
    }
}
