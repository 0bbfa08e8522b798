/* Stand-in for the Facebook SDK's profile tracker (com.facebook.ProfileTracker): tracks from creation. */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> sTrackers = new CopyOnWriteArrayList<>();

    /**
     * Trackers are never removed here; the Facebook SDK's tracker can stopTracking.
     */
    public ProfileTracker() {
        sTrackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void currentProfileChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : sTrackers)
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
    }
}
