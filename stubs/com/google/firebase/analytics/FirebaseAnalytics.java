/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): nothing goes
 * to a network. It keeps an app instance id per installation, and writes each logged event,
 * consent and collection switch to the log under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private final Context mContext;

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private FirebaseAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics(context);
        return sInstance;
    }

    /** The id made for this installation on first use. */
    public Task<String> getAppInstanceId() {
        // Gives the stored id whatever consent was set, whereas the real call gives null while
        // analytics storage is denied.
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        SharedPreferences prefs = mContext.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        source.setResult(id);
        return source.getTask();
    }

    public void logEvent(String name, Bundle params) {
        // Every name and parameter is logged as given; the real client checks event names and
        // drops invalid ones.
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        Log.i(TAG, "setConsent " + consentSettings);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }
}
