/*
 * Stand-in for One Tap sign-in (com.google.android.gms.auth.api.identity.SignInClient): One Tap's
 * account sheet can't be had here, so it is never offered; Credential Manager (see
 * CredentialProviderPlayServicesImpl) signs in with the device's Google account instead.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SignInClient {
    SignInClient() {
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        TaskCompletionSource<BeginSignInResult> source = new TaskCompletionSource<>();
        source.setException(new ApiException(16, "Cannot find a matching credential: One Tap is not offered"));
        return source.getTask();
    }

    /**
     * Always throws here; Play services reads the credential from the intent.
     */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        throw new ApiException(10, "The intent holds no sign-in credential");
    }
}
