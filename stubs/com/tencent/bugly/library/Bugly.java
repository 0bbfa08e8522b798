/*
 * Stand-in for Tencent Bugly (com.tencent.bugly.library.Bugly): crash and performance reports
 * can't be sent from here. init checks the app id and key; user data, scenes, custom data and
 * monitors are kept; a caught exception, a posted error or a test crash (100 Java, 101 native,
 * 102 ANR; simulated, the process goes on) runs the builder's crash and upload listeners and is
 * written to the log under the tag "Bugly" with the user and scene, and not sent.
 */
package com.tencent.bugly.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.rmonitor.custom.ICustomDataEditor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Bugly {
    private static final String TAG = "Bugly";
    private static final String[] TEST_CRASH_TYPES = {"JAVA_CRASH", "NATIVE_CRASH", "ANR"};
    private static BuglyBuilder sBuilder;
    private static final Set<Integer> sDisabledCrashTypes = new HashSet<>();
    private static final Map<String, String> sUserData = new TreeMap<>();
    private static final Map<String, String> sCustomData = new TreeMap<>();
    private static String sUserId;
    private static String sScene;
    private static String sTestLabels;
    private static int sRequestKey;

    public static synchronized boolean init(Context context, BuglyBuilder builder) {
        if (context == null || TextUtils.isEmpty(builder.appId) || TextUtils.isEmpty(builder.appKey)) {
            return false;
        }
        sBuilder = builder;
        sUserId = builder.uniqueId;
        Log.i(TAG, "init " + builder.appId + " " + builder.appVersion + " (" + builder.buildNumber + ") "
                + builder.appVersionType + ", monitors " + builder.monitors);
        return true;
    }

    public static void setCrashMonitorAble(int crashType, boolean able) {
        if (able) {
            sDisabledCrashTypes.remove(crashType);
        } else {
            sDisabledCrashTypes.add(crashType);
        }
    }

    public static void abolishPerformanceMonitors() {
        sBuilder.monitors.clear();
    }

    public static void setTestLabels(String labels) {
        sTestLabels = labels;
    }

    public static void triggerUserDataReport() {
        Log.i(TAG, "user data of " + sUserId + ", labels " + sTestLabels + ": " + sUserData);
    }

    public static void updateUserId(Context context, String userId) {
        sUserId = userId;
    }

    public static void putUserData(Context context, String key, String value) {
        sUserData.put(key, value);
    }

    public static void removeUserData(Context context, String key) {
        sUserData.remove(key);
    }

    public static void enterScene(String scene) {
        sScene = scene;
    }

    public static void exitScene(String scene) {
        if (TextUtils.equals(scene, sScene)) {
            sScene = null;
        }
    }

    public static ICustomDataEditor getGlobalCustomDataEditor() {
        return new ICustomDataEditor() {
            @Override
            public boolean putStringParam(String key, String value) {
                sCustomData.put(key, value);
                return true;
            }
        };
    }

    public static void testCrash(int crashType) {
        if (sBuilder != null && !sDisabledCrashTypes.contains(crashType) && crashType >= 100 && crashType <= 102) {
            String type = TEST_CRASH_TYPES[crashType - 100];
            report(crashType == 101, type, new RuntimeException("Bugly test " + type));
        }
    }

    public static void handleCatchException(Thread thread, Throwable throwable, String message, byte[] extraData, boolean upload) {
        report(false, "CAUGHT_EXCEPTION " + message, throwable);
    }

    public static void postException(int category, String errorType, String errorMessage, String stack, Map<String, String> extraInfo) {
        report(false, "CUSTOM " + category + " " + errorType, new Exception(errorMessage + "\n" + stack));
    }

    private static synchronized void report(boolean isNative, String type, Throwable throwable) {
        if (sBuilder == null) {
            return;
        }
        String uuid = UUID.randomUUID().toString();
        String process = android.app.Application.getProcessName();
        // Bugly also calls getCrashExtraMessage and getCrashExtraData while it handles a crash,
        // and attaches their answers to the report, but they are never called here.
        if (sBuilder.crashHandleListener != null) {
            sBuilder.crashHandleListener.onCrashHandleStart(isNative, type);
            sBuilder.crashHandleListener.onCrashSaving(isNative, type, "", Log.getStackTraceString(throwable), "", 0,
                    System.currentTimeMillis(), sUserId, String.valueOf(throwable), uuid, process);
            sBuilder.crashHandleListener.onCrashHandleEnd(isNative);
        }
        Log.e(TAG, type + " " + uuid + " of " + sUserId + " in scene " + sScene + ", custom " + sCustomData
                + ", user data " + sUserData, throwable);
        if (sBuilder.uploadHandleListener != null) {
            int requestKey = ++sRequestKey;
            sBuilder.uploadHandleListener.onUploadStart(requestKey);
            sBuilder.uploadHandleListener.onUploadEnd(requestKey, -1, 0, 0, false, "not sent by the stand-in", uuid, 0);
        }
    }
}
