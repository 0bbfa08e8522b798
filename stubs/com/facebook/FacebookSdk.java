/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk): Facebook can't be had
 * here; it keeps the application id and whether the SDK was initialised.
 */
package com.facebook;

import android.content.Context;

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
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
