/*
 * Holds every request at a local server until released, queues four requests to /running and a
 * fifth to /waiting, then stops the activity while they are held. The four in flight must report
 * errors, and the fifth must still run and succeed once a slot frees.
 */
package com.altevel.YOUDONTKNOWJACK;

import static com.altevel.YOUDONTKNOWJACK.UrlQueueTest.*;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrlCancelTest
{
    @Test
    public void stopCancelsTheRunningRequestsWhichReportAndFreeTheirSlots() throws Exception
    {
        TestSupport.startServer();
        ActivityController<MainActivity> game = TestSupport.startGame(false);
        final CompletableFuture<Void> release = new CompletableFuture<Void>();
        final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
        // With no executor, the HttpServer handles exchanges one at a time on its own thread.
        // While this handler blocks on release, the other running requests never reach it, so hits
        // ends up as one /running and then /waiting.
        HttpServer http = serve(exchange ->
        {
            hits.add(exchange.getRequestURI().getPath());
            release.join();
            answer(exchange, 200, exchange.getRequestURI().getPath());
        });
        JNIUrlQueue queue = new JNIUrlQueue();
        for (int name = 1; name <= 3; name++)
            queue.QueueUrl(name, url(http, "/running"), "", JNIUrlQueueManager.URL_TYPE_GET);
        queue.QueueUrl(4, url(http, "/running"), "", JNIUrlQueueManager.URL_TYPE_POST);
        queue.QueueUrl(5, url(http, "/waiting"), "", JNIUrlQueueManager.URL_TYPE_GET);
        // Stops only after a request is in flight at the server.
        TestSupport.idleUntil("the first request at the server", () -> !hits.isEmpty());
        game.pause().stop();
        // Released after the stop, so the held request can finish only after it was cancelled.
        release.complete(null);
        TestSupport.idleUntil("five results", () -> results().size() == 5);
        // the four running requests report as errors; the fifth was waiting and takes a freed slot
        assertEquals(Set.of("UrlQueueCallback(1, 1, 0, null)", "UrlQueueCallback(2, 1, 0, null)", "UrlQueueCallback(3, 1, 0, null)",
                "UrlQueueCallback(4, 1, 0, null)", "UrlQueueCallback(5, 0, 8, [8] /waiting)"), new HashSet<String>(results()));
        assertEquals(List.of("/running", "/waiting"), hits);
        http.stop(0);
    }
}
