/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): nothing
 * goes to a server; each recorded exception is written to the log under the tag
 * "FirebaseCrashlytics", with the custom keys set so far. It needs the default FirebaseApp.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics sInstance;

    private final Map<String, String> mCustomKeys = new TreeMap<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException keys=" + mCustomKeys, throwable);
    }

    /**
     * Keys here are unlimited, while the real client keeps at most 64 custom keys.
     */
    public void setCustomKey(String key, int value) {
        mCustomKeys.put(key, String.valueOf(value));
    }

    public void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }
}
