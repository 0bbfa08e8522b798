/*
 * Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): Facebook login can't be
 * had here, so LoginManager issues tokens for a local test account. Setting another current token
 * tells every AccessTokenTracker.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = new HashSet<>(permissions);
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * The token is held only in memory, and trackers are called at once on this thread; the
     * Facebook SDK also caches the token across launches and notifies trackers by broadcast.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = sCurrent;
        sCurrent = token;
        if (old != token)
            AccessTokenTracker.currentAccessTokenChanged(old, token);
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + mUserId + " permissions:" + mPermissions + " expires:" + mExpires + "}";
    }
}
