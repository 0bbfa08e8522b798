/*
 * Hands a push token and an Android context to the Adjust SDK through two static fields.
 * AdjustInit stores the context and SetPushToken stores the token, and each then calls
 * RefreshPushToken. That method forwards the token only once both are set, so the two may be
 * called in either order and a later token is resent.
 */
package com.privotix.unityplugin;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.weltara.sdk.Utile;

public class AdjustSDK {
    final static String TAG = "AdjustSDK";
    static String PushToken;
    static Context CurrentContext;

    public static void AdjustInit(Context context)
    {
        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "AdjustInit, context:" + context);
        }
        CurrentContext = context;
        RefreshPushToken();
    }

    public static void SetPushToken(String pushToken)
    {
        if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "SetPushToken, pushToken:" + pushToken);
        }
        PushToken = pushToken;
        RefreshPushToken();
    }

    private static void RefreshPushToken() {
        try {
            // A missing or empty token, or no context, returns quietly. Exceptions from the SDK
            // call are swallowed and logged only while Utile.isDebug() is true.
            if(PushToken == null || PushToken.isEmpty()) {
                return;
            }
            if(CurrentContext == null) {
                return;
            }
            Adjust.setPushToken(PushToken, CurrentContext);
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RefreshPushToken, pushToken:" + PushToken);
            }
        } catch (Exception e) {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "RefreshPushToken, Exception: " + e.toString());
            }
        }
    }
}
