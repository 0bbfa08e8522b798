/*
 * Keeps process-wide registries of activity-result and permission-result listeners in static
 * lists; the lists are handed out as they are, so whoever holds one reads the current listeners.
 */
package com.weltara.sdk.activityEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK helpers that wait for the game activity's results; the activity hands each result on to them. */
public class ActivityEventListener {
    /**
     * Copy-on-write lists let the activity iterate while listeners register from other threads,
     * without ConcurrentModificationException.
     */
    private static final List<IOnActivityResult> mOnActivityResults = new CopyOnWriteArrayList<>();
    private static final List<IOnRequestPermissionsResult> mOnRequestPermissionsResults = new CopyOnWriteArrayList<>();

    /** A listener registered twice is kept once. */
    public static void RegisterOnActivityResult(IOnActivityResult listener) {
        if (listener != null && !mOnActivityResults.contains(listener))
            mOnActivityResults.add(listener);
    }

    public static List<IOnActivityResult> GetOnActivityResults() {
        // Returns the live list, not a copy; an iteration over it sees a snapshot taken when it
        // starts.
        return mOnActivityResults;
    }

    public static List<IOnRequestPermissionsResult> GetOnRequestPermissionsResults() {
        return mOnRequestPermissionsResults;
    }
}
