/* Stand-in for a One Tap answer (com.google.android.gms.auth.api.identity.BeginSignInResult): the sheet to launch. */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class BeginSignInResult {
    private final PendingIntent mPendingIntent;

    public BeginSignInResult(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
