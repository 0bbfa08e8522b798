/*
 * Reads the persistent data paths from DeviceEnvironment for whichever activity is current at call
 * time, logging each result when the shared debug flag is set.
 */
package com.weltara.sdk.deviceutils;

import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

/**
 * The device values that DeviceUtilsManager.GetValue reads by method name, each for the current
 * activity.
 */
public class ShareDeviceUtils {
    private static final String TAG = "ShareDeviceUtils";
    private static ShareDeviceUtils mInstance = null;
    /**
     * Static, so setDebug affects every call through the single instance.
     */
    private static boolean mDebug = false;

    public static ShareDeviceUtils getInstance() {
        // Made on the first call and reused after; there is no locking.
        if (mInstance == null) {
            mInstance = new ShareDeviceUtils();
        }
        return mInstance;
    }

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public String GetPersistentDataPath() {
        // The activity is looked up at each call, and a null one is passed on to DeviceEnvironment
        // as is.
        String path = DeviceEnvironment.GetPersistentDataPath(ActivityUtil.getInstance().getCurrentActivity());
        if (mDebug) {
            Log.d(TAG, "GetPersistentDataPath: " + path);
        }
        return path;
    }

    public String GetPersistentAssetsDataPath() {
        String path = DeviceEnvironment.GetPersistentAssetsDataPath(ActivityUtil.getInstance().getCurrentActivity());
        if (mDebug) {
            Log.d(TAG, "GetPersistentAssetsDataPath: " + path);
        }
        return path;
    }
}
