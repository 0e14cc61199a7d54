/*
 * Sends GETs and POSTs through JNIUrlQueue to a local server that echoes the method and the
 * parameters it got, then checks the six UrlQueueCallback results. The other Url tests import the
 * static helpers: serve starts the server, url builds a request address, answer writes a reply and
 * results lists the callbacks.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlQueueTest
{
    @Test
    public void getAndPostReportTheirBodiesAndRequestsBeyondFourFollow() throws Exception
    {
        TestSupport.startServer();
        TestSupport.startGame(false);
        HttpServer http = serve(exchange ->
        {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // GET parameters arrive in the query string and POST ones in the body.
            answer(exchange, 200, exchange.getRequestMethod() + " " + (query != null ? query : body));
        });
        JNIUrlQueue queue = new JNIUrlQueue();
        queue.QueueUrl(1, url(http, "/get"), "a=1&b=2", JNIUrlQueueManager.URL_TYPE_GET);
        queue.QueueUrl(2, url(http, "/post"), "x=1&y=a b", JNIUrlQueueManager.URL_TYPE_POST);
        for (int name = 3; name <= 5; name++)
            queue.QueueUrl(name, url(http, "/get"), "n=" + name, JNIUrlQueueManager.URL_TYPE_GET);
        // A bare key (no "=") is posted as it is.
        queue.QueueUrl(6, url(http, "/post"), "flag&z=1", JNIUrlQueueManager.URL_TYPE_POST);
        TestSupport.idleUntil("six results", () -> results().size() == 6);
        // Each result reads name, 0 for success, the body's byte length, then "[length] body";
        // "GET a=1&b=2" is 11 bytes. The space in "a b" is posted form-encoded as "+". A set is
        // used because the order in which requests finish is not fixed.
        assertEquals(Set.of("UrlQueueCallback(1, 0, 11, [11] GET a=1&b=2)", "UrlQueueCallback(2, 0, 14, [14] POST x=1&y=a+b)",
                "UrlQueueCallback(3, 0, 7, [7] GET n=3)", "UrlQueueCallback(4, 0, 7, [7] GET n=4)", "UrlQueueCallback(5, 0, 7, [7] GET n=5)",
                "UrlQueueCallback(6, 0, 13, [13] POST flag&z=1)"),
                new HashSet<String>(results()));
        http.stop(0);
    }
    /** A local HTTP server on 127.0.0.1 that hands every request to the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException
    {
        // A backlog of 0 means the system default.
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
        // In this API a length of 0 means a chunked body of any length, so an empty body is sent
        // chunked.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
    /** The results that the engine stand-in received. */
    static List<String> results()
    {
        return TestSupport.engineCalls("UrlQueueCallback");
    }
}
