/*
 * Bridges an app to the native MufSDK library through a lazily created singleton whose constructor
 * loads the library. initApp must come first: it records the current activity, gives the native
 * side a persistent read/write path, passes the config map as JSON, and can start a timer that
 * drives update on the main thread. Every other entry point forwards to a native method and
 * swallows any Throwable, including a link error when the library failed to load, logging it only
 * when mDebug is set. Remote config lookups go to AppConfigManager instead of native code.
 */
package com.weltara.sdk.mufsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltara.sdk.configs.AppConfigManager;
import com.weltara.sdk.deviceutils.DeviceEnvironment;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MufSDKManager {
    private static final String TAG = "MufSDKManager";
    /**
     * Gates logging of Throwables caught around native calls; the load failure, the path error and
     * the repeated-init warning are logged regardless.
     */
    private boolean mDebug = false;
    private static MufSDKManager mInstance;
    /**
     * Set only after nativeInitApp returns without throwing, so a call with an empty config or a
     * failing native init leaves it false and initApp may be called again.
     */
    private boolean mIsInited = false;
    private boolean mAutoUpdate = true;
    private Timer mNativeUpdateTimer = null;

    private MufSDKManager() {
        try {
            // A load failure is only logged; later native calls then throw, and each wrapper's
            // catch absorbs that.
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static MufSDKManager getInstance() {
        if (mInstance == null) {
            mInstance = new MufSDKManager();
        }

        return mInstance;
    }

    public void setLogLevel(int levelType) {
        try {
            nativeSetLogLevel(levelType);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "setLogLevel, Throwable: " + e.toString());
            }
        }
    }

    public void initApp(Activity activity, HashMap<String, String> config, boolean autoUpdate) {
        if (mIsInited) {
            Log.w(TAG, "initApp, is initialized");
            return;
        }

        ActivityUtil.getInstance().setCurrentActivity(activity);

        // Runs before the config check, so the native side gets its path even when initApp returns
        // early for an empty config.
        initReadWritePath(activity);

        if (config == null || config.isEmpty()) {
            return;
        }

        try {
            String jsonString = JsonUtil.MapToJson(config);
            nativeInitApp(jsonString);
            mIsInited = true;
            // With autoUpdate false no timer starts, and the caller must call update itself.
            mAutoUpdate = autoUpdate;

            // At most one timer is ever created. It first fires after 1000 ms, then every 200 ms,
            // and each tick is posted to the main looper so native updates run on the main thread
            // without holding the first activity.
            if (mAutoUpdate && mNativeUpdateTimer == null) {
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // 0.2 s matches the 200 ms timer period, so the native side gets
                                // the nominal elapsed time rather than a measured one.
                                MufSDKManager.getInstance().update(0.2f);
                            }
                        });
                    }
                };

                timer.schedule(task, 1000, 200);
                mNativeUpdateTimer = timer;
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "initApp, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Defaults to auto-update, so the timer starts on the first successful init.
     */
    public void initApp(Activity activity, HashMap<String, String> config) {
        initApp(activity, config, true);
    }

    public void setUserInfomation(HashMap<String, String> userInfo) {
        try {
            if (userInfo == null || userInfo.isEmpty()) {
                return;
            }

            String jsonString = JsonUtil.MapToJson(userInfo);
            nativeSetUserInformation(jsonString);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "setUserInfomation, Throwable: " + e.toString());
            }
        }
    }

    public void onApplicationPause(boolean pause) {
        try {
            nativeOnApplicationPause(pause);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "onApplicationPause, Throwable: " + e.toString());
            }
        }
    }

    public void update(float deltaTime) {
        try {
            nativeUpdate(deltaTime);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "update, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Touches neither the native library nor the init state here; the lookup belongs to
     * AppConfigManager.
     */
    public String getRemoteConfig(String key) {
        return AppConfigManager.getRemoteConfig(key);
    }

    private static native void nativeSetLogLevel(int levelType);

    private static native void nativeSetReadWritePath(String path);

    private static native void nativeInitApp(String jsonApiKey);

    private static native void nativeSetUserInformation(String jsonUserInfo);

    private static native void nativeOnApplicationPause(boolean pause);

    private static native void nativeUpdate(float deltaTime);

    private void initReadWritePath(Activity activity) {
        String rwPath = null;

        try {
            rwPath = DeviceEnvironment.GetPersistentDataPath(activity);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "initReadWritePath, Throwable: " + e.toString());
            }
        }

        // The path lookup may throw or return nothing; then the native path is left unset and the
        // error is logged even without mDebug.
        if (rwPath == null || rwPath.isEmpty()) {
            Log.e(TAG, "initReadWritePath, rwPath is null or empty");
            return;
        }

        try {
            nativeSetReadWritePath(rwPath);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "initReadWritePath, nativeSetReadWritePath, Throwable: " + e.toString());
            }
        }
    }
}
