/* Stand-in for a Play Games server-side access answer (com.google.android.gms.games.gamessignin.AuthResponse). */
package com.google.android.gms.games.gamessignin;

public final class AuthResponse {
    private final String mAuthCode;

    public AuthResponse(String authCode) {
        mAuthCode = authCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }
}
