/*
 * Static permission helpers behind Permission. They cover a grant check that also answers for a
 * notification pseudo-permission, a rationale query, and the image permission for the running
 * Android version. They also give a permanent-denial test built on the flag Permission stores, the
 * app's target SDK, and intents that open the app's system settings pages. The grant and rationale
 * checks catch their own Throwables and fall back to a fixed answer instead of throwing.
 */
package com.weltara.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.weltara.sdk.Utile;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    public static boolean isPermissionGranted(Context context, String permission) {
        // Pseudo permission name used to query whether notifications are enabled
        if("android.permission.Notification".equals(permission)) {
            // Notification state is a setting rather than a runtime grant, so it is read from
            // NotificationManagerCompat, and the result is logged at error level regardless of
            // debug mode.
            boolean isPermissionGranted = (NotificationManagerCompat.from(context).areNotificationsEnabled());
            Utile.LogError(TAG, "IsPermissionGranted permission = " + permission + " isGranted = "+isPermissionGranted);
            return isPermissionGranted;
        }

        // Starts true, so if the check throws, the permission is reported as granted.
        boolean isGranted = true;

        try {
            int targetSdkVersion = getTargetSdkVersion(context);

            // Below a target of M (API 23), PermissionChecker is used, which also consults app
            // ops; a target of 0 from a failed getTargetSdkVersion lands here too.
            if (targetSdkVersion < Build.VERSION_CODES.M) {
                isGranted = (PermissionChecker.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED);
            } else {
                isGranted = (ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED);
            }

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "IsPermissionGranted, permission: " + permission
                        + ", isGranted: " + isGranted
                        + ", SDK_INT: " + Build.VERSION.SDK_INT
                        + ", targetSdkVersion: " + targetSdkVersion);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "IsPermissionGranted, Throwable: " + e.toString());
            }
        }

        return isGranted;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // False on failure, so a throwing query leads Permission to request the permission rather
        // than raise the rationale callback.
        boolean shouldShow = false;

        try {
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

            Utile.LogError(TAG, "shouldShowRequestPermissionRationale:" + permission + "," + shouldShow);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ShouldShowRequestPermissionRationale, Throwable: " + e.toString());
            }
        }

        return shouldShow;
    }

    public static String GetImagePermission(){
        String permission;

        // TIRAMISU is API 33, where image access uses READ_MEDIA_IMAGES; older versions use
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        return permission;
    }

    public static boolean isPermissionImagePermanentlyDenied(Activity activity) {
        String permission = GetImagePermission();

        SharedPreferences sp = activity.getSharedPreferences("ImagePermission", Context.MODE_PRIVATE);
        // True only once Permission.requestPermissionsAfterShowRationale has stored this name, so
        // a permission never requested is never reported as permanently denied.
        boolean requested = sp.getBoolean(permission, false);

        // After a request, the system stops offering a rationale once the user has denied for
        // good. For example, not granted, requested true and no rationale yield true, while a
        // denial that still offers a rationale yields false.
        boolean permanentlyDenied = ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && requested == true
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        if (Utile.isDebug()) {
            Utile.LogError(TAG, "isPermissionImagePermanentlyDenied: " + permanentlyDenied);
        }

        return permanentlyDenied;
    }

    public static int getTargetSdkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetTargetSdkVersion, Throwable: " + e.toString());
            }

            // Zero sends isPermissionGranted to the PermissionChecker branch.
            return 0;
        }
    }

    public static void LaunchApplicationSetting(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        // No catch here, so a missing settings activity throws to the caller;
        // LaunchNotificationSetting uses this as its fallback.
        context.startActivity(intent);
    }

    public static void LaunchNotificationSetting(Context context){
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // Both the platform extra keys and the "app_package"/"app_uid" keys are set, so the
            // intent carries the package under either naming.
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", context.getApplicationInfo().uid);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open the notification page falls back to the app details page.
            LaunchApplicationSetting(context);
        }
    }
}
