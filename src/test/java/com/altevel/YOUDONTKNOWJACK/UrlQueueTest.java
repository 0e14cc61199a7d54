package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrlQueueTest
{
    @Test
    public void getAndPostReportTheirBodiesAndRequestsBeyondFourFollow() throws Exception
    {
        startGame();
        HttpServer http = serve(exchange ->
        {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, exchange.getRequestMethod() + " " + (query != null ? query : body));
        });
        JNIUrlQueue queue = new JNIUrlQueue();
        queue.QueueUrl(1, url(http, "/get"), "a=1&b=2", JNIUrlQueueManager.URL_TYPE_GET);
        queue.QueueUrl(2, url(http, "/post"), "x=1&y=a b", JNIUrlQueueManager.URL_TYPE_POST);
        for (int name = 3; name <= 5; name++)
            queue.QueueUrl(name, url(http, "/get"), "n=" + name, JNIUrlQueueManager.URL_TYPE_GET);
        TestSupport.idleUntil("five results", () -> results().size() == 5);
        assertEquals(Set.of("UrlQueueCallback(1, 0, 11, [11] GET a=1&b=2)", "UrlQueueCallback(2, 0, 14, [14] POST x=1&y=a+b)",
                "UrlQueueCallback(3, 0, 7, [7] GET n=3)", "UrlQueueCallback(4, 0, 7, [7] GET n=4)", "UrlQueueCallback(5, 0, 7, [7] GET n=5)"),
                new HashSet<String>(results()));
        http.stop(0);
    }

    /** Starts the game as the guest button does: the engine queues requests only once it runs. */
    static ActivityController<MainActivity> startGame() throws Exception
    {
        TestSupport.startServer();
        TestSupport.storage(true, 64L << 20);
        final LoginActivity login = (LoginActivity) TestSupport.launch();
        TestSupport.idleUntil("the login buttons", () -> login.buttons_enabled);
        login.guestmode.performClick();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        MainActivity.mGLView.onSurfaceCreated(null, null);
        TestSupport.idleUntil("the game start", () -> TestSupport.engineCall("StartGameCallback") != null);
        return game;
    }

    /** A local HTTP server on 127.0.0.1 that hands every request to the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", handler);
        http.start();
        return http;
    }

    static String url(HttpServer http, String path)
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The engine stand-in's calls of the named method, in order. */
    static List<String> calls(String name)
    {
        List<String> calls = new ArrayList<String>();
        for (String call : TestSupport.engineCalls())
        {
            if (call.startsWith(name + "("))
                calls.add(call);
        }
        return calls;
    }

    /** The results that the engine stand-in received. */
    static List<String> results()
    {
        return calls("UrlQueueCallback");
    }
}
