/*
 * Stand-in for the Facebook SDK's token tracker (com.facebook.AccessTokenTracker): each tracker
 * starts tracking when created and hears every change of the current access token.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTrackers = new CopyOnWriteArrayList<>();

    /**
     * Trackers are never removed here; the Facebook SDK's tracker can stopTracking.
     */
    public AccessTokenTracker() {
        sTrackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : sTrackers)
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
