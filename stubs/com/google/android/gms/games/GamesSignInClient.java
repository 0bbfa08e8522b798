/*
 * Stand-in for Play Games sign-in (com.google.android.gms.games.GamesSignInClient): Play Games
 * can't be had here; the player is signed in when the device has a Google account (GoogleAccounts),
 * and a server auth code is issued locally. Nothing goes to a network.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.GoogleAccounts;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.UUID;

public class GamesSignInClient {
    private final Context mContext;

    GamesSignInClient(Context context) {
        mContext = context;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthenticationResult(GoogleAccounts.first(mContext) != null));
        return source.getTask();
    }

    /**
     * No sign-in screen is shown here; Play Games prompts a player who is not signed in.
     */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    /**
     * forceRefreshToken and scopes are ignored here.
     */
    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<?> scopes) {
        TaskCompletionSource<AuthResponse> source = new TaskCompletionSource<>();
        if (GoogleAccounts.first(mContext) == null)
            source.setException(new ApiException(4, "SIGN_IN_REQUIRED"));
        else
            source.setResult(new AuthResponse("local-" + UUID.randomUUID()));
        return source.getTask();
    }
}
