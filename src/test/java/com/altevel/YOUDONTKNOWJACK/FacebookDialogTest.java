/*
 * Tests Facebook invite and publish dialogs started from the engine. The dialog helper records how
 * many engine calls existed before, runs the call and waits for an onComplete. It returns only the
 * calls made since, joined with commas. The assertions check the pause and resume around each
 * dialog, the JSON result sent back and the parameters the Facebook dialog received.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's Facebook dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDialogTest
{
    /** Runs the engine's call, then the main looper until the engine hears the dialog's result. */
    private static String dialog(Runnable call)
    {
        final int before = TestSupport.engineCalls().size();
        call.run();
        // Dialogs finish asynchronously, so the test waits for onComplete instead of checking
        // right after the call.
        TestSupport.idleUntil("the dialog's result", () -> String.join(", ", TestSupport.engineCallsSince(before)).contains("onComplete"));
        return String.join(", ", TestSupport.engineCallsSince(before));
    }

    @Test
    public void inviteAndPublishShowTheDialogsWithTheJsonAndHandTheirResultsToTheEngine() throws Exception
    {
        GameServer server = TestSupport.startServer();
        TestSupport.startGame(true);
        JvGFbMgrFacade fb = new JvGFbMgrFacade();
        assertTrue(fb.IsLoggedIn());
        assertEquals("1", fb.GetJvId());

        // Showing the dialog pauses the engine. Closing it resumes the engine and gives focus
        // back, always before the result arrives.
        String pause = "NativeOnPause\\(\\), NativeOnResume\\(\\), SetFocus\\(true\\), ";
        String invite = dialog(() -> fb.Invite("{\"to\":\"42\",\"message\":\"Play with me\"}"));
        // A single recipient comes back unchanged; the request ID is a server-made number, so it
        // is matched with \d+.
        assertTrue(invite, invite.matches(pause + "onComplete\\(\\{\"to\":\"42\",\"request\":\"\\d+\"\\}\\)"));
        String invites = dialog(() -> fb.Invite("{\"to\":[\"42\",\"43\"]}"));
        // A recipient array is joined into one string, "42,43".
        assertTrue(invites, invites.contains("\"to\":\"42,43\""));
        String post = dialog(() -> fb.Publish("{\"name\":\"Quiz\",\"properties\":{\"score\":\"10\"}}"));
        assertTrue(post, post.matches(pause + "onComplete\\(\\{\"post_id\":\"\\d+\"\\}\\)"));

        List<String> dialogs = TestSupport.logged("Facebook", "");
        assertTrue(dialogs.toString(), dialogs.contains("dialog: action=apprequests params=Bundle[{to=42, message=Play with me}]"));
        // The nested properties object is flattened into the dialog's parameters, so score=10 sits
        // next to name.
        assertTrue(dialogs.toString(), dialogs.contains("dialog: action=feed params=Bundle[{name=Quiz, score=10}]"));
        server.stop();
    }
}
