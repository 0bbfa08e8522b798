/*
 * Stand-in for Google authorization (com.google.android.gms.auth.api.identity.AuthorizationClient):
 * Google can't be had here; a request for a Google account on this device is granted at once, with
 * every scope asked for and, with offline access, a server auth code issued locally. Nothing goes
 * to a network, and no consent screen is shown.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAccounts;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AuthorizationClient {
    private final Context mContext;

    AuthorizationClient(Context context) {
        mContext = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        TaskCompletionSource<AuthorizationResult> source = new TaskCompletionSource<>();
        List<Account> accounts = Arrays.asList(AccountManager.get(mContext).getAccountsByType(GoogleAccounts.TYPE));
        if (accounts.isEmpty() || (request.account != null && !accounts.contains(request.account))) {
            source.setException(new ApiException(8, "The account is not on this device"));
            return source.getTask();
        }
        List<String> granted = new ArrayList<>();
        for (Scope scope : request.scopes)
            granted.add(scope.getScopeUri());
        String authCode = request.serverClientId != null ? "local-" + UUID.randomUUID() : null;
        source.setResult(new AuthorizationResult(authCode, granted, null));
        return source.getTask();
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        // Always throws here; Play services reads the result that the consent screen puts in the
        // intent.
        throw new ApiException(10, "The intent holds no authorization result");
    }
}
