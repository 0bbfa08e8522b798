/*
 * Tests the paths, storage checks and window brightness that DeviceEnvironment derives from the
 * activity given to ActivityInstanceManager.SetupEnvironment. The paths come from that activity's
 * external files folder, and without an activity the path getter throws IllegalStateException.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pathsStorageAndBrightnessOfTheCurrentActivity() {
        ActivityInstanceManager.SetupEnvironment(activity);
        String path = activity.getExternalFilesDir(null).getAbsolutePath();
        // The persistent path is the external files folder itself, and the assets path adds a
        // fixed subfolder ending in a slash.
        assertEquals(path, DeviceEnvironment.GetPersistentDataPath());
        assertEquals(path + "/dragon2019/assets/", DeviceEnvironment.GetPersistentAssetsDataPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(DeviceEnvironment.checkSDCardStatus());
        assertTrue(DeviceEnvironment.IsPathWriteable(path));

        // -1 is answered before any brightness is set; SetWindowBrightness applies its value on
        // the main thread, so it is read back only after the looper is idled.
        assertEquals(-1f, DeviceEnvironment.GetWindowrightness(), 0f);
        DeviceEnvironment.SetWindowBrightness(0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, DeviceEnvironment.GetWindowrightness(), 0f);
    }

    @Test
    public void badPathsAndNoActivity() {
        // A read-only mount counts as no SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(DeviceEnvironment.checkSDCardStatus());
        // Null, empty and non-existent paths all answer false.
        assertFalse(DeviceEnvironment.IsPathWriteable(null));
        assertFalse(DeviceEnvironment.IsPathWriteable(""));
        assertFalse(DeviceEnvironment.IsPathWriteable(new File(activity.getFilesDir(), "none").getPath()));
        // Clearing the activity makes the path getter throw IllegalStateException.
        ActivityInstanceManager.SetupEnvironment(null);
        try {
            DeviceEnvironment.GetPersistentDataPath();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
