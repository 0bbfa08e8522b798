/* Stand-in for a Google authorization answer (com.google.android.gms.auth.api.identity.AuthorizationResult). */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String mServerAuthCode;
    private final List<String> mGrantedScopes;
    private final PendingIntent mPendingIntent;

    public AuthorizationResult(String serverAuthCode, List<String> grantedScopes, PendingIntent pendingIntent) {
        mServerAuthCode = serverAuthCode;
        mGrantedScopes = grantedScopes;
        mPendingIntent = pendingIntent;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }

    public List<String> getGrantedScopes() {
        return mGrantedScopes;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    /** True when the user still has to grant consent through getPendingIntent. */
    public boolean hasResolution() {
        return mPendingIntent != null;
    }
}
