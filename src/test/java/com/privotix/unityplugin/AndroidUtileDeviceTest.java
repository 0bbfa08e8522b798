/*
 * Calls AndroidUtile's static device queries on a Robolectric device with a 360x640 dp screen at
 * xxhdpi (density 3) and checks their values and unit conversions. Memory, storage and screen
 * figures come from values planted in Robolectric shadows. Host-dependent figures such as CPU
 * frequency are only bounded or called to show that they do not throw.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.weltara.sdk.Utile;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** B1-B6: the device values the game asks for, on Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AndroidUtileDeviceTest {
    /**
     * A fresh, fully set-up activity serves as the context for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void debugSwitchAndSplashFlag() {
        // SetDebug drives the flag that Utile.isDebug reads.
        AndroidUtile.SetDebug(true);
        assertTrue(Utile.isDebug());
        AndroidUtile.SetDebug(false);
        assertFalse(Utile.isDebug());
        AndroidUtile.SetShowLogoSplash(true);
        assertTrue(AndroidUtile.GetShowLogoSplash());
        // no logcat on this host: an empty log, not a failure
        assertEquals("", AndroidUtile.GetLogcat(false, "MobaGame"));
    }

    @Test
    public void memoryInMebibytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2147483648 bytes (2 GiB) and 6L << 30 is 6 GiB. These are reported below as
        // 2048 and 6144, and GetTelPhoneDevice returns the raw available bytes.
        info.availMem = 2L << 30;
        info.totalMem = 6L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(2L << 30, AndroidUtile.GetTelPhoneDevice(activity));
        assertEquals(2048, AndroidUtile.GetFreeMemory(activity));
        assertEquals(6144, AndroidUtile.GetTotalMemory(activity));
        // The dump starts with the available bytes followed by the total, separated by |.
        assertTrue(AndroidUtile.DumpDeviceMemoryInfo(activity).startsWith("availMem:" + (2L << 30) + "|totalMem:"));
        assertFalse(AndroidUtile.DumpRuntimeMemoryInfo(activity).isEmpty());
        assertFalse(AndroidUtile.DumpProcessMemoryInfo(activity).isEmpty());
        // this device keeps no per-process memory figures: the fallback
        assertEquals(-1f, AndroidUtile.GetMemory(activity), 0f);
    }

    @Test
    public void cpuAndTemperatures() {
        // Only bounds are checked because these figures come from the host.
        assertTrue(AndroidUtile.getMaxCpuFreq() > 0);
        assertTrue(AndroidUtile.GetMaxCpusFreq() >= 1000000);
        assertTrue(AndroidUtile.getNumberOfCPUCores() >= 1);
        assertEquals(Build.SUPPORTED_ABIS[0], AndroidUtile.GetABI(activity));
        // These calls only have to return without throwing on a host with no thermal files.
        AndroidUtile.GetCPU(activity);
        assertEquals((int) Thread.currentThread().getId(), AndroidUtile.getMainThreadID());
        AndroidUtile.GetCpuTempByReadTempFile();
        AndroidUtile.GetCpuTempByReadTempFile2();
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 is 31.5, and both temperature
        // getters return that value here.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        assertEquals(31.5f, AndroidUtile.GetBatteryTemp(activity), 0f);
        assertEquals(31.5f, AndroidUtile.GetDeviceTemperature(activity), 0f);
    }

    @Test
    public void storageInMebibytesAndPaths() {
        // Registers 1000 blocks, 500 free and 256 available, at Robolectric's 4096-byte block
        // size. Available is 1048576 bytes, reported as 1, and total is 4096000 bytes, reported as
        // 4.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 256);
        assertEquals(1, AndroidUtile.GetFreeDiskSpace());
        assertEquals(4, AndroidUtile.GetTotalDiskSpace());
        String data = Environment.getDataDirectory().getPath();
        assertEquals(data, AndroidUtile.GetDataPath());
        assertEquals("state:|path:" + data + "|absolutePath:" + Environment.getDataDirectory().getAbsolutePath()
                + "|availableBytes:1048576|totalBytes:4096000", AndroidUtile.GetDataStatFs());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), AndroidUtile.GetSDPath());
        // With external storage unmounted, only the state is reported and the throwable field
        // stays empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("state:unmounted|throwable:", AndroidUtile.GetSDStatFs());
    }

    @Test
    public void screenMetrics() throws Exception {
        // 360 dp at density 3 is 1080 px, and 640 dp is 1920 px.
        assertEquals(1080, AndroidUtile.GetScreenWidth(activity));
        assertEquals(1920, AndroidUtile.GetScreenHeight(activity));
        assertEquals(3f, AndroidUtile.GetScreenDensity(activity), 0f);
        // 72 px divided by density 3 is 24 dp.
        assertEquals(24, AndroidUtile.px2dip(activity, 72));
        assertTrue(AndroidUtile.GetStatusBarHeight(activity) > 0);
        // blocks until the UI thread has looked: asked from another thread, as the game does
        AtomicReference<Boolean> cutout = new AtomicReference<>();
        // The query runs on its own thread while this thread idles the main looper, letting the
        // UI-thread work it waits on run. The loop allows up to 500 tries, 10 ms apart.
        new Thread(() -> cutout.set(AndroidUtile.GetDisplayCutoutAndroidP(activity))).start();
        for (int i = 0; i < 500 && cutout.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This device has no display cutout.
        assertEquals(Boolean.FALSE, cutout.get());
    }

    @Test
    public void deviceOsAndAppIdentity() {
        Locale locale = Locale.getDefault();
        // The default locale is swapped to France and restored right after the two reads.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", AndroidUtile.getCurrentLanguage());
        assertEquals("FR", AndroidUtile.getCountry());
        Locale.setDefault(locale);
        assertEquals(Build.VERSION.RELEASE, AndroidUtile.getAndroidVersion());
        assertEquals(Build.ID, AndroidUtile.getAndroidBuildVersion());
        assertEquals(35, AndroidUtile.getAndroidVersionCode());
        assertEquals("1.0", AndroidUtile.GetAPKVersionName(activity));
        assertEquals(1, AndroidUtile.GetAPKVersionCode(activity));
        assertEquals(Build.MODEL, AndroidUtile.getTelModel());
        assertEquals(Build.MANUFACTURER, AndroidUtile.getManufacturer());
        assertEquals(activity.getPackageName(), AndroidUtile.getProcessName(activity));
        // A null argument gives "-1".
        assertEquals("-1", AndroidUtile.getPackageSign(null));

        // With no Play services package installed the version is 0. Installing one with version
        // code 243 makes the method return 243.
        assertEquals(0, AndroidUtile.GetGooglePlayServicesVersionCode(activity));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = 243;
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertEquals(243, AndroidUtile.GetGooglePlayServicesVersionCode(activity));
    }
}
