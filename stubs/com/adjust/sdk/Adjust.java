/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust): nothing goes to a network; the
 * push token and the measurement consent are written to the log under the tag "Adjust".
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token + " for " + context.getPackageName());
    }

    public static void trackMeasurementConsent(boolean consent) {
        Log.i(TAG, "trackMeasurementConsent " + consent);
    }
}
