/* Stand-in for a Google authorization request (com.google.android.gms.auth.api.identity.AuthorizationRequest). */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;
    final String serverClientId;

    private AuthorizationRequest(Builder builder) {
        scopes = builder.mScopes;
        account = builder.mAccount;
        serverClientId = builder.mServerClientId;
    }

    public static final class Builder {
        private List<Scope> mScopes = new ArrayList<>();
        private Account mAccount;
        private String mServerClientId;

        public Builder setRequestedScopes(List<Scope> scopes) {
            mScopes = scopes;
            return this;
        }

        public Builder setAccount(Account account) {
            mAccount = account;
            return this;
        }

        public Builder requestOfflineAccess(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}
