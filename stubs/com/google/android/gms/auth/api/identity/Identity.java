/* Stand-in for Google Identity Services' entry point (com.google.android.gms.auth.api.identity.Identity). */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {
    }

    /**
     * The context is ignored here, unlike Play services.
     */
    public static SignInClient getSignInClient(Context context) {
        return new SignInClient();
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
