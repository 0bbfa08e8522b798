/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms.games.PlayGamesSdk): the
 * service can't be had here; initialising only records that the SDK was set up for the app, with
 * the game's project id from the manifest (com.google.android.gms.games.APP_ID).
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class PlayGamesSdk {
    private static Context sContext;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        String appId = null;
        try {
            Bundle metaData = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = metaData == null ? null : metaData.getString("com.google.android.gms.games.APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            // no application info: appId stays null
        }
        System.out.println("PlayGamesSdk initialized for " + sContext.getPackageName() + ", project " + appId);
    }
}
