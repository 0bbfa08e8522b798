/*
 * Stand-in for Firebase's app object (com.google.firebase.FirebaseApp): Firebase can't be had
 * here; the default app is created once per process for the application's context.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Always makes the app here, while the real call gives null when no default options are found
     * in the resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext());
            System.out.println("FirebaseApp initialized for " + context.getPackageName());
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
