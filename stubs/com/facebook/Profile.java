/*
 * Stand-in for the Facebook SDK's profile (com.facebook.Profile): the current profile is the local
 * test account behind the current access token; each change is told to every ProfileTracker.
 */
package com.facebook;

public final class Profile {
    private static Profile sCurrent;

    private final String mId;
    private final String mName;

    private Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The profile is set at once on this thread; the Facebook SDK fetches it with an
        // asynchronous Graph request.
        setCurrentProfile(token == null ? null : new Profile(token.getUserId(), GraphRequest.TEST_USER_NAME));
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        if (old != profile)
            ProfileTracker.currentProfileChanged(old, profile);
    }

    @Override
    public String toString() {
        return "{Profile id:" + mId + " name:" + mName + "}";
    }
}
