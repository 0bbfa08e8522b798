package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.weltara.sdk.permission.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /** What the host activity does with the system's answer: it forwards it. */
    private static void answer(String permission, int result) {
        Permission.onRequestPermissionsResult(10001, new String[]{permission}, new int[]{result});
    }

    @Test
    public void requestsAreAskedAndAnsweredToTheGame() {
        try (GameMessages game = new GameMessages()) {
            PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + AUDIO);
            assertEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
            answer(CAMERA, 0);
            assertTrue(game.text().contains("UnitySendMessage PermissionManagerPlugin.RequestSuccess(" + CAMERA + "|0)"));

            PermissionManager.RequestUserPermissions(activity, AUDIO);
            answer(AUDIO, -1);
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestFailed(" + AUDIO + "|-1)"));

            // all granted already: answered at once
            shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
            assertTrue(PermissionManager.IsPermissionGranted(activity, CAMERA));
            PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + AUDIO);
            assertTrue(game.text().contains("RequestSuccess(" + CAMERA + "|0;" + AUDIO + "|0)"));

            PermissionManager.RequestUserPermissions(activity, "");
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestFailed(|-1)"));
        }
    }

    @Test
    public void rationaleThenRequestAndPermanentDenial() {
        String image = Manifest.permission.READ_MEDIA_IMAGES;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(image, true);
        PermissionManager.SetShowRationale(true);
        try (GameMessages game = new GameMessages()) {
            PermissionManager.RequestUserPermissions(activity, image);
            assertTrue(game.text().contains("PermissionManagerPlugin.ShowRationale(" + image + "|-1)"));
            assertTrue(PermissionManager.ShouldShowRationale(activity, image));
            assertFalse(PermissionManager.IsPermissionImagePermanentlyDenied(activity));

            PermissionManager.RequestPermissionsAfterShowRationale(activity, image);
            assertEquals(image, shadow.getLastRequestedPermission().requestedPermissions[0]);
            answer(image, -1);
            assertTrue(game.text().contains("RequestFailed(" + image + "|-1)"));
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(image, false);
            assertTrue(PermissionManager.IsPermissionImagePermanentlyDenied(activity));
        } finally {
            PermissionManager.SetShowRationale(false);
        }
    }

    private void allowWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void writeSettingsAndSettingsScreens() {
        try (GameMessages game = new GameMessages()) {
            PermissionManager.RequestWriteSettingPermission(activity);
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestSuccess(android.permission.WRITE_SETTINGS|0)"));

            allowWriteSettings(AppOpsManager.MODE_ERRORED);
            PermissionManager.RequestWriteSettingPermission(activity);
            ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            Permission.onActivityResult(screen.requestCode, 0, null);
            assertTrue(game.text().contains("RequestFailed(android.permission.WRITE_SETTINGS|-1)"));
        } finally {
            allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        }
        PermissionManager.LaunchApplicationSetting(activity);
        Intent app = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.getAction());
        assertEquals("package:" + activity.getPackageName(), app.getDataString());
        PermissionManager.LaunchNotificationSetting(activity);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadow.getNextStartedActivity().getAction());
        assertTrue(PermissionManager.IsPermissionGranted(activity, "android.permission.Notification"));
    }
}
