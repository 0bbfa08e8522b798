/*
 * Reads device values by name from ShareDeviceUtils through reflection. GetValue needs a current
 * activity; on first use it creates and caches one ShareDeviceUtils object. It then calls the
 * no-argument method whose name it was given and returns the result as text, or an empty string on
 * any failure. setDebug controls logging here and is also forwarded to ShareDeviceUtils.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Method;

public class DeviceUtilsManager {
    private static final String TAG = "DeviceUtilsManager";
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
        // 同步调试开关给ShareDeviceUtils
        ShareDeviceUtils.setDebug(debug);
    }

    // 通过反射调用ShareDeviceUtils的无参方法取值.

    private static Object ShareDeviceUtilsObj = null;

    public static String GetValue(String sFuncName) {
        Activity activity = null;
        try {
            activity = ActivityUtil.getInstance().getCurrentActivity();
        } catch (Throwable t) {
            Log.e(TAG, "GetValue, activity, Throwable: " + t.toString());
        }
        // The activity serves only as a readiness check; with no current activity, no reflection
        // is attempted and the result is empty.
        if (activity == null) {
            return "";
        }

        String sValue = "";

        try {
            Class classShareDeviceUtils = Class.forName("com.weltara.sdk.deviceutils.ShareDeviceUtils");
            if (ShareDeviceUtilsObj == null) {
                Method method = classShareDeviceUtils.getDeclaredMethod("getInstance");
                if (method != null) {
                    // getInstance is static, so the receiver passed to invoke is ignored. A null
                    // result falls back to the no-argument constructor through newInstance.
                    ShareDeviceUtilsObj = method.invoke(classShareDeviceUtils);
                }
                if (ShareDeviceUtilsObj == null) {
                    ShareDeviceUtilsObj = classShareDeviceUtils.newInstance();
                }
            }

            if (ShareDeviceUtilsObj != null) {
                // getDeclaredMethod finds only parameterless methods declared on ShareDeviceUtils
                // itself, not inherited ones. An unknown name throws, and that error is logged
                // only in debug mode.
                Method method = classShareDeviceUtils.getDeclaredMethod(sFuncName);
                if (method != null) {
                    Object obj = method.invoke(ShareDeviceUtilsObj);
                    if (obj != null) {
                        sValue = obj.toString();
                    }
                }
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "GetValue, funcName: " + sFuncName + ", Throwable: " + t.toString());
            }
        }

        if (sValue == null) {
            if (mDebug) {
                Log.w(TAG, "GetValue, funcName: " + sFuncName + ", value is null");
            }
            sValue = "";
        }

        return sValue;
    }

    public static void Init() {

    }

}
