/*
 * Single-method callback that receives each incoming Firebase RemoteMessage.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/** Told each Firebase message that MyFirebaseMessagingService receives. */
public interface IFirebaseMessageReceivedCallback {
    void onNotify(RemoteMessage remoteMessage);
}
