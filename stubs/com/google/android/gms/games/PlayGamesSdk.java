/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms.games.PlayGamesSdk): the
 * service can't be had here; initialising only records that the SDK was set up for the app.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static Context sContext;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        System.out.println("PlayGamesSdk initialized for " + sContext.getPackageName());
    }
}
