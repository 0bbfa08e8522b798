/*
 * Holds the settings the upload of the current log file reads, all static so one Init call serves
 * the whole process.
 */
package com.weltara.sdk.flog;

import android.util.Log;

/**
 * Keeps what the upload of the current log file needs: its folder, its name, the hashed device id
 * it is filed under, and whether the feature file switched uploading on.
 */
public class FLogUploader {
    private static final String TAG = "FLogUploader";

    private static String mLogDir;
    private static String mFileName;
    private static String mDeviceId;
    private static boolean mEnabled;

    /**
     * synchronized so the four fields change together; a later Init replaces all of them.
     */
    public static synchronized void Init(String logDir, String fileName, String deviceId, boolean enabled) {
        mLogDir = logDir;
        mFileName = fileName;
        mDeviceId = deviceId;
        mEnabled = enabled;
        Log.i(TAG, "Init " + mLogDir + "/" + mFileName + " id:" + mDeviceId + " enabled:" + mEnabled);
    }
}
