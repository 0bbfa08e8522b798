/*
 * Wraps UnityPlayer.UnitySendMessage so that any Throwable it raises is caught and logged with the
 * target object and method.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

public class UnityHelper {
    private static final String TAG = "UnityHelper";

    /** Sends a message to the game; a failure is logged and never reaches the caller. */
    public static void SafeUnitySendMessage(String gameObject, String method, String message) {
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, message);
        } catch (Throwable th) {
            // Logged whether or not Utile.isDebug is set, unlike the other logs in this code that
            // check it first.
            Utile.LogError(TAG, "SafeUnitySendMessage, " + gameObject + "." + method + ", Throwable: " + th);
        }
    }
}
