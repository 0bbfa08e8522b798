/*
 * Checks InetAddressChecker in two ways. Once a Java callback is set, it receives the reachability
 * answer in place of a message to the named game object. The HTTP probe counts only a 200 response
 * as online. A local HttpServer answers 200 for /ok and 404 for every other path, and both the
 * direct isOnline call and the asynchronous check are run against it.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.GameLog;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InetAddressCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aJavaCallerHearsTheAnswerInsteadOfTheGame() throws Exception {
        // Capacity one is enough because the answer is expected once, and poll waits up to 10
        // seconds for the asynchronous result.
        BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        InetAddressChecker checker = new InetAddressChecker(context, "http://127.0.0.1/ping", 4500);
        checker.SetUnityGameObjectName("Net");
        checker.SetUnityGameObjectMethodName("OnReachable");
        checker.SetJavaCallback(answers::add);
        try (GameLog game = new GameLog()) {
            checker.check();
            assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
            // The game object and method names are set, yet no send to Net.OnReachable may appear,
            // so the Java callback replaces the game message rather than adding to it.
            assertFalse(game.text().contains("Net.OnReachable"));
        }
    }

    @Test
    public void theHttpProbeNeedsA200() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back when
        // the base address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends the headers with no body, and any path but /ok gets 404. For
            // example, /missing must make isOnline return false.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(new InetAddressChecker(context, base + "/ok", 4500).isOnline());
            assertFalse(new InetAddressChecker(context, base + "/missing", 4500).isOnline());
            // the whole check takes the host out of an address with a port and a path
            BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
            InetAddressChecker checker = new InetAddressChecker(context, base + "/ok", 4500);
            checker.SetJavaCallback(answers::add);
            checker.check();
            assertEquals(Boolean.TRUE, answers.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping with delay 0 in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
