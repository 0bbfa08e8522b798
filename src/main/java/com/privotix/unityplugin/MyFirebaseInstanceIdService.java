/*
 * Returns the cached token when one was set. Otherwise it asks FirebaseMessaging for a token and
 * blocks the caller on a lock until the token arrives or the timeout passes. The one-element
 * arrays are mutable slots shared with the completion listener.
 */
package com.privotix.unityplugin;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltara.sdk.Utile;

/**
 * The Firebase registration token: the last one known, or the one Firebase hands over.
 */
public class MyFirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseInstanceIdService";
    private static String mToken = null;

    public static void setToken(String token) {
        mToken = token;
    }

    /**
     * The token if it is known or comes within timeoutMs, else null; a token that comes later
     * goes to callback.
     */
    public static String getTokenWithTimeout(long timeoutMs, final IFirebaseTokenRefreshedCallback callback) {
        if (mToken != null && !mToken.isEmpty()) {
            return mToken;
        }
        final String[] token = {null};
        final boolean[] waiting = {true};
        // The lock is held while the listener is added, so a result cannot be stored and notified
        // before this thread begins waiting; wait releases the lock while it sleeps.
        synchronized (token) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            if (Utile.isDebug()) Utile.LogError(TAG, "getToken, Exception: " + task.getException());
                            return;
                        }
                        synchronized (token) {
                            token[0] = task.getResult();
                            token.notifyAll();
                            // waiting is cleared under this same lock after the wait ends, so the
                            // callback fires only for a token that arrives after this call has
                            // already returned null.
                            if (!waiting[0] && callback != null) callback.onNotify("getToken", token[0]);
                        }
                    }
                });
                if (token[0] == null) token.wait(timeoutMs);
            } catch (Throwable th) {
                if (Utile.isDebug()) Utile.LogError(TAG, "getTokenWithTimeout, Throwable: " + th);
            }
            waiting[0] = false;
            return token[0];
        }
    }
}
