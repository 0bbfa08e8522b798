/*
 * Stand-in for Google's Credential Manager option (com.google.android.libraries.identity.googleid.
 * GetGoogleIdOption): asks the credential provider for a Google ID token for a server client id.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

public final class GetGoogleIdOption extends GetCustomCredentialOption {
    public static final String BUNDLE_KEY_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID";
    public static final String BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS";

    private GetGoogleIdOption(Bundle data) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data, data, false);
    }

    public static final class Builder {
        /**
         * Holds no filter flag until one is set, whereas the real builder filters by authorized
         * accounts by default; it has no nonce or auto-select setters.
         */
        private final Bundle mData = new Bundle();

        public Builder setServerClientId(String serverClientId) {
            mData.putString(BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            mData.putBoolean(BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS, filterByAuthorizedAccounts);
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(mData);
        }
    }
}
