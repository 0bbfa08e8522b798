/*
 * Tests DeviceUtilsManager lookups by name, DeviceEnvironment's alert and SensorManagerHelper's
 * shake-to-show-log dialog. Each needs ActivityUtil's current activity to be set first. The shake
 * test drives a registered test accelerometer with alternating events until the log dialog opens,
 * then deletes the log through its confirm dialog.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void deviceValuesAreReadByName() {
        ActivityUtil.getInstance().setCurrentActivity(activity);
        String path = DeviceUtilsManager.GetValue("GetPersistentDataPath");
        // The path is kept for the process once found, so an earlier test's sandbox may own it.
        String own = activity.getExternalFilesDir("").getAbsolutePath();
        // Only the part from "/external-files" on is compared, because the sandbox prefix before
        // it may belong to another test.
        assertEquals(own.substring(own.indexOf("/external-files")), path.substring(path.indexOf("/external-files")));
        assertTrue(new File(DeviceUtilsManager.GetValue("GetPersistentAssetsDataPath")).isDirectory());
        // An unknown value name yields an empty string, not null.
        assertEquals("", DeviceUtilsManager.GetValue("NoSuchValue"));
    }

    @Test
    public void alertIsShownOnTheCurrentActivity() {
        ActivityUtil.getInstance().setCurrentActivity(activity);
        DeviceEnvironment.ShowAlertDialog("Update", "A new version is ready");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is ready", Shadows.shadowOf(alert).getMessage().toString());
    }

    @Test
    public void shakeOpensTheLogAndDeleteEmptiesIt() throws Exception {
        File log = new File(activity.getFilesDir(), "game.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("first line\nsecond line\n");
        }
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // Registers an accelerometer with the shadow sensor manager so the helper has a sensor to
        // listen to once installed.
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        SensorManagerHelper.getInstance().InstallEasyShowLog(log.getPath());

        // Sends at most six readings, alternating x between +30 and -30, and stops once any dialog
        // has appeared. The 60 ms sleeps put real time between readings.
        for (int i = 0; i < 6 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(60);
            float x = i % 2 == 0 ? 30f : -30f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0f, 0f}).build());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.txtContent);
        // The dialog shows the file's lines followed by an extra blank line.
        assertTrue(content.getText().toString().startsWith("first line\nsecond line\n\n"));

        // Delete asks for confirmation; the looper is idled so the work posted by the confirm
        // runs, leaving the file empty but still present.
        dialog.findViewById(R.id.deletefile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Files.size(log.toPath()));
    }
}
