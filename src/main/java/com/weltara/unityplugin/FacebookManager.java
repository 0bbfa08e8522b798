/*
 * Static bridge that lets Unity script code drive one shared ShareFacebook instance: initialize it
 * once with an app ID and permission string, register the Unity game object that receives login
 * results, then log in, log out, set a picture, share or read values. All entry points share the
 * static staticFacebook and mGameObjectName fields, so InitFacebook must run first; until then the
 * other calls only log (in debug) and do nothing, and GetFaceBookValue returns "". Apart from the
 * sdkInitialize call in InitFacebook, each method catches any Throwable and only logs it when
 * Utile.isDebug() is true, so errors do not reach the Unity caller. onActivityResult hands
 * activity results to the instance when it exists.
 */
package com.weltara.unityplugin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.weltara.sdk.Utile;
import com.weltara.sdk.facebook.ShareFacebook;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FacebookManager {

    private final static String TAG = "FaceBookManager";
    /**
     * Created once by InitFacebook and never cleared; null means not yet initialized, which every
     * entry point except SetFacebookCallback checks before use.
     */
    private static ShareFacebook staticFacebook;
    /**
     * Target object for UnitySendMessage in the login callbacks; while it is null or empty, login
     * results are not sent to Unity.
     */
    private static String mGameObjectName;

    public static void InitFacebook(Activity activity, String appID, String permission) {
        // This call sits outside the try block, so an exception from it reaches the caller, and it
        // runs again on every InitFacebook call, including repeated ones.
        FacebookSdk.sdkInitialize(activity);
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "InitFacebook, appID: " + appID + ", permission: " + permission);
            }
            // On a second call the first instance and its configuration are kept; the new appID
            // and permission are only logged and otherwise ignored.
            if (staticFacebook == null) {
                staticFacebook = new ShareFacebook(activity);
                staticFacebook.configDeveloperInfo(appID, permission);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "InitFacebook, error: Twice");
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "InitFacebook, error: " + t.toString());
            }
        }
    }

    public static void SetFacebookCallback(String gameObjectName) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "SetFacebookCallback, gameObjectName: " + gameObjectName);
            }
            // The name is stored before the instance is touched, so it is kept even when
            // staticFacebook is still null and the next line throws a NullPointerException that
            // the catch below absorbs.
            mGameObjectName = gameObjectName;
            staticFacebook.setGameObjectName(gameObjectName);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetFacebookCallback, error: " + t.toString());
            }
        }
    }

    public static String GetFaceBookValue(String key) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "GetFaceBookValue, key: " + key);
            }
            if (staticFacebook == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetFaceBookValue, error: staticFacebook is null");
                }
                // An empty string stands for "not initialized"; the same value is returned after
                // any exception.
                return "";
            }
            return staticFacebook.getValue(key);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetFaceBookValue, error: " + t.toString());
            }
        }
        return "";
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
            }
            if (staticFacebook != null) {
                staticFacebook.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onActivityResult, error: " + t.toString());
            }
        }
    }

    public static void FacebookLogin() {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "FacebookLogin");
            }
            if (staticFacebook != null) {
                // The callbacks read mGameObjectName when they fire, not when login starts, so a
                // SetFacebookCallback made in between changes which object receives the result.
                staticFacebook.login(new ShareFacebook.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            // Success sends an empty message; failure passes the error text as the
                            // message to "__FB_LoginFailed".
                            UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_LoginSuccess", "");
                        }

                    }

                    @Override
                    public void onLoginFailed(String errorMsg) {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_LoginFailed", errorMsg);
                        }
                    }
                });
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "FacebookLogin, error: staticFacebook is null");
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "FacebookLogin, error: " + t.toString());
            }

            // An exception thrown while starting login is passed, as its toString text, to the
            // instance's sendLoginFailed, so the failure goes through the instance rather than
            // ending at the log.
            if (staticFacebook != null) {
                staticFacebook.sendLoginFailed(t.toString());
            }
        }
    }


    public static void FacebookLogout() {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "FacebookLogout");
            }
            if (staticFacebook != null) {
                staticFacebook.logout();
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "FacebookLogout, error: " + t.toString());
            }
        }
    }

    public static void SetFacebookPicture(String imagePath) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "SetFacebookPicture");
            }
            if (staticFacebook == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
                }
                return;
            }

            // A null or empty path returns silently, without the debug log the uninitialized case
            // gets.
            if (imagePath == null || imagePath.isEmpty()) {
                return;
            }

            staticFacebook.setPicture(imagePath);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetFacebookPicture, error: " + t.toString());
            }
        }
    }

    public static void Share(HashMap<String, String> shareParams) {
        try {
            if (Utile.isDebug()) {
                // With debugging on, a null map makes this log line throw, and the catch below
                // absorbs it; with debugging off, the map goes to share unchanged.
                Utile.LogDebug(TAG, "Share, shareParams: " + shareParams.toString());
            }
            if (staticFacebook != null) {
                staticFacebook.share(shareParams);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Share, error: staticFacebook is null");
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Share, error: " + t.toString());
            }
        }
    }
}
