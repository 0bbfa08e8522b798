/*
 * Base class a customer service SDK extends: init and show each take the activity to work on plus
 * a map of values.
 */
package com.weltara.sdk.customerservice.base;

import android.app.Activity;

import java.util.HashMap;

/** A customer service SDK as CustomerServiceManager drives it. */
public abstract class CustomerServiceBase {
    private boolean mDebug = false;

    public abstract String getSDKVersion();

    /**
     * Both init and show report their outcome as a boolean.
     */
    public abstract boolean init(Activity activity, HashMap<String, Object> parameters);

    public abstract boolean show(Activity activity, HashMap<String, Object> info);

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
