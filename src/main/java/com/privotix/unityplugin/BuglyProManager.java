/*
 * Wraps the Bugly crash and performance SDK for a Unity game behind static methods. init builds
 * the SDK configuration from the current Unity activity and starts it once. After that, the
 * user-data, scene, launch and test methods forward to the SDK only while both the enabled and
 * initialized flags are true. Those flags and the current scene are shared static state. The test
 * methods deliberately raise crashes, caught errors, UI stalls and launch spans so reporting can
 * be checked end to end.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.Utile;
import com.tencent.bugly.launch.AppLaunch;
import com.tencent.bugly.launch.AppLaunchProxy;
import com.tencent.bugly.library.Bugly;
import com.tencent.bugly.library.BuglyBuilder;
import com.tencent.feedback.eup.CrashHandleListener;
import com.tencent.feedback.upload.UploadHandleListener;
import com.tencent.rmonitor.custom.ICustomDataEditor;
import com.tencent.rmonitor.pagelaunch.PageLaunchMonitor;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class BuglyProManager {
    public static final String TAG = "BuglyProManager";

    /**
     * Defaults to true; setting it false before init makes init refuse to start the SDK.
     */
    private static volatile boolean enabled = true;
    /**
     * Set only from the result of Bugly.init, so a failed or skipped init leaves it false and init
     * can be tried again.
     */
    private static boolean initialized;
    /**
     * The scene last passed to setScene, kept so the next change can exit it before entering the
     * new one.
     */
    private static String currentScene;

    private BuglyProManager() {
    }

    /**
     * Always records the flag, but only toggles crash monitoring for the three type codes when the
     * SDK is running. Disabling also abolishes performance monitors, and re-enabling here turns
     * only crash monitoring back on.
     */
    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (initialized) {
            Bugly.setCrashMonitorAble(100, enable);
            Bugly.setCrashMonitorAble(101, enable);
            Bugly.setCrashMonitorAble(102, enable);
            if (!enable) {
                Bugly.abolishPerformanceMonitors();
            }
        }
        Log.d(TAG, "SetEnabled: " + enable + ", initialized=" + initialized);
    }

    /**
     * Returns true at once if already running. It returns false without side effects if disabled,
     * if Unity has no current activity, or if the app ID or key is empty. Otherwise it configures
     * the builder with the application context, all-thread stacks for crashes and ANRs, crash
     * protection, the page_launch monitor and the two logging listeners.
     */
    public static synchronized boolean init(String strAppID, String strAppKey, String uniqueId, String appVersion, String appChannel) {
        if (!enabled) {
            Log.d(TAG, "Init skipped: disabled");
            return false;
        }
        if (initialized) {
            return true;
        }
        if ((UnityPlayer.currentActivity == null) || TextUtils.isEmpty(strAppID) || TextUtils.isEmpty(strAppKey)) {
            return false;
        }

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        boolean isDebugMode = Utile.isDebug();
        BuglyBuilder builder = new BuglyBuilder(strAppID, strAppKey);
        builder.setServerHostType("https://android.bugly.tencent.com");
        builder.uniqueId = uniqueId;
        builder.deviceModel = Build.MODEL;
        builder.appVersion = appVersion;
        builder.appChannel = appChannel;
        // Both the version type label and SDK debug mode follow Utile.isDebug().
        builder.appVersionType = isDebugMode ? "Debug" : "Release";
        builder.debugMode = isDebugMode;
        builder.enableAllThreadStackCrash = true;
        builder.enableAllThreadStackAnr = true;
        builder.enableCrashProtect = true;
        builder.addMonitor("page_launch");
        builder.setCrashHandleListener(crashHandleListener);
        builder.setUploadHandleListener(uploadHandleListener);

        // The version code becomes the build number: getLongVersionCode on API 28 (P) and later,
        // and the int versionCode before that. A failed package lookup is only logged and leaves
        // buildNumber null, so init goes ahead without it.
        String buildNumber = null;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildNumber = String.valueOf(pkgInfo.getLongVersionCode());
            } else {
                buildNumber = String.valueOf(pkgInfo.versionCode);
            }
            builder.buildNumber = buildNumber;
        } catch (Exception e) {
            Log.d(TAG, "Init.buildNumber.Error: " + e);
        }

        initialized = Bugly.init(context, builder);
        Log.d(TAG, "Init: " + initialized);
        // A known build number is also attached as a test label, followed by a user-data report;
        // for example, version code 42 gives "build_42". Errors here, including a linkage error
        // from the SDK, are only logged so they never change the returned result.
        if (initialized && !TextUtils.isEmpty(buildNumber)) {
            String buildLabel = "build_" + buildNumber;
            try {
                Bugly.setTestLabels(buildLabel);
                Bugly.triggerUserDataReport();
                Log.d(TAG, "BuildLabel: " + buildLabel);
            } catch (RuntimeException | LinkageError e) {
                Log.d(TAG, "BuildLabel.Error: " + e);
            }
        }
        return initialized;
    }

    /**
     * The crash callbacks only log. The extra data and message hooks return null, so nothing extra
     * is attached, and the boolean hooks return false.
     */
    private static final CrashHandleListener crashHandleListener = new CrashHandleListener() {
        public byte[] getCrashExtraData(boolean isNativeCrashed, String crashType, String crashPath, String crashUuid, int errno, long crashReportId) {
            Log.d(TAG, "getCrashExtraData: isNativeCrashed=" + isNativeCrashed + ", crashType=" + crashType);
            return null;
        }

        public String getCrashExtraMessage(boolean isNativeCrashed, String crashType, String crashPath, String crashUuid, int errno, long crashReportId) {
            Log.d(TAG, "getCrashExtraMessage: isNativeCrashed=" + isNativeCrashed + ", crashType=" + crashType);
            return null;
        }

        public void onCrashHandleStart(boolean isNativeCrashed, String crashType) {
            Log.d(TAG, "onCrashHandleStart: isNativeCrashed=" + isNativeCrashed + ", crashType=" + crashType);
        }

        public boolean onCrashHandleEnd(boolean isNativeCrashed) {
            Log.d(TAG, "onCrashHandleEnd: isNativeCrashed=" + isNativeCrashed);
            return false;
        }

        public boolean onCrashSaving(boolean isNativeCrashed, String crashType, String crashAddress, String crashStack, String signalCode, int errno, long crashTime, String userId, String crashMessage, String crashUuid, String processName) {
            Log.d(TAG, "onCrashSaving: isNativeCrashed=" + isNativeCrashed + ", crashType=" + crashType + ", crashUuid=" + crashUuid + ", processName=" + processName);
            return false;
        }
    };

    /**
     * The upload callbacks only log a request's start, and at its end the byte counts and outcome.
     */
    private static final UploadHandleListener uploadHandleListener = new UploadHandleListener() {
        public void onUploadStart(int requestKey) {
            Log.d(TAG, "onUploadStart: requestKey=" + requestKey);
        }

        public void onUploadEnd(int requestKey, int responseKey, long sended, long received, boolean result, String exMsg, String crashUuid, long reportId) {
            Log.d(TAG, "onUploadEnd: requestKey=" + requestKey + ", responseKey=" + responseKey + ", sended=" + sended + ", received=" + received + ", result=" + result + ", crashUuid=" + crashUuid + ", reportId=" + reportId + ", exMsg=" + exMsg);
        }
    };

    /**
     * The user ID is updated only with a running, enabled SDK, a current activity and a non-empty
     * ID; otherwise the call is silently ignored.
     */
    public static void setUserId(String userId) {
        if (initialized && enabled) {
            if ((UnityPlayer.currentActivity != null) && !TextUtils.isEmpty(userId)) {
                Bugly.updateUserId(UnityPlayer.currentActivity.getApplicationContext(), userId);
              Log.d(TAG, "UpdateUserId: " + userId);
            }
        }
    }

    /**
     * The key must be non-empty and the value non-null, though an empty value is passed through.
     */
    public static void putUserData(String key, String value) {
        if (initialized && enabled) {
            if ((UnityPlayer.currentActivity != null) && !TextUtils.isEmpty(key) && value != null) {
                Bugly.putUserData(UnityPlayer.currentActivity.getApplicationContext(), key, value);
            }
        }
    }

    public static void removeUserData(String key) {
        if (initialized && enabled) {
            if ((UnityPlayer.currentActivity != null) && !TextUtils.isEmpty(key)) {
                Bugly.removeUserData(UnityPlayer.currentActivity.getApplicationContext(), key);
            }
        }
    }

    /**
     * Switching scenes exits the old one before entering the new one: "Menu" to "Battle" calls
     * exitScene("Menu") then enterScene("Battle"). Repeating the current scene does nothing, and a
     * null or empty scene just exits the current one and leaves none active.
     */
    public static void setScene(String scene) {
        if (initialized && enabled) {
            if (!TextUtils.equals(currentScene, scene)) {
                if (!TextUtils.isEmpty(currentScene)) {
                    Bugly.exitScene(currentScene);
                }
                currentScene = scene;
                if (!TextUtils.isEmpty(currentScene)) {
                    Bugly.enterScene(currentScene);
                }
            }
        }
    }

    /**
     * Writes the two strings under the keys s1 and s2 of the SDK's global custom data editor.
     */
    public static void setPerformanceSceneData(String value1, String value2) {
        if (initialized && enabled) {
            ICustomDataEditor editor = Bugly.getGlobalCustomDataEditor();
            editor.putStringParam("s1", value1);
            editor.putStringParam("s2", value2);
        }
    }

    public static void reportAppFullLaunch() {
        if (initialized && enabled) {
            AppLaunch appLaunch = AppLaunchProxy.getAppLaunch();
            appLaunch.reportAppFullLaunch();
        }
    }

    /**
     * Each test crash passes one of the type codes that setEnabled toggles.
     */
    public static void testJavaCrash() {
        if (initialized && enabled) {
            Bugly.testCrash(100);
        }
    }

    public static void testNativeCrash() {
        if (initialized && enabled) {
            Bugly.testCrash(101);
        }
    }

    public static void testAnr() {
        if (initialized && enabled) {
            Bugly.testCrash(102);
        }
    }

    /**
     * Posts a 30000 ms sleep to the UI thread, so this method returns at once while the main
     * thread stays blocked.
     */
    public static void testUiAnr() {
        if (initialized && enabled) {
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sleep(30000);
                    }
                });
            }
        }
    }

    /**
     * The JSONObject constructor throws on the non-JSON text, so getDouble is never reached. The
     * exception goes to the SDK as a caught error, with the bad text as its extra bytes.
     */
    public static void testJavaCatchError() {
        if (initialized && enabled) {
            try {
                String illegalJson = "a illegal string.";
                JSONObject jsonObj = new JSONObject(illegalJson);
                double price = jsonObj.getDouble("price");// use illegal object lead a json exception.
            } catch (Throwable tr) {
                Bugly.handleCatchException(Thread.currentThread(), tr, "in test code for json parse fail.", "a illegal string.".getBytes(), true);
            }
        }
    }

    public static void testCustomError() {
        if (initialized && enabled) {
            Bugly.postException(4, "testErrorType", "testErrorMsg", "testStack", null);
        }
    }

    /**
     * Runs on the calling thread: it records a tagged 300 ms span named costJobOne, then reports
     * the full launch.
     */
    public static void testAppLaunch() {
        if (initialized && enabled) {
            // 冷启动耗时上报测试
            AppLaunch appLaunch = AppLaunchProxy.getAppLaunch();

            // 记录耗时300 ms的costJobOne任务
            appLaunch.addTag("has_cost_job_one");
            appLaunch.spanStart("costJobOne", null);
            sleep(300);
            appLaunch.spanEnd("costJobOne");

            // 标记开屏第一个页面已全部完成加载
            appLaunch.reportAppFullLaunch();
        }
    }

    /**
     * Blocks the UI thread for 1200 ms in total: 200 here, 400 + 300 in callFunctionA and its
     * nested callFunctionB, then 300 more in callFunctionB, so the stall covers a nested call
     * chain.
     */
    public static void testLongLag() {
        if (initialized && enabled) {
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sleep(200);
                        callFunctionA();
                        callFunctionB();
                    }
                });
            }
        }
    }

    /**
     * Opens a root span with an empty parent, then opens onResume as its child. It closes them
     * inner first, matching the nesting, and then reports the activity's full launch.
     */
    public static void testPageLaunch() {
        if (initialized && enabled) {
            if (UnityPlayer.currentActivity != null) {
                PageLaunchMonitor monitor = PageLaunchMonitor.getInstance();
                monitor.startSpan(UnityPlayer.currentActivity, "BuglyProPageLaunchTest", "");
                monitor.startSpan(UnityPlayer.currentActivity, "onResume", "BuglyProPageLaunchTest");
                monitor.endSpan(UnityPlayer.currentActivity, "onResume");
                monitor.endSpan(UnityPlayer.currentActivity, "BuglyProPageLaunchTest");
                monitor.reportActivityFullLaunch(UnityPlayer.currentActivity);
            }
        }
    }

    private static void callFunctionA() {
        sleep(400);
        callFunctionB();
    }

    private static void callFunctionB() {
        sleep(300);
    }

    /**
     * An interruption or any other throwable is swallowed. It is reported as a caught exception
     * only while enabled is true, without checking initialized.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable tr) {
            if (enabled) {
                Bugly.handleCatchException(Thread.currentThread(), tr, "sleep", null, false);
            }
        }
    }
}
