/*
 * Drives PermissionManager's static calls from a MobaGameUnityActivity and checks what the game is
 * told, read from GameLog's captured UnitySendMessage lines. Replies reach the game as
 * "permission|code" pairs joined by ";", where 0 means granted and -1 means denied, split into
 * RequestSuccess and RequestFailed. The answer helper stands in for the system dialog. It only
 * works after a call that really asked, because it reuses the request code of the last shadowed
 * request. The tests also cover the rationale path, permanent denial, WRITE_SETTINGS through app
 * ops, and the settings screens.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.GameLog;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Kept so that gameEnds can destroy the same activity that setup built.
     */
    private ActivityController<MobaGameUnityActivity> unity;
    private MobaGameUnityActivity activity;
    private ShadowActivity shadow;

    /** The game asks from the Unity activity (on resources already extracted), which hands the answers on. */
    @Before
    public void inTheUnityActivity() throws Exception {
        // mkdirs returns false for a folder that already exists, so this assertion fails setup if
        // the folder or the marker file is left over.
        File assets = MobaGameMainActivityWithExtractorTest.assets();
        assertTrue(assets.mkdirs() && new File(assets, "_extractor_2019_").createNewFile());
        // setup() takes the activity through create, start and resume before any test calls the
        // plugin.
        unity = Robolectric.buildActivity(MobaGameUnityActivity.class, new Intent().putExtra("__ACTIVITY_TAG_", 400)).setup();
        activity = unity.get();
        // The shadow records permission requests and started activities, which the tests and
        // answer read back.
        shadow = shadowOf(activity);
    }

    @After
    public void gameEnds() {
        // Runs after every test, passing or failing, so that no test leaves the activity alive.
        unity.destroy();
    }

    /** What Android does with the user's answer to the last request: hands it back to the activity. */
    private void answer(String permissions, int... results) throws Exception {
        // dispatchRequestPermissionsResult is not public, so it is reached by reflection; it takes
        // the request code and an Intent holding the name and result extras.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        // Names are split on ";" like the plugin's own input, and results must follow in the same
        // order; answer(CAMERA + ";" + AUDIO, 0, 0) grants both.
        dispatch.invoke(activity, shadow.getLastRequestedPermission().requestCode, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions.split(";"))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void requestsAreAskedAndAnsweredToTheGame() throws Exception {
        // Closing the log puts System.out back even when an assertion fails.
        try (GameLog game = new GameLog()) {
            PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + AUDIO);
            // One system request carries both permissions, in the order the string gave them.
            assertArrayEquals(new String[]{CAMERA, AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
            answer(CAMERA + ";" + AUDIO, 0, 0);
            // take() idles the main looper first, so a reply posted there is included, and clears
            // the buffer so the later checks see only newer messages.
            assertTrue(game.take().contains("UnitySendMessage PermissionManagerPlugin.RequestSuccess(" + CAMERA + "|0;" + AUDIO + "|0)"));

            PermissionManager.RequestUserPermissions(activity, AUDIO);
            // A single -1 is a denial, so the game receives RequestFailed instead of
            // RequestSuccess.
            answer(AUDIO, -1);
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestFailed(" + AUDIO + "|-1)"));

            // all granted already: answered at once
            shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
            // The grant is made on the shadow application, so the check passes without any dialog.
            assertTrue(PermissionManager.IsPermissionGranted(activity, CAMERA));
            PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + AUDIO);
            assertTrue(game.text().contains("RequestSuccess(" + CAMERA + "|0;" + AUDIO + "|0)"));

            // An empty request is still answered, as a failure with an empty name and -1.
            PermissionManager.RequestUserPermissions(activity, "");
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestFailed(|-1)"));
        }
    }

    @Test
    public void rationaleThenRequestAndPermanentDenial() throws Exception {
        String image = Manifest.permission.READ_MEDIA_IMAGES;
        // The shadow package manager now reports that a rationale should be shown for this
        // permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(image, true);
        // The switch is static and outlives the test, which is why the finally block turns it off
        // again.
        PermissionManager.SetShowRationale(true);
        try (GameLog game = new GameLog()) {
            PermissionManager.RequestUserPermissions(activity, image);
            // With both the switch and the rationale flag set, the game gets
            // ShowRationale(image|-1) instead of a system request.
            assertTrue(game.text().contains("PermissionManagerPlugin.ShowRationale(" + image + "|-1)"));
            assertTrue(PermissionManager.ShouldShowRationale(activity, image));
            // A permission whose rationale is still shown does not count as permanently denied.
            assertFalse(PermissionManager.IsPermissionImagePermanentlyDenied(activity));

            // Called once the game has shown its rationale; it asks the system directly, so the
            // next answer applies to this request.
            PermissionManager.RequestPermissionsAfterShowRationale(activity, image);
            assertEquals(image, shadow.getLastRequestedPermission().requestedPermissions[0]);
            answer(image, -1);
            assertTrue(game.text().contains("RequestFailed(" + image + "|-1)"));
            // A denial followed by no rationale is the state that the next check reports as
            // permanent denial.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(image, false);
            assertTrue(PermissionManager.IsPermissionImagePermanentlyDenied(activity));
        } finally {
            PermissionManager.SetShowRationale(false);
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and package on the shadow
     * AppOpsManager.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void writeSettingsAndSettingsScreens() {
        try (GameLog game = new GameLog()) {
            // With the app-op untouched, the request is answered as granted at once and no screen
            // is opened.
            PermissionManager.RequestWriteSettingPermission(activity);
            assertTrue(game.text().contains("PermissionManagerPlugin.RequestSuccess(android.permission.WRITE_SETTINGS|0)"));

            // MODE_ERRORED makes the write check fail, so the plugin opens the system screen for a
            // result.
            allowWriteSettings(AppOpsManager.MODE_ERRORED);
            PermissionManager.RequestWriteSettingPermission(activity);
            ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            // The user comes back with result code 0 and no data; the app-op is still errored, so
            // the game is told the permission failed.
            activity.onActivityResult(screen.requestCode, 0, null);
            assertTrue(game.text().contains("RequestFailed(android.permission.WRITE_SETTINGS|-1)"));
        } finally {
            // Restored in finally so that the errored mode cannot reach the settings calls below
            // or a later test.
            allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        }
        PermissionManager.LaunchApplicationSetting(activity);
        Intent app = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.getAction());
        // The details screen is aimed at this app through a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), app.getDataString());
        PermissionManager.LaunchNotificationSetting(activity);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadow.getNextStartedActivity().getAction());
        // In this setup, the check returns true for this permission name.
        assertTrue(PermissionManager.IsPermissionGranted(activity, "android.permission.Notification"));
    }
}
