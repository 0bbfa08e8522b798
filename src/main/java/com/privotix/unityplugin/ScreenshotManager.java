/*
 * Static entry points that forward to the ScreenshotListener singleton and relay its two callbacks
 * to a Unity game object as OnMediaContentChanged and OnScreenshot messages through
 * UnityHelper.SafeUnitySendMessage. SetCallback should run before StartListen, because messages
 * are dropped while no game object name is set.
 */
package com.privotix.unityplugin;

import android.util.Log;

import com.weltara.sdk.Utile;
import com.weltara.sdk.tools.JsonUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public final class ScreenshotManager {

    /**
     * Target object for Unity messages; empty until SetCallback receives a non-null name.
     */
    private static String mGameObjectName = "";
    private static final String TAG = "ScreenshotManager";

    public static void SetCallback(String gameObjectName, String savePathJson) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }
        try {
            // Null or malformed JSON throws here and is only logged, with the name above already
            // stored; a non-String savePath fails the cast the same way.
            final Map<String, Object> savePathMap = JsonUtil.jsonToHashMap(new JSONObject(savePathJson));
            if (savePathMap.containsKey("savePath")) {
                final String savePath = (String) savePathMap.get("savePath");
                ScreenshotListener.getInstance().setCopyFilePath(savePath);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "SetCallback exception: " + tr.toString());
        }
    }

    public static void AddKeyword(String keyword) {
        ScreenshotListener.getInstance().addKeyword(keyword);
    }

    public static void RemoveKeyword(String keyword) {
        ScreenshotListener.getInstance().removeKeyword(keyword);
    }

    public static void StartListen(String configJson) {
        // UnityPlayer.currentActivity is the context; when it is null, startListen returns without
        // registering anything.
        ScreenshotListener.getInstance().startListen(UnityPlayer.currentActivity, new ScreenshotListener.MediaContentChangedCallback() {
            @Override
            public void onNotify(String path) {
                // Both callbacks drop the message when there is no activity, Utile reports the app
                // as not in the foreground, or no game object name is set.
                if (UnityPlayer.currentActivity == null ||
                        !Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName()) ||
                        mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }
                UnityHelper.SafeUnitySendMessage(mGameObjectName, "OnMediaContentChanged", path);
            }
        }, new ScreenshotListener.ScreenshotCallback() {
            @Override
            public void onNotify(String path) {
                if (UnityPlayer.currentActivity == null ||
                        !Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName()) ||
                        mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }
                UnityHelper.SafeUnitySendMessage(mGameObjectName, "OnScreenshot", path);
            }
        });
    }

    public static void StopListen() {
        ScreenshotListener.getInstance().stopListen();
    }

    public static String GetFilePath() {
        return ScreenshotListener.getInstance().getFilePath();
    }

    /**
     * Runs on the calling thread and has effect only in the cases described at
     * ScreenshotListener.redo.
     */
    public static void Redo() {
        ScreenshotListener.getInstance().redo();
    }

    public static void SetDebug(boolean debug) {

    }
}
