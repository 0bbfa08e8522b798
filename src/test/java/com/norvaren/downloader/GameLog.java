package com.norvaren.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the game received: the Unity stand-in's UnitySendMessage lines on System.out. */
final class GameLog implements AutoCloseable {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final PrintStream mStdout = System.out;

    GameLog() {
        System.setOut(new PrintStream(mOut, true));
    }

    String text() {
        return mOut.toString();
    }

    /** Waits up to 10 s until the game saw {@code text}, and returns all it saw. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text().contains(text); i++) Thread.sleep(50);
        assertTrue(text(), text().contains(text));
        return text();
    }

    @Override
    public void close() {
        System.setOut(mStdout);
    }

    /** Makes the active network a validated internet network of the given transport. */
    static void network(Context context, int transport) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
