/*
 * Checks that the CrashlyticsManager singleton starts its Firebase provider by case-insensitive
 * type name. A crash is checked through the "FirebaseCrashlytics" log tag, whose message carries
 * the custom keys and whose throwable is the reported exception. The second test ensures an
 * unknown type and a missing default uncaught-exception handler cause no failure.
 */
package com.weltara.sdk.crashlytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.weltara.sdk.crashlytics.firebase.ShareCrashlyticsFirebase;
import com.weltara.sdk.tools.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsManagerTest {
    @Test
    public void crashIsRecordedWithTheCustomKeys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers an installed package named com.google.android.gms and makes the activity
        // current before init runs.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Shadows.shadowOf(activity.getPackageManager()).installPackage(playServices);
        ActivityUtil.getInstance().setCurrentActivity(activity);

        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.init("Firebase", "{\"Enabled\":\"1\"}");
        assertTrue(manager.isAvailable("firebase"));
        ShareCrashlyticsFirebase.SetCustomKeyStr("scene", "battle");
        // A null thread is passed, and the reported throwable must still arrive with its message.
        manager.sendUncaughtException(null, new IllegalStateException("boom"));

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0);
        // The key set through ShareCrashlyticsFirebase before the crash appears as "scene=battle"
        // in the log entry.
        assertTrue(item.msg, item.msg.contains("scene=battle"));
        assertTrue(item.throwable.getMessage().equals("boom"));
    }

    @Test
    public void unknownTypeAndMissingDefaultHandlerAreHandled() {
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.init("nosuch", "{\"Enabled\":\"1\"}");
        assertFalse(manager.isAvailable("nosuch"));

        // Saves the process-wide default handler and restores it in finally, so removing it here
        // cannot affect other tests even if the call throws.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            CrashlyticsManager.printUncaughtExceptionHandlers();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
