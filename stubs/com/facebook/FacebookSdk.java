/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk): Facebook can't be had
 * here; it keeps the application id (by default the manifest's com.facebook.sdk.ApplicationId)
 * and whether the SDK was initialised.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {
    private static volatile String sApplicationId;
    private static volatile Context sContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        if (sApplicationId == null)
            sApplicationId = metaData(sContext).getString("com.facebook.sdk.ApplicationId");
    }

    private static Bundle metaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    /**
     * This gives null before sdkInitialize here; the Facebook SDK throws
     * FacebookSdkNotInitializedException instead.
     */
    public static Context getApplicationContext() {
        return sContext;
    }
}
