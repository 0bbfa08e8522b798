/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): there is
 * no server; the registration token is made on this device on first use and kept per installation.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Lacks the real class's deleteToken, subscribeToTopic and unsubscribeFromTopic.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    /** Throws while the default FirebaseApp is not initialised. */
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return sInstance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        SharedPreferences prefs = mContext.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        source.setResult(token);
        return source.getTask();
    }
}
