/* Stand-in for the Play Games sign-in state (com.google.android.gms.games.AuthenticationResult). */
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean mAuthenticated;

    public AuthenticationResult(boolean authenticated) {
        mAuthenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }
}
