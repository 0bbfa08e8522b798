/* Stand-in for a One Tap credential (com.google.android.gms.auth.api.identity.SignInCredential). */
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    private final String mId;
    private final String mDisplayName;
    private final String mGoogleIdToken;

    public SignInCredential(String id, String displayName, String googleIdToken) {
        mId = id;
        mDisplayName = displayName;
        mGoogleIdToken = googleIdToken;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGoogleIdToken() {
        return mGoogleIdToken;
    }
}
