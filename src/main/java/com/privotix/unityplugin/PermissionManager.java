/*
 * Static entry points, called from Unity, that forward permission work to the Permission and
 * PermissionUtil helpers and report results back to Unity. Request outcomes arrive as callbacks
 * and go through the private On* methods. They leave as UnitySendMessage calls to the GameObject
 * "PermissionManagerPlugin", using the method RequestSuccess, RequestFailed or ShowRationale with
 * a string argument. The write-settings request reports through the same success and failure
 * messages, encoding its result in that string. Checks such as IsPermissionGranted return directly
 * without messaging Unity.
 */
package com.privotix.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.weltara.sdk.Utile;
import com.weltara.sdk.permission.Permission;
import com.weltara.sdk.permission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    private static final String TAG = "PermissionManager";
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    /**
     * UnitySendMessage finds the receiving GameObject and method by these names, so they must
     * match the objects in the Unity scene.
     */
    private static final String  PERMISSION_GAMEOBJECT_NAME                = "PermissionManagerPlugin";
    private static final String  PERMISSION_REQUEST_SUCCESS                = "RequestSuccess";
    private static final String  PERMISSION_REQUEST_FAILED                 = "RequestFailed";
    private static final String  PERMISSION_REQUEST_SHOW_RATIONALE         = "ShowRationale";

    public static void SetShowRationale(boolean isShow){
        Permission.getInstance().setShowRationale(isShow);
    }
    /**
     * The permissions string is passed unchanged to Permission, which defines its format. Each
     * callback result is relayed to Unity as a message.
     */
    public static void RequestUserPermissions(@NonNull Activity activity, String permissions)
    {
        Permission.getInstance().requestUserPermissions(activity, permissions, new Permission.RequestCallback() {
            @Override
            public void onSuccess(String permissions) {
                PermissionManager.OnRequestSuccess(permissions);
            }

            @Override
            public void onFailed(String permissions) {
                PermissionManager.OnRequestFailed(permissions);
            }

            @Override
            public void onShowRequestPermissionRationale(String permissions) {
                PermissionManager.OnRequestShowPermissionRationale(permissions);
            }
        });
    }
    public static void RequestPermissionsAfterShowRationale(@NonNull Activity activity, String permissions){
        Permission.getInstance().requestPermissionsAfterShowRationale(activity, permissions);
    }


    public static boolean IsPermissionGranted(@NonNull Activity activity, String permission)
    {
        return PermissionUtil.isPermissionGranted(activity, permission);
    }

    public static boolean ShouldShowRationale(@NonNull Activity activity, String permission)
    {
        return PermissionUtil.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean IsEnableLaunchNotificationSetting(@NonNull Activity activity) {
        // Always true, whatever activity is passed.
        return true;
    }

    public static void LaunchNotificationSetting(@NonNull Activity activity) {
        PermissionUtil.LaunchNotificationSetting(activity);
    }
    public static void LaunchApplicationSetting(@NonNull Activity activity) {
        PermissionUtil.LaunchApplicationSetting(activity);
    }
    public static boolean IsPermissionImagePermanentlyDenied(@NonNull Activity activity)
    {
        return PermissionUtil.isPermissionImagePermanentlyDenied(activity);
    }

    public static void RequestWriteSettingPermission(@NonNull Activity activity){
        Permission.getInstance().requestWriteSettings(activity, new Permission.SettingsCallback() {
            @Override
            public void onWriteResult(boolean isGranted) {
                PermissionManager.OnRequestWriteSettingsResult(isGranted);
            }
        });
    }


    private static void OnRequestSuccess(String permissionResults){
        // A null result is sent as "" so Unity always receives a string argument.
        permissionResults = permissionResults == null ? "" : permissionResults;
        if (Utile.isDebug()){ Utile.LogDebug(TAG, "OnRequestSuccess, permissionResults:" + permissionResults); }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
    }
    private static void OnRequestFailed(String permissionResults){
        permissionResults = permissionResults == null ? "" : permissionResults;
        if (Utile.isDebug()){ Utile.LogWarn(TAG, "OnRequestFailed, permissionResults:" + permissionResults); }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
    }
    private static void OnRequestShowPermissionRationale(String permissionResults){
        permissionResults = permissionResults == null ? "" : permissionResults;
        if (Utile.isDebug()){ Utile.LogWarn(TAG, "OnRequestShowPermissionRationale, permissionResults:" + permissionResults); }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
    }
    private static void OnRequestWriteSettingsResult(boolean isGranted){
        // The String on the left makes '|' append as a character rather than add numerically. A
        // grant gives "android.permission.WRITE_SETTINGS|0" (PERMISSION_GRANTED) and a denial
        // gives "android.permission.WRITE_SETTINGS|-1" (PERMISSION_DENIED).
        String permissionResults = Manifest.permission.WRITE_SETTINGS + '|' + (isGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);

        if (Utile.isDebug()){ Utile.LogWarn(TAG, "OnRequestWriteSettingsResult, permissionResults:" + permissionResults); }

        // Reuses the general success and failure messages, so Unity handles this result like any
        // other permission.
        if (isGranted) {
            OnRequestSuccess(permissionResults);
        } else {
            OnRequestFailed(permissionResults);
        }
    }

}
