/*
 * Keeps one process-wide application context in a volatile static field, so a context set on one
 * thread is seen by a get on any other.
 */
package com.norvaren.downloader;

import android.content.Context;

/** Holds the application context that the downloader's hosts and callbacks work with. */
final class AppContextHolder {
    private static volatile Context sContext;

    private AppContextHolder() {}

    static void set(Context context) {
        sContext = context;
    }

    static Context get() {
        return sContext;
    }
}
