/*
 * Swaps System.out for an in-memory buffer when constructed and puts back the previous stream in
 * close, so try-with-resources bounds the capture. Logs can nest: each one restores the stream
 * that was current when it was made, so they must close in reverse order. text() reads everything
 * captured so far, while take() also idles the main looper and empties the buffer. network is a
 * separate helper that makes the active network a validated internet network.
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * What the game received in a test: the Unity stand-in's UnitySendMessage lines (and the native
 * stand-in's, which go through it) on System.out, captured from creation until close.
 */
public final class GameLog implements AutoCloseable {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    /**
     * The stream that was current at construction, restored by close.
     */
    private final PrintStream mStdout = System.out;

    public GameLog() {
        // Autoflush writes each println into the buffer at once, so text() sees it.
        System.setOut(new PrintStream(mOut, true));
    }

    public String text() {
        return mOut.toString();
    }

    /** What the game received since the last take, after the main looper ran what it had. */
    public String take() {
        // Messages posted to the main looper are written before the buffer is read.
        shadowOf(Looper.getMainLooper()).idle();
        String text = mOut.toString();
        // Emptying the buffer means the next take returns only newer lines.
        mOut.reset();
        return text;
    }

    /** What the game receives while the call runs, without the last line's end. */
    public static String capture(Runnable call) {
        try (GameLog game = new GameLog()) {
            call.run();
            // trim() drops the final newline, as well as any leading whitespace.
            return game.text().trim();
        }
    }

    /** Waits up to 10 s until the game saw {@code text}, and returns all it saw. */
    public String await(String text) throws InterruptedException {
        // 200 × 50 ms gives at most 10 s; on timeout the assertion fails with everything seen as
        // its message.
        for (int i = 0; i < 200 && !text().contains(text); i++) Thread.sleep(50);
        assertTrue(text(), text().contains(text));
        return text();
    }

    @Override
    public void close() {
        System.setOut(mStdout);
    }

    /** Makes the active network a validated internet network of the given transport. */
    public static void network(Context context, int transport) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on whatever network is currently active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
