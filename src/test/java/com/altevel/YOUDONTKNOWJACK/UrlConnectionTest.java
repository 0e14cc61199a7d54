/*
 * Checks that requests wait while the connection is lost and go on once it is back. /first meets a
 * server answering 503, and the network is then reported gone. After five attempts of /first, the
 * engine gets NetworkConnectionChanged(true) once and no result. When the server recovers and the
 * network returns, the engine gets NetworkConnectionChanged(false) and both requests report
 * success.
 */
package com.altevel.YOUDONTKNOWJACK;

import static com.altevel.YOUDONTKNOWJACK.UrlQueueTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UrlConnectionTest
{
    @Test
    public void lostConnectionHoldsRequestsAndTellsTheEngineOnceThenResumes() throws Exception
    {
        TestSupport.startServer();
        TestSupport.startGame(false);
        final AtomicBoolean down = new AtomicBoolean(true);
        final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
        HttpServer http = serve(exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            answer(exchange, down.get() ? 503 : 200, path);
        });
        JNIUrlQueue queue = new JNIUrlQueue();
        queue.QueueUrl(1, url(http, "/first"), "", JNIUrlQueueManager.URL_TYPE_GET);
        network(false);
        queue.QueueUrl(2, url(http, "/waiting"), "", JNIUrlQueueManager.URL_TYPE_GET);
        TestSupport.idleUntil("the lost connection", () -> !TestSupport.engineCalls("NetworkConnectionChanged").isEmpty());
        // Exactly five attempts, all of /first; /waiting, queued after the loss, has not been
        // sent.
        assertEquals(Collections.nCopies(5, "/first"), hits);
        assertEquals(List.of("NetworkConnectionChanged(true)"), TestSupport.engineCalls("NetworkConnectionChanged"));
        // No UrlQueueCallback while offline: neither the failing /first nor the held /waiting
        // reports.
        assertEquals(List.of(), results());

        // The server recovers before the network does, so the resumed requests meet 200.
        down.set(false);
        network(true);
        TestSupport.idleUntil("both results", () -> results().size() == 2);
        assertEquals(List.of("NetworkConnectionChanged(true)", "NetworkConnectionChanged(false)"), TestSupport.engineCalls("NetworkConnectionChanged"));
        // 6 and 8 are the byte lengths of the bodies "/first" and "/waiting".
        assertEquals(Set.of("UrlQueueCallback(1, 0, 6, [6] /first)", "UrlQueueCallback(2, 0, 8, [8] /waiting)"), new HashSet<String>(results()));
        http.stop(0);
    }

    /** Sets the active network and sends the connectivity broadcast, as Android does. */
    private static void network(boolean connected)
    {
        Context context = RuntimeEnvironment.getApplication();
        // No active network info means disconnected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast reaches the receivers registered for connectivity changes, and idle then
        // delivers it on the main looper.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
