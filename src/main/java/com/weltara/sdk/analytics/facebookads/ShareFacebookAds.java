/*
 * Forwards analytics events to the Facebook app events logger. init must run first. It reads an
 * enable flag and an app id from the parameter map, sets up the Facebook SDK and creates the
 * single AppEventsLogger that trackEvent uses. Until then, trackEvent drops every event silently.
 * trackEvent turns a map whose type is Purchase into a purchase with an amount and a currency, and
 * turns any other map into a named event with all entries copied as string parameters. Failures in
 * both methods are caught and are logged only when debug is on.
 */
package com.weltara.sdk.analytics.facebookads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.IAnalyticsListener;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class ShareFacebookAds extends AnalyticsBase {

    /**
     * Shared instance, created lazily by getInstance. The second null check inside the lock keeps
     * two racing callers from each creating one.
     */
    private static ShareFacebookAds mInstance = null;

    public static ShareFacebookAds getInstance() {
        if (mInstance == null) {
            synchronized (ShareFacebookAds.class) {
                if (mInstance == null) {
                    mInstance = new ShareFacebookAds();
                }
            }
        }

        return mInstance;
    }

    private final String TAG = "ShareFacebookAds";
    /**
     * Stays null until init gets past the app id check, and trackEvent does nothing while it is
     * null.
     */
    private AppEventsLogger mAppEventsLogger = null;

    public ShareFacebookAds() {

    }

    @Override
    public String getSDKVersion() {
        return "";
    }


    @Override
    public void init(Context context, HashMap<String, Object> parameters) {

        if (parameters == null || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        setContext(context);


        try {
            // Only the strings "0" and "false" switch the provider off; any other value, or no key
            // at all, carries on. A null value makes toString throw, and the empty catch then lets
            // init continue as if enabled.
            if (parameters.containsKey("Enabled")) {
                String enabledStr = parameters.get("Enabled").toString();
                if (enabledStr.equals("0") || enabledStr.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enabledStr);
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
        }

        try {
            String appId = "";
            // app_id wins when both keys are present. An empty id ends init before the Facebook
            // SDK is touched.
            if (parameters.containsKey("app_id")) {
                appId = parameters.get("app_id").toString();
            } else if (parameters.containsKey("AppId")) {
                appId = parameters.get("AppId").toString();
            }

            if (appId == null || appId.isEmpty()) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }




            // The id is set before the initialized check, so it is applied even when the Facebook
            // SDK was already initialized elsewhere.
            FacebookSdk.setApplicationId(appId);
            if (! FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getContext());
            }

            // A repeated init keeps the existing logger instead of replacing it.
            if (mAppEventsLogger == null) {
                mAppEventsLogger = AppEventsLogger.newLogger(getContext());
            }
        } catch (Throwable throwable) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + throwable.toString());
            }
        }

    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {

        if (eventToken == null || eventToken.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        if (mAppEventsLogger != null) {
            try {
                if ((parameters != null) && (! parameters.isEmpty())) {
                    String valueStr = "";
                    String currencyCode = "";
                    String type = "";

                    if (parameters.containsKey("type")) {
                        type = parameters.get("type").toString();
                    }

                    if (parameters.containsKey("value")) {
                        valueStr = parameters.get("value").toString();
                    }

                    if (parameters.containsKey("currencyCode")) {
                        currencyCode = parameters.get("currencyCode").toString();
                    }

                    // A missing or unparsable value leaves the amount at 0. For example, "12.5"
                    // gives 12.5, while "abc" logs the parse error and gives 0.
                    double value = 0;
                    try {
                        value = Double.parseDouble(valueStr);
                    } catch (Throwable throwable) {
                        if (isDebug()) {
                            Log.e(TAG, "trackEvent, Throwable: " + throwable.toString());
                        }
                    }

                    // Currency.getInstance accepts only ISO 4217 codes. A missing currencyCode
                    // stays an empty string, throws into the outer catch, and no purchase is
                    // logged.
                    if (type.equals("Purchase")) {
                        mAppEventsLogger.logPurchase(
                                BigDecimal.valueOf(value),
                                Currency.getInstance(currencyCode));

                    } else {
                        Bundle bundle = new Bundle();

                        // Every entry goes into the bundle as a string, including type, value and
                        // currencyCode. A null entry value makes toString throw, and the outer
                        // catch then drops the whole event.
                        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                            String key = entry.getKey();
                            String entryValue = entry.getValue().toString();

                            bundle.putString(key, entryValue);

                            if (isDebug()) {
                                Log.d(TAG, "logEvent, key: " + key + ", value: " + entryValue);
                            }
                        }

                        if (bundle.isEmpty()) {
                            mAppEventsLogger.logEvent(eventToken);
                        } else {
                            mAppEventsLogger.logEvent(eventToken, bundle);
                        }
                    }

                } else {
                    mAppEventsLogger.logEvent(eventToken);
                }

            } catch (Throwable throwable) {
                if (isDebug()) {
                    Log.e(TAG, "trackEvent, Throwable: " + throwable.toString());
                }
            }
        }

    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
