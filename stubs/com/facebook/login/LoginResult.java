/* Stand-in for the result of a Facebook login (com.facebook.login.LoginResult): the new token. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * The token can't be read back here; the Facebook SDK's LoginResult has getAccessToken.
     */
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    @Override
    public String toString() {
        return "{LoginResult " + mAccessToken + "}";
    }
}
