/*
 * Drives the login error dialogs against an in-process HTTP server. The first Facebook login gets
 * -42 and the merge question; accepting it resends the login with LOGIN_AND_MERGE. A second -42,
 * declined, resends with LOGIN_WITHOUT_MERGING and gets a maintenance message shown verbatim.
 * Guest-mode errors -43, -26 and -7 then open the upgrade, server and maintenance dialogs, and
 * confirming the last one returns to LoginActivity. dialog waits for a showing dialog and checks
 * its title; click presses a button and waits for the dialog to close.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest
{
    /**
     * Holds the query string of each /jellymobile.php request, in arrival order. A
     * CopyOnWriteArrayList is used because the HTTP handler thread adds to it while the test
     * thread reads.
     */
    private final List<String> logins = new CopyOnWriteArrayList<String>();

    @Test
    public void errorAnswersShowTheirDialogs() throws Exception
    {
        // Records the logins; answers -42 (the merge question) to one that names no merge, a UTF-8
        // maintenance message to one that declines the merge, else a jvid.
        // With no GL surface the game does not start, so the dialogs can follow one another.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            if (exchange.getRequestURI().getPath().equals("/jellymobile.php"))
                logins.add(query);
            // The LOGIN_WITHOUT check must come first, because a query with
            // merge=LOGIN_WITHOUT_MERGING also contains merge=.
            byte[] answer = (query.contains("merge=LOGIN_WITHOUT") ? "{\"error\":\"Wartung l\u00e4uft\"}" : query.contains("merge=")
                    ? "{\"jvid\":\"5\",\"build\":\"1\",\"ga_rate\":\"100\"}" : "{\"error\":\"-42\"}").getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the UTF-8 bytes, not the chars, so the non-ASCII message
            // arrives whole.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Both server URLs point at this server before entering, so every login request lands
        // here.
        MainApplication.getInstance().SetParameter("ServerUrl", url);
        MainApplication.getInstance().SetParameter("ServerPushUrl", url);
        MainActivity main = TestSupport.enter(true).get();

        click(dialog(main, R.string.merge_error_title), DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil("the merged login", () -> logins.size() == 2);
        assertTrue(logins.get(1), logins.get(1).endsWith("&merge=LOGIN_AND_MERGE"));
        // A second -42 is fed straight into the Facebook callback, with no request, to reopen the
        // merge question.
        main.runCallback(MainActivity.FACEBOOK_CALLBACK_MESSAGE, new JSONObject("{\"error\":\"-42\"}"));
        click(dialog(main, R.string.merge_error_title), DialogInterface.BUTTON_NEGATIVE);
        TestSupport.idleUntil("the unmerged login", () -> logins.size() == 3);
        assertTrue(logins.get(2), logins.get(2).endsWith("&merge=LOGIN_WITHOUT_MERGING"));
        assertEquals("Wartung l\u00e4uft", shadowOf(dialog(main, R.string.maintenance_error_title)).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String[] errors = { "-43", "-26", "-7" };
        int[] titles = { R.string.upgrade_error_title, R.string.server_error_title, R.string.maintenance_error_title };
        for (int i = 0; i < errors.length; i++)
        {
            main.runCallback(MainActivity.GUEST_MODE_CALLBACK_MESSAGE, new JSONObject().put("error", errors[i]));
            AlertDialog dialog = dialog(main, titles[i]);
            // Every dialog but the last is dismissed; the last is confirmed, which is what leads
            // back to login.
            if (i < errors.length - 1)
                dialog.dismiss();
            else
                click(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("-7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestSupport.follow(main, LoginActivity.class);
        server.stop(0);
    }

    /** The dialog now showing, after checking its title. */
    private static AlertDialog dialog(MainActivity main, int title)
    {
        TestSupport.idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(title), shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        TestSupport.idleUntil("the dialog to close", () -> !dialog.isShowing());
    }
}
