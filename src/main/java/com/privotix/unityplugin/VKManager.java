/*
 * Static bridge that lets Unity scripts drive one shared ShareVK instance. Init creates and
 * configures it, SetCallback records the Unity GameObject that receives login results, and the
 * other calls forward to the instance. Each entry point catches any Throwable and logs it only
 * when Utile.isDebug() is true, so failures never reach the caller. Calls made before Init do
 * nothing, or return "" or false. Login reports its outcome through UnitySendMessage to the
 * recorded object, so SetCallback has to run first for results to arrive.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

import com.weltara.sdk.Utile;
import com.weltara.sdk.vk.ShareVK;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class VKManager {
    private static final String TAG = "VKManager";

    /**
     * Target GameObject for login messages; while null or empty, login results are dropped.
     */
    private static String mGameObjectName;

    /**
     * Null until the first Init succeeds and never cleared, so the first activity and credentials
     * stay in use for the life of the process.
     */
    private static ShareVK staticVK;

    /**
     * 初始化接口
     *
     * @param activity 当前activity对象的引用
     */
    public static void Init(Activity activity, String appId, String apiVersion, String secret) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug("VK Init");
            }

            // A repeated Init is ignored, so later appId, apiVersion or secret values have no
            // effect.
            if (staticVK == null) {
                staticVK = new ShareVK(activity);
                staticVK.configDeveloperInfo(appId, apiVersion, secret);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogWarn("VK Init Twice");
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK Init, error: " + e.toString());
            }
        }
    }

    public static void SetCallback(String gameObjectName) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug("VK SetCallback: " + gameObjectName);
            }

            mGameObjectName = gameObjectName;
            // The name is also passed to ShareVK's static setter, and this works whether or not
            // Init has run.
            ShareVK.setGameObject(mGameObjectName);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK SetCallback, error: " + e.toString());
            }
        }
    }

    public static String GetValue(String key) {
        try {
            if (staticVK != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug("VK GetValue, key: " + key);
                }

                return staticVK.getValue(key);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK GetValue, error: " + e.toString());
            }
        }

        // Returned both when Init has not run and when getValue threw, so callers cannot tell
        // these cases from a stored empty value.
        return "";
    }

    /**
     * Hands an activity result to ShareVK and returns its answer, or false when not initialized or
     * on error.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (staticVK != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug("VK onActivityResult");
                }

                return staticVK.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK onActivityResult, error: " + e.toString());
            }
        }

        return false;
    }

    public static void Login() {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug("VK Login");
            }

            if (staticVK != null) {
                // The callbacks read mGameObjectName when the result arrives, not when Login is
                // called, so a SetCallback in between changes the receiver.
                staticVK.login(new ShareVK.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            // Success carries an empty message; the Unity side must have a method
                            // with exactly this name.
                            UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginSuccess", "");
                        }
                    }

                    @Override
                    public void onLoginFailed(String errMsg) {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            // The error text from ShareVK is passed through unchanged as the
                            // message argument.
                            UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginFailed", errMsg);
                        }
                    }
                });
            } else {
                if (Utile.isDebug()) {
                    Utile.LogWarn("Need Init VK First");
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK Login, error: " + e.toString());
            }
        }
    }

    public static void Logout() {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug("VK Logout");
            }

            if (staticVK != null) {
                staticVK.logout();
            } else {
                if (Utile.isDebug()) {
                    Utile.LogWarn("Need Init VK First");
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK Logout, error: " + e.toString());
            }
        }
    }

    public static void Share(HashMap<String, String> extraParams) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug("VK Share");
            }

            if (staticVK != null) {
                // The map goes to ShareVK as given, and no share result is reported back through
                // this class.
                staticVK.Share(extraParams);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogWarn("Need Init VK First");
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("VK Share, error: " + e.toString());
            }
        }
    }
}
