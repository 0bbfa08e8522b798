/*
 * Single-method callback that takes an event label and the token string.
 */
package com.privotix.unityplugin;

/** Told each Firebase registration token, with the event that brought it. */
public interface IFirebaseTokenRefreshedCallback {
    void onNotify(String action, String token);
}
