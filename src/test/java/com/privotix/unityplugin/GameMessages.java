package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the plug-in sends to the game: the Unity stand-in prints each message on System.out. */
final class GameMessages implements AutoCloseable {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream old = System.out;

    GameMessages() {
        System.setOut(new PrintStream(out, true));
    }

    String text() {
        return out.toString();
    }

    /** Runs the main looper until a message with this text arrives (10 s at most); returns all. */
    String await(String part) throws InterruptedException {
        for (int i = 0; i < 500 && !text().contains(part); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return text();
    }

    @Override
    public void close() {
        System.setOut(old);
    }
}
