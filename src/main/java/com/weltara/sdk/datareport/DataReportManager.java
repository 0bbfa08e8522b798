/*
 * Sends named analytics events to a native library. A lazily created singleton loads the MufSDK
 * library once, and send and sendSDK each check the event name, turn the string map into JSON text
 * and pass both to their own native entry point. Native failures are caught in both methods, so
 * callers never see them, and they are logged only when the debug flag is set.
 */
package com.weltara.sdk.datareport;

import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;

public class DataReportManager
{
    private final String TAG = "DataReportManager";
    private static DataReportManager mInstance = null;
    private boolean mDebug = false;

    /**
     * Runs once per process through getInstance. If loading fails the error is only logged, and
     * each later native call then throws, which send and sendSDK catch.
     */
    private DataReportManager()
    {
        // 加载.so库
        try
        {
            System.loadLibrary("MufSDK");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + t.toString());
        }
    }

    public static DataReportManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DataReportManager();
        }
        return mInstance;
    }

    public void setDebug(boolean debug)
    {
        mDebug = debug;
    }

    private static native void nativeSend(String eventName, String jsonData);
    private static native void nativeSendSDK(String eventName, String jsonData);

    public void send(String eventName, HashMap<String, String> data)
    {
        if (TextUtils.isEmpty(eventName))
        {
            Log.e(TAG, "send, eventName is null or empty");
            return;
        }
        // A null JSON result becomes an empty string, so the native side always gets a non-null
        // argument.
        String jsonData = JsonUtil.MapToJson(data);
        if (jsonData == null)
        {
            jsonData = "";
        }
        try
        {
            nativeSend(eventName, jsonData);
        }
        catch (Throwable t)
        {
            if (mDebug)
            {
                Log.e(TAG, "send, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Same steps as send; only the native entry point differs.
     */
    public void sendSDK(String eventName, HashMap<String, String> data)
    {
        if (TextUtils.isEmpty(eventName))
        {
            Log.e(TAG, "sendSDK, eventName is null or empty");
            return;
        }
        String jsonData = JsonUtil.MapToJson(data);
        if (jsonData == null)
        {
            jsonData = "";
        }
        try
        {
            nativeSendSDK(eventName, jsonData);
        }
        catch (Throwable t)
        {
            if (mDebug)
            {
                Log.e(TAG, "sendSDK, Throwable: " + t.toString());
            }
        }
    }
}
