/*
 * Checks the launcher activity that unpacks the game's files into dragon2019/assets under external
 * files before starting MobaGameUnityActivity. The first launch extracts them and writes the
 * _extractor_2019_ marker, and a later launch sees the marker and starts Unity without a progress
 * bar. Incoming intents follow their __ACTIVITY_TAG_ extra: a deep link waits for extraction to
 * end, tags 30001 to 30003 schedule and cancel alarms, and 600 finishes and kills the process. A
 * failed extraction shows a prompt instead of starting Unity. The static helpers here are shared
 * with the splash and Unity activity tests.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {
    /** Runs the main looper (and the extractor's thread) until done, or for 20 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each of up to 100 rounds advances the main looper by 200 ms of fake time and sleeps 50
        // ms of real time, so work on another thread can post back. That gives at most 20 s of
        // looper time in about 5 s real.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    static Intent nextStarted() throws InterruptedException {
        // peek only waits without consuming, and get then removes the intent so the next call sees
        // the following start.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static File assets() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dragon2019/assets");
    }

    @Test
    public void firstRunExtractsTheArchiveAndTheSecondSkipsIt() throws Exception {
        MobaGameMainActivityWithExtractor first = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        Intent unity = nextStarted();
        assertEquals(MobaGameUnityActivity.class.getName(), unity.getComponent().getClassName());
        // A plain launch hands tag 400 on to the Unity activity.
        assertEquals(400, unity.getIntExtra("__ACTIVITY_TAG_", 0));
        assertNotNull(first.findViewById(R.id.progress_bar));
        // These paths must all exist after the first run, including the completion marker and
        // onceflag.dat.
        for (String name : new String[]{"_extractor_2019_", "onceflag.dat", "version/android/realversion.xml",
                "comlibs/arm64-v8a/liblogic.bytes", "UnityData/Managed/Metadata/global-metadata.dat"})
            assertTrue(name, new File(assets(), name).exists());

        ActivityController<MobaGameMainActivityWithExtractor> second = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        assertNotNull(nextStarted());
        // With the marker already present, the second launch shows no progress bar.
        assertNull(second.get().findViewById(R.id.progress_bar));
        // A new intent drops the start that focus scheduled; the next focus schedules one again.
        second.get().onWindowFocusChanged(true);
        second.newIntent(new Intent());
        assertNotNull(nextStarted());
        second.get().onWindowFocusChanged(true);
        // One second of looper time lets the start scheduled by the second focus run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        second.get().m_bIsApplicationCrashed = true;
        second.pause().stop().destroy();
    }

    @Test
    public void newIntentsWaitForTheExtractionThenFollowTheirTags() throws Exception {
        // Only create is run, and the deep-link intent arrives before extraction ends, so no
        // activity has started yet.
        ActivityController<MobaGameMainActivityWithExtractor> launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).create();
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 2000).setData(Uri.parse("game://open/shop")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The deep link is stored at once, even though the Unity start waits.
        assertEquals("game://open/shop", MobaGameMainActivity.GetDeepLinkUrl());
        Intent unity = nextStarted();
        assertEquals(MobaGameUnityActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals("game://open/shop", unity.getStringExtra("__DEEP_LINK_TAG_"));

        IntSupplier alarms = () -> shadowOf(launcher.get().getSystemService(AlarmManager.class)).getScheduledAlarms().size();
        // Tag 30001 schedules one alarm per name, so "a" with delay 60 and "b" with delay 90 give
        // two alarms.
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 30001).putExtra("name", "a").putExtra("delay", "60"));
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 30001).putExtra("name", "b").putExtra("delay", "90"));
        assertEquals(2, alarms.getAsInt());
        // Tag 30002 without PushName cancels nothing. With PushName "a" it removes only a's alarm,
        // leaving b's.
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 30002));
        assertEquals(2, alarms.getAsInt());
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 30002).putExtra("PushName", "a"));
        assertEquals(1, alarms.getAsInt());
        // Tag 30003 clears every remaining alarm.
        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 30003));
        assertEquals(0, alarms.getAsInt());

        launcher.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 600));
        assertTrue(launcher.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aFailedExtractionShowsTheNoSpacePrompt() throws Exception {
        // A plain file named comlibs sits where extraction must create a directory
        // (comlibs/arm64-v8a), so extraction fails.
        assertTrue(assets().mkdirs());
        assertTrue(new File(assets(), "comlibs").createNewFile());
        MobaGameMainActivityWithExtractor launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.SpaceTips), shadowOf(prompt).getMessage().toString());
        // The positive button opens internal storage settings and finishes the launcher.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.isFinishing());
        // A failed extraction never writes the marker, so the next launch does not skip
        // extraction.
        assertFalse(new File(assets(), "_extractor_2019_").exists());
    }

    @Test
    public void aBrokenEmbeddedArchiveLeavesNoCompletionMarker() throws Exception {
        // An empty libResources.so is placed in the native library directory, and a zero-byte file
        // cannot be read as an archive.
        File libs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lib");
        assertTrue(libs.mkdirs() && new File(libs, "libResources.so").createNewFile());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        // onceflag.dat is still written, so waiting for it shows the attempt has ended, while the
        // completion marker stays absent.
        runUntil(() -> new File(assets(), "onceflag.dat").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(assets(), "_extractor_2019_").exists());
    }
}
