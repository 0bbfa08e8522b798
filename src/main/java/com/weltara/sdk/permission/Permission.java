/*
 * Runs runtime permission requests and the write-settings grant for one caller at a time, through
 * a singleton that holds the activity and callback between the request and the system's answer.
 * requestUserPermissions splits a semicolon-separated list and checks grants with PermissionUtil.
 * It then reports success, raises the rationale callback, or asks the system via
 * requestPermissionsAfterShowRationale, which also records each name in the "ImagePermission"
 * preferences. The host activity must forward onRequestPermissionsResult and onActivityResult to
 * the static methods here, which turn the system's arrays into "name|code" strings and fire the
 * stored callback. Success and failure clear the callback; the rationale path keeps it.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.weltara.sdk.Utile;

public class Permission {
    private static final String TAG = "Permission";
    /**
     * Checked in onRequestPermissionsResult, so results of requests made elsewhere in the app are
     * ignored.
     */
    private static final int kPERMISSION_REQUEST_CODE = 10001;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 99001;
    private static Permission mPermission = null;
    /**
     * Off by default, so unless the caller opts in, the rationale callback is never raised and
     * missing permissions are requested straight away.
     */
    private boolean mShouldShowRationale = false;
    private Activity mActivity = null;
    private RequestCallback mRequestCallback = null;
    private SettingsCallback mSettingsCallback = null;

    private Permission() {
    }

    public static Permission getInstance() {
        if (mPermission == null) {
            mPermission = new Permission();
        }

        return mPermission;
    }

    public interface RequestCallback {
        void onSuccess(String permissionResults);

        void onFailed(String permissionResults);

        void onShowRequestPermissionRationale(String permissionResults);
    }

    public interface SettingsCallback {
        void onWriteResult(boolean isGranted);
    }

    public void setShowRationale(boolean show) {
        mShouldShowRationale = show;
    }

    /**
     * Names are separated by ";", for example
     * "android.permission.CAMERA;android.permission.RECORD_AUDIO".
     */
    public void requestUserPermissions(Activity activity, String permissions,
                                       RequestCallback callback) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestUserPermissions, permission: " + permissions);
        }

        if (permissions == null) {
            permissions = "";
        }

        mActivity = activity;
        // Stored before any check, so every outcome, including the empty-list failure just below,
        // reaches this callback.
        mRequestCallback = callback;

        if (permissions.isEmpty()) {
            // An empty or null list fails as "|-1": no name, and -1 as the code, the value of
            // PackageManager.PERMISSION_DENIED.
            onFailed(permissions + "|-1");
            return;
        }

        String[] permissionArray = permissions.split(";");
        requestPermissions(activity, permissionArray);
    }

    /**
     * Reports through the callback saved by requestUserPermissions and never sets one, so it
     * belongs after a rationale raised by an earlier requestUserPermissions call.
     */
    public void requestPermissionsAfterShowRationale(Activity activity, String permissions) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestPermissionAfterShowRationale, permission: " + permissions);
        }

        if (permissions == null) {
            permissions = "";
        }

        if (permissions.isEmpty()) {
            onFailed(permissions + "|-1");
            return;
        }

        String[] permissionArray = permissions.split(";");

        try {
            // Remember each requested permission so a permanent denial can be detected later
            for (int i = 0; i < permissionArray.length; ++i) {
                // PermissionUtil.isPermissionImagePermanentlyDenied reads this same preferences
                // name; a write failure is logged and the request still goes out.
                SharedPreferences sp = activity.getSharedPreferences("ImagePermission", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(permissionArray[i], true);
                edit.commit();
            }
        }catch(Exception e){
            Utile.LogError(TAG, "RequestPermissionSaveError, permission: " + e.toString());
        }

        // The answer arrives later in onRequestPermissionsResult, tagged with
        // kPERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity,
                permissionArray,
                kPERMISSION_REQUEST_CODE);
    }

    /**
     * Uses its own callback field, so a pending permission callback is left alone, though
     * mActivity is shared and replaced.
     */
    public void requestWriteSettings(Activity activity, SettingsCallback callback) {
        mActivity = activity;
        mSettingsCallback = callback;

        // Already granted: the callback fires at once and no settings screen opens.
        if (Settings.System.canWrite(activity)) {
            onWriteSettingsResult(true);
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));

        try {
            activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "requestWriteSettings, Throwable: " + e.toString());
            }

            // Failing to launch the settings screen counts as not granted.
            onWriteSettingsResult(false);
        }
    }

    /**
     * Acts on the first permission that is not granted. It either raises the rationale callback for
     * that one, or requests the whole list in one pass. If every permission is already granted,
     * success is reported at once.
     */
    private void requestPermissions(Activity activity, String[] permissionArray) {
        try {
            for (int i = 0; i < permissionArray.length; ++i) {
                String permission = permissionArray[i];

                boolean isGranted = PermissionUtil.isPermissionGranted(activity, permission);

                if (isGranted == false) {
                    boolean shouldShow = PermissionUtil.shouldShowRequestPermissionRationale(activity, permission);

                    if (shouldShow && mShouldShowRationale) {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "requestPermissions, permission: " + permission
                                    + ", isGranted: " + isGranted
                                    + ", should show request permission rationale");
                        }

                        onShowRequestPermissionRationale(permission + "|-1");
                        return;
                    } else {
                        // The whole list is requested, not only the missing entry, so the result
                        // string built later covers every name passed in.
                        requestPermissionsAfterShowRationale(activity, String.join(";", permissionArray));
                        return;
                    }
                }
            }
            // Nothing to ask: answer as onRequestPermissionsResult would, "name|0;name|0".
            String granted = "|" + PackageManager.PERMISSION_GRANTED;
            // For ["A","B"], granted is "|0", the join gives "A|0;B", and the final append makes
            // "A|0;B|0".
            onSuccess(String.join(granted + ";", permissionArray) + granted);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "requestPermissions, Throwable: " + e.toString());
            }
        }
    }

    private void onSuccess(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSuccess, permissionResults:" + permissionResults);
        }

        if (mRequestCallback != null) {
            mRequestCallback.onSuccess(permissionResults);
            mRequestCallback = null;
        }

        mActivity = null;
    }

    private void onFailed(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }

        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onFailed, permissionResults:" + permissionResults);
        }

        if (mRequestCallback != null) {
            mRequestCallback.onFailed(permissionResults);
            mRequestCallback = null;
        }

        mActivity = null;
    }

    private void onShowRequestPermissionRationale(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }

        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onShowRequestPermissionRationale, permissionResults:" + permissionResults);
        }

        if (mRequestCallback != null) {
            // The callback is not cleared here, so it stays in place for the result of a follow-up
            // requestPermissionsAfterShowRationale.
            mRequestCallback.onShowRequestPermissionRationale(permissionResults);
        }
    }

    private void onWriteSettingsResult(boolean isGranted) {
        if (mSettingsCallback != null) {
            mSettingsCallback.onWriteResult(isGranted);
            mSettingsCallback = null;
        }

        mActivity = null;
    }

    private void checkWriteSettings() {
        // Re-queried after the settings screen closes, because that screen's result code is not
        // used.
        boolean isGranted = Settings.System.canWrite(mActivity);
        onWriteSettingsResult(isGranted);
    }

    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults) {
        if (requestCode != kPERMISSION_REQUEST_CODE) {
            return;
        }

        if (mPermission == null) {
            return;
        }

        StringBuilder permissionResults = new StringBuilder();

        // Builds "name|code" pairs joined by ";", for example "A|0;B|-1" when B was denied.
        for (int i = 0; i < permissions.length; ++i) {
            if (i > 0) {
                permissionResults.append(";");
            }

            permissionResults.append(permissions[i]).append("|").append(grantResults[i]);
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onRequestPermissionsResult, requestCode:" + requestCode
                    + ", permissionResults: " + permissionResults.toString());
        }

        boolean allGranted = true;

        try {
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }

                allGranted = false;

                String permission = permissions[i];

                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "onRequestPermissionsResult, permission: "
                            + permission + ", result: " + grantResults[i] + ", was not be granted");
                }

                // Only the first denied entry is reported, for example "B|-1"; allGranted being
                // false then skips the success branch below.
                mPermission.onFailed(permission + "|" + grantResults[i]);
                break;
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onRequestPermissionsResult, Throwable: " + e.toString());
            }
        }

        // The system returns empty arrays for an interrupted request: that is a failure, with "".
        if (grantResults.length == 0) {
            mPermission.onFailed(permissionResults.toString());
        } else if (allGranted) {
            String results = permissionResults.toString();

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onRequestPermissionsResult, all granted, permissionResults: " + results);
            }

            mPermission.onSuccess(results);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so this can be called for every activity result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (mPermission != null) {
                mPermission.checkWriteSettings();
            }
        }
    }
}
