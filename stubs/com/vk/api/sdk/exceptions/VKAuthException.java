/* Stand-in for a failed VK login (com.vk.api.sdk.exceptions.VKAuthException): cancelled, or an error. */
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {
    private final String mAuthError;

    /** A null error means the user cancelled. */
    public VKAuthException(String authError) {
        super(authError == null ? "canceled" : authError);
        mAuthError = authError;
    }

    public boolean isCanceled() {
        return mAuthError == null;
    }

    public String getAuthError() {
        return mAuthError;
    }
}
