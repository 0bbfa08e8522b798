/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging.FirebaseMessagingService):
 * there is no server; whoever delivers starts the app's subclass with an intent, either ACTION_NEW_TOKEN
 * with the extra "token", or a message whose extras RemoteMessage reads, and it is handed to
 * onNewToken or onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, whereas the real service handles messages and tokens on a
        // background thread.
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()))
            onNewToken(intent.getStringExtra("token"));
        else if (intent != null && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * This stub never calls this method, onMessageSent or onSendError.
     */
    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
