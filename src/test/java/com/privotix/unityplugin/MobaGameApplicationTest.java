/*
 * Checks the application class named in the manifest. On startup it sets up FLog with a single log
 * file whose lines carry device and version details, and attachBaseContext reads a JSON feature
 * file to set FLog.UploadEnabled. MobaGameApplication and MobaGameApplicationUSOnly are each
 * attached to the same base context by reflection, as Android does before onCreate.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobaGameApplicationTest {
    @Test
    public void startsFromTheManifestAndWritesTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MobaGameApplication);
        File[] logs = new File(FLog.GetLogDir()).listFiles();
        // Exactly one file is expected in the log directory: the one created when the application
        // started for this test.
        assertEquals(1, logs.length);
        FLog.i("Test", "hello log");
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text, text.contains("androidIdMd5:"));
        assertTrue(text, text.contains("versionName:1.0 versionCode:1"));
        // Each line carries the level, the calling thread's id in brackets, the tag and the
        // message.
        assertTrue(text, text.contains("INFO [" + Thread.currentThread().getId() + "] Test: hello log"));
    }

    @Test
    public void bothApplicationsHonourTheFeatureFile() throws Exception {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        // The feature file lives under dragon2019 in the external files dir. mkdirs must succeed,
        // so the directory must not exist yet.
        File feature = new File(base.getExternalFilesDir(""), "dragon2019/" + MobaGameApplication.FEATURE_FILENAME);
        assertTrue(feature.getParentFile().mkdirs());
        for (Class<? extends Application> type : new Class[]{MobaGameApplication.class, MobaGameApplicationUSOnly.class}) {
            // Only the string "1" turns upload on, and "true" turns it off, for both application
            // classes.
            write(feature, "{\"@JavaFLogUpload\":\"1\"}");
            attach(type, base);
            assertTrue(FLog.UploadEnabled);
            write(feature, "{\"@JavaFLogUpload\":\"true\"}");
            attach(type, base);
            assertFalse(FLog.UploadEnabled);
        }
        // Unparseable JSON leaves the flag as it was. It is set true first so the assertion can
        // tell an untouched flag from a reset one.
        write(feature, "not json");
        FLog.UploadEnabled = true;
        attach(MobaGameApplication.class, base);
        assertTrue(FLog.UploadEnabled);
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** What Android does before a new application's onCreate: attach the base context. */
    private static void attach(Class<? extends Application> type, Context base) throws Exception {
        // getDeclaredMethod only finds a method declared on that exact class, so every class
        // passed here must override attachBaseContext itself. setAccessible is needed because the
        // method is protected.
        Method attach = type.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        // Each call builds a new instance with the no-argument constructor, as the system would.
        attach.invoke(type.getDeclaredConstructor().newInstance(), base);
    }
}
