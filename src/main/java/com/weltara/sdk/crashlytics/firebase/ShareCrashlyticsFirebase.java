/*
 * Wraps Firebase Crashlytics as a lazily created singleton that fulfils the CrashlyticsBase
 * contract. init stores the context, then stops early if the parameters are null, if an "Enabled"
 * entry reads "0", or if Google Play services reports anything but SUCCESS; only then is the
 * default FirebaseApp initialized. SendUncaughtException and the two static custom-key setters go
 * straight to the FirebaseCrashlytics instance, so they rely on init having set Firebase up first.
 */
package com.weltara.sdk.crashlytics.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.weltara.sdk.crashlytics.base.CrashlyticsBase;

import java.util.HashMap;

public class ShareCrashlyticsFirebase extends CrashlyticsBase {

    private static HashMap<String, String> mInitParameters = new HashMap<String, String>();

    private final String TAG = "ShareCrashlyticsFirebase";



    private  ShareCrashlyticsFirebase() {
    }

    private static ShareCrashlyticsFirebase mInstance = null;

    /**
     * The null check is repeated inside the class lock so that a thread that waited on the lock
     * does not build a second instance.
     */
    public static ShareCrashlyticsFirebase getInstance() {
        if (mInstance == null) {
            synchronized (ShareCrashlyticsFirebase.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsFirebase();
                }
            }
        }

        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        // Reports the version of the Crashlytics core library, not a value kept by this class.
        return CrashlyticsCore.getVersion();
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        if (null == parameters) {
            if (this.isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }

            return;
        }

        // The context is stored before the Enabled and Play services checks, so it is kept even
        // when Firebase ends up not initialized.
        setContext(context);

        try {
            if (parameters.containsKey("Enabled")) {
                // The value is compared through toString, so both the integer 0 and the string "0"
                // disable init; any other value, such as "false", lets init go on. A null value
                // throws and lands in the catch below.
                if (parameters.get("Enabled").toString().equals("0")) {
                    return;
                }
            }

            if (!checkGooglePlayServicesAvailable(context))
            {
                return;
            }

            initFirebase(context);
            
        } catch (Exception e) {
            if (this.isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    private void initFirebase(Context context) {
        FirebaseApp.initializeApp(context);
    }

    @Override
    public void SendUncaughtException(Thread t, Throwable e) {
        try {
            // Sends the throwable to Crashlytics as a recorded exception; any failure here is only
            // logged, so reporting never throws back into the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
            if (this.isDebug()) {
                Log.e(TAG, "SendUncaughtException, Exception: " + ex.toString());
            }
        }
    }

    private boolean checkGooglePlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, such as services missing or out of date, makes init
        // return quietly without touching Firebase.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    /**
     * These static setters skip the singleton and have no catch, unlike SendUncaughtException, so
     * any exception from Crashlytics reaches the caller.
     */
    public static void SetCustomKeyInt(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void SetCustomKeyStr(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
