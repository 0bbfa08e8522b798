/*
 * Guards the shared background-download state with a one-permit semaphore: acquire blocks until
 * the permit is free and returns a Lease, take runs the supplier while the permit is held, and
 * close gives the permit back. Use the lease in try-with-resources so the permit is released even
 * when take throws.
 */
package com.norvaren.downloader;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

/**
 * Lets one background monitor at a time ({@link DownloadService} or {@link DownloadWorker}) take
 * the native background-download state, so a terminal state is consumed by exactly one of them.
 */
final class BackgroundTerminalConsumer {
    private static final Semaphore sOwner = new Semaphore(1);

    private BackgroundTerminalConsumer() {}

    /** Waits until no other monitor holds the lease. */
    static Lease acquire() {
        sOwner.acquireUninterruptibly();
        return new Lease();
    }

    static final class Lease implements AutoCloseable {
        private final AtomicBoolean mClosed = new AtomicBoolean(false);

        private Lease() {}

        /** Takes the state from {@code source}; its errors, UnsatisfiedLinkError included, pass through. */
        int take(IntSupplier source) {
            return source.getAsInt();
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent, because a second release would add an extra
            // permit and let two holders in at once.
            if (mClosed.compareAndSet(false, true)) sOwner.release();
        }
    }
}
