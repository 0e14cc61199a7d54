/*
 * Checks that a request answered 500 is attempted again and finally reported as an error, while a
 * POST answered 403 is attempted once and never reported.
 */
package com.altevel.YOUDONTKNOWJACK;

import static com.altevel.YOUDONTKNOWJACK.UrlQueueTest.*;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlRetryTest
{
    @Test
    public void failingRequestIsRetriedThenReportedAndForbiddenIsNotRetried() throws Exception
    {
        TestSupport.startServer();
        TestSupport.startGame(false);
        final AtomicInteger failed = new AtomicInteger();
        final AtomicInteger forbidden = new AtomicInteger();
        HttpServer http = serve(exchange ->
        {
            if (exchange.getRequestURI().getPath().equals("/fail"))
                answer(exchange, 500, "fail " + failed.incrementAndGet());
            else
                answer(exchange, 403, "forbidden " + forbidden.incrementAndGet());
        });
        JNIUrlQueue queue = new JNIUrlQueue();
        queue.QueueUrl(1, url(http, "/fail"), "", JNIUrlQueueManager.URL_TYPE_GET);
        queue.QueueUrl(2, url(http, "/forbidden"), "a=1", JNIUrlQueueManager.URL_TYPE_POST);
        // The 403 never reports, so the wait is on request 1 alone.
        TestSupport.idleUntil("the error", () -> !results().isEmpty());
        // three runs of five attempts each; the 403 is tried once and not reported
        assertEquals(15, failed.get());
        assertEquals(1, forbidden.get());
        // An error reads status 1, length 0 and a null body.
        assertEquals(List.of("UrlQueueCallback(1, 1, 0, null)"), results());
        http.stop(0);
    }
}
