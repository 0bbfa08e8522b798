package com.privotix.unityplugin;

import android.app.Application;

import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric plays Android and starts the application from the
 * manifest; this prints what the start did. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        for (File log : new File(FLog.GetLogDir()).listFiles()) {
            System.out.println("FLog file " + log + ":");
            System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
    }
}
