/*
 * Walks the app's start-up path once, from application to launcher to Unity activity, and prints
 * each step instead of asserting. The assets folder and the next started intent come from helpers
 * in MobaGameMainActivityWithExtractorTest.
 */
package com.privotix.unityplugin;

import static com.privotix.unityplugin.MobaGameMainActivityWithExtractorTest.assets;
import static com.privotix.unityplugin.MobaGameMainActivityWithExtractorTest.nextStarted;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: Robolectric plays Android, the Unity stand-in plays the engine.
 * Android creates the application from the manifest and starts the launcher; the launcher installs
 * the resources from Resources.dat behind its loading screen and starts the Unity activity. Each
 * step is printed, and each message to the game by the Unity stand-in. Not part of the test run
 * (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());
        // The manifest's launcher entry gives the intent, and its component names the class to
        // build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Starting the launcher: " + launch.getComponent().getClassName());
        // The class is loaded by name from the launch intent, and setup() takes it to resumed with
        // that intent.
        Activity launcher = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // The launcher started this intent, and the Unity activity is built with it below.
        Intent unity = nextStarted();
        System.out.println("Loading screen shown: " + (launcher.findViewById(R.id.progress_bar) != null));
        // Files.walk holds the folder open, so it runs in try-with-resources; each installed file
        // is printed relative to the assets root.
        try (Stream<Path> files = Files.walk(assets().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("Installed: " + assets().toPath().relativize(f)));
        }
        System.out.println("Launcher started " + unity.getComponent().getClassName() + " with " + unity.getExtras());
        // The Unity activity receives the launcher's intent, extras included.
        ActivityController<MobaGameUnityActivity> game = Robolectric.buildActivity(MobaGameUnityActivity.class, unity).setup();
        System.out.println("Unity activity running: " + (MobaGameUnityActivity.mStaticActivity != null));
        // Prints the full content of every file in FLog's log folder.
        for (File log : new File(FLog.GetLogDir()).listFiles()) {
            System.out.println("FLog file " + log + ":");
            System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
        // Like the other tests that start the Unity activity, end it, so later launcher tests start from a fresh process.
        game.destroy();
    }
}
