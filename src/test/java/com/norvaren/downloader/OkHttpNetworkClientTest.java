/*
 * Exercises OkHttpNetworkClient against a loopback MockWebServer. Asynchronous transfers report to
 * the native engine through calls logged by GameLog: headers, data, connection info, completion or
 * error. Each call is prefixed by the id given to the constructor, and error calls continue with a
 * code and an HTTP status. The last argument of start is a timeout in milliseconds, and 0 is used
 * where none is wanted. The static fetchSync and fetchSyncEx calls instead return their results
 * directly. setUp gives every test a fresh server on a free port plus the same native wiring the
 * game performs, and tearDown closes both.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import com.norvaren.shaded.okhttp3.Call;
import com.norvaren.shaded.okhttp3.Connection;
import com.norvaren.shaded.okhttp3.EventListener;

import com.unity3d.player.GameLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Transfers for the native engine (G2) and synchronous fetches (G3) against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpNetworkClientTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server and request queue.
     */
    private final MockWebServer server = new MockWebServer();
    private GameLog game;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        url = server.url("/pack.bin").toString();
        game = new GameLog();
        // As MGRPServiceImpl.unityInitInstance does before the engine starts transfers.
        MgrpNative.ensureLoaded();
        AppContextHolder.set(RuntimeEnvironment.getApplication());
        GameLog.network(RuntimeEnvironment.getApplication(), NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        game.close();
        server.shutdown();
    }

    @Test
    public void transferReportsHeadersDataAndCompletion() throws Exception {
        server.enqueue(new MockResponse().setHeader("ETag", "v7").setBody("hello mgrp"));
        new OkHttpNetworkClient(101, 0).start(url, "GET", null, null, 0);
        String seen = game.await("NativeMgrp.nativeOnComplete(101)");
        assertTrue(seen, seen.contains("NativeMgrp.nativeOnHeaders(101|200|" + url + "|"));
        assertTrue(seen, seen.contains("|ETag: v7"));
        // 10 is the byte count of "hello mgrp", delivered in a single data call here.
        assertTrue(seen, seen.contains("NativeMgrp.nativeOnDataDirect(101|10|hello mgrp)"));
        assertTrue(seen, seen.contains("NativeMgrp.nativeOnConnInfo(101|"));
        // The client asks the server not to compress, so the bytes read are the bytes of the
        // resource.
        assertEquals("identity", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void rangedRequestsNeedA206() throws Exception {
        // The first response answers the range with a 206 and a matching Content-Range. The second
        // ignores the range and sends a full 200.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 2-5/10").setBody("llo "));
        server.enqueue(new MockResponse().setBody("hello mgrp"));
        String[] range = {"Range"};
        new OkHttpNetworkClient(102, 0).start(url, "GET", range, new String[]{"bytes=2-5"}, 0);
        game.await("NativeMgrp.nativeOnComplete(102)");
        assertEquals("bytes=2-5", server.takeRequest().getHeader("Range"));
        new OkHttpNetworkClient(103, 0).start(url, "GET", range, new String[]{"bytes=2-5"}, 0);
        // A ranged request that gets a plain 200 fails with code 6, carrying status 200. None of
        // the full body reaches the engine.
        String seen = game.await("NativeMgrp.nativeOnError(103|6|200|0|");
        assertFalse(seen, seen.contains("nativeOnDataDirect(103|"));
    }

    @Test
    public void failuresReachTheEngineAsErrors() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        new OkHttpNetworkClient(104, 0).start(url, "GET", null, null, 0);
        // An HTTP 404 becomes error code 10 carrying the status.
        game.await("NativeMgrp.nativeOnError(104|10|404|0|");

        // A 206 that promises 6 bytes (Content-Range) but ends cleanly after 3.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-5/6")
                .setBody("abc").removeHeader("Content-Length").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        new OkHttpNetworkClient(105, 0).start(url, "GET", null, null, 0);
        // The shortfall is error code 12 with status field 0. Its message reports the promised and
        // received lengths, here 6 and 3.
        game.await("NativeMgrp.nativeOnError(105|12|0|0|frame_length_shortfall promised=6 received=3 status=206|)");

        server.enqueue(new MockResponse().setBody("late").setBodyDelay(2, TimeUnit.SECONDS));
        // A 300 ms timeout against a 2 s body delay ends as code 3 with the exception's class
        // name.
        new OkHttpNetworkClient(106, 0).start(url, "GET", null, null, 300);
        game.await("NativeMgrp.nativeOnError(106|3|0|0|java.net.SocketTimeoutException");

        // A malformed URL fails before any request with code 7, so the server queue is untouched.
        new OkHttpNetworkClient(107, 0).start("not a url", "GET", null, null, 0);
        game.await("NativeMgrp.nativeOnError(107|7|0|0|java.lang.IllegalArgumentException");
    }

    @Test
    public void pauseHoldsTheBodyAndCancelSilencesTheEngine() throws Exception {
        server.enqueue(new MockResponse().setBody("paused body"));
        OkHttpNetworkClient client = new OkHttpNetworkClient(108, 0);
        // Pausing before start still lets headers through but holds the body. The 300 ms wait
        // shows that no data call happened while paused.
        client.pauseRead();
        client.start(url, "GET", null, null, 0);
        game.await("NativeMgrp.nativeOnHeaders(108|200|");
        Thread.sleep(300);
        assertFalse(game.text().contains("nativeOnDataDirect(108|"));
        client.resumeRead();
        // After resumeRead the whole 11-byte body arrives and the transfer completes normally.
        game.await("NativeMgrp.nativeOnDataDirect(108|11|paused body)");
        game.await("NativeMgrp.nativeOnComplete(108)");

        // Delaying headers by 500 ms lets cancel land before any response. After 1 s the log must
        // show no headers, completion or error for id 109.
        server.enqueue(new MockResponse().setBody("x").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        client = new OkHttpNetworkClient(109, 0);
        client.start(url, "GET", null, null, 0);
        client.cancel();
        Thread.sleep(1000);
        // (?s) lets the dot cross the newlines between logged calls.
        assertFalse(game.text(), game.text().matches("(?s).*nativeOn(Headers|Complete|Error)\\(109.*"));
    }

    @Test
    public void fetchSyncReturnsBodiesOf200And206Only() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setBody("he"));
        // fetchSync returns the body of a 206 and sends the given Range header.
        assertArrayEquals("he".getBytes(), OkHttpNetworkClient.fetchSync(url, "bytes=0-1"));
        assertEquals("bytes=0-1", server.takeRequest().getHeader("Range"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertNull(OkHttpNetworkClient.fetchSync(url, null));
        // Takes the 404's request off the queue so that the next takeRequest reads the DELETE.
        server.takeRequest();

        server.enqueue(new MockResponse().setResponseCode(500).setHeader("Retry-After", "5").setBody("busy"));
        OkHttpNetworkClient.FetchSyncResult res =
                OkHttpNetworkClient.fetchSyncEx(url, "DELETE", new String[]{"X-Key"}, new String[]{"k1"}, 1000);
        assertEquals(500, res.statusCode);
        assertNull(res.body);
        assertTrue(java.util.Arrays.asList(res.headerKeys).contains("Retry-After"));
        assertEquals("k1", server.takeRequest().getHeader("X-Key"));
        // A malformed URL gives a null result instead of an exception.
        assertNull(OkHttpNetworkClient.fetchSyncEx("not a url", "GET", null, null, 0));
    }

    @Test
    public void aTestListenerSharesEveryConnectionEvent() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // The factory is static and shared by all clients, which is why the finally block clears
        // it for later tests.
        OkHttpNetworkClient.setTestEventListenerFactory(call -> new EventListener() {
            @Override public void connectionAcquired(Call c, Connection connection) { events.add("acquired"); }
            @Override public void connectionReleased(Call c, Connection connection) { events.add("released"); }
        });
        try {
            server.enqueue(new MockResponse().setBody("ok"));
            new OkHttpNetworkClient(110, 0).start(url, "GET", null, null, 0);
            String seen = game.await("NativeMgrp.nativeOnComplete(110)");
            assertTrue(seen, seen.contains("NativeMgrp.nativeOnConnInfo(110|"));
            // Connection events may be recorded after the completion call, so the check waits up
            // to 2 s for both.
            for (int i = 0; i < 100 && events.size() < 2; i++) Thread.sleep(20);
            // One transfer acquires and releases exactly one connection, in that order.
            assertEquals(List.of("acquired", "released"), events);
        } finally {
            OkHttpNetworkClient.setTestEventListenerFactory(null);
        }
    }
}
