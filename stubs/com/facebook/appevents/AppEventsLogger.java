/*
 * Stand-in for Facebook app events (com.facebook.appevents.AppEventsLogger): nothing goes to a
 * network; each event and purchase is written to the log under the tag "AppEventsLogger".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, mPackageName + " logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, mPackageName + " logPurchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
