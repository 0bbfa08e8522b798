/*
 * Exercises the AndroidUtile helpers against Robolectric's simulated Android services, one test
 * per area: outgoing intents, clipboard and stream volume, wake lock, battery readings and change
 * broadcasts, shell commands, local sockets, video files and their metadata, notification state,
 * assets and file-provider URIs. The tests share one activity, built again for each test, and read
 * what was sent to the game as text from a GameLog. That GameLog is opened in try-with-resources
 * and must be open before the call whose message it should see. Asynchronous paths only finish
 * after the main looper is idled or GameLog.await returns.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.GameLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;

/** B7-B11 and B14-B18 (the live wallpaper: MyVideoWallpaperServiceTest): intents, clipboard, volume, battery, wake lock, shell, sockets, media, files. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtileSystemTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly created,
     * started and resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void outgoingIntents() {
        AndroidUtile.sendEmail("help@studio.example", "hello", activity);
        // getNextStartedActivity hands back intents in the order they were started, so the mail
        // intent must be taken before OpenBrowser adds the view intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@studio.example", mail.getDataString());
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The package and class passed here end up as the component of the started intent, so the
        // browser is named explicitly rather than chosen by the system.
        AndroidUtile.OpenBrowser(activity, "https://studio.example", "com.android.chrome", "com.google.android.apps.chrome.Main");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://studio.example", view.getDataString());
        assertEquals("com.android.chrome", view.getComponent().getPackageName());
    }

    @Test
    public void clipboardVolumeAndWakeLock() {
        AndroidUtile.CopyTextToClipboard(activity, "invite-42");
        // The clipboard is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Expected levels come from the simulated maximum rather than fixed numbers, so the test
        // holds whatever maximum the shadow reports.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Stream 4 acts on the music stream, and the percentage is scaled with rounding: with a
        // maximum of 15, 50 percent gives (int)(7.5 + 0.5) = 8.
        AndroidUtile.ChangeSoundVolume(activity, 4, 50);
        assertEquals((int) (max / 2f + 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // GetSoundVolume answers the current level as a fraction of the maximum, so 8 of 15 reads
        // back as about 0.533.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max, AndroidUtile.GetSoundVolume(activity, 4), 1e-6f);
        // A percentage above 100 is clamped, so the level reads back as exactly 1.
        AndroidUtile.ChangeSoundVolume(activity, 4, 150);
        assertEquals(1f, AndroidUtile.GetSoundVolume(activity, 4), 0f);
        // Stream number 9 leaves the music stream at the maximum from the previous step, and
        // GetSoundVolume answers -0.01 for it.
        AndroidUtile.ChangeSoundVolume(activity, 9, 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(-0.01f, AndroidUtile.GetSoundVolume(activity, 9), 1e-6f);

        // WakeLock acquires a lock and UNLock releases that same object, which the shadow reports
        // as the latest lock created.
        AndroidUtile.WakeLock(activity);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        AndroidUtile.UNLock();
        assertFalse(lock.isHeld());
    }

    /**
     * Builds a battery-changed intent with a scale of 100, so the level extra is already a
     * percentage.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void batteryValuesAndChangesReachTheGame() throws Exception {
        // A sticky broadcast stays with the system, so the getters can read the current state
        // without registering a receiver.
        activity.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(80, AndroidUtile.GetBatteryLevel(activity));
        assertTrue(AndroidUtile.GetBatteryChargingState(activity));

        // The receiver is registered on the application context, and the broadcasts go there as
        // well so they reach it.
        Context app = activity.getApplicationContext();
        try (GameLog game = new GameLog()) {
            // "Battery" names the game object that gets OnReceiveBatteryInfo with a JSON object
            // whose values are strings.
            AndroidUtile.OnRegiesterBatteryInfoReceiver(app, "Battery");
            app.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(game.text().contains("UnitySendMessage Battery.OnReceiveBatteryInfo({"));
            assertTrue(game.text().contains("\"level\":\"80\""));
            // less than 5 points and the same status: not worth telling
            app.sendBroadcast(battery(78, BatteryManager.BATTERY_STATUS_CHARGING));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(game.text().contains("\"level\":\"78\""));
            // A drop to 75 together with a new status is reported, with both the level and the
            // status in the JSON.
            app.sendBroadcast(battery(75, BatteryManager.BATTERY_STATUS_DISCHARGING));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(game.text().contains("\"level\":\"75\""));
            assertTrue(game.text().contains("\"status\":\"" + BatteryManager.BATTERY_STATUS_DISCHARGING + "\""));
        }
    }

    @Test
    public void shellCommandOutputReachesTheGame() throws Exception {
        try (GameLog game = new GameLog()) {
            // The command runs off the calling thread, so await blocks until the named callback
            // shows up; the output is passed through as is, trailing newline included.
            AndroidUtile.RuntimeExecAsync(activity, "echo hello", "Shell", "OnExec");
            assertTrue(game.await("Shell.OnExec(").contains("UnitySendMessage Shell.OnExec(hello\n)"));
            // A command that cannot run still calls its callback, with an empty argument.
            AndroidUtile.RuntimeExecAsync(activity, "no-such-command-here", "Shell", "OnFail");
            assertTrue(game.await("Shell.OnFail(").contains("Shell.OnFail()"));
        }
    }

    @Test
    public void localSocketsFailQuietlyWithoutAPeer() throws Exception {
        // Robolectric has no local sockets: only the paths that need no peer can run here
        assertFalse(AndroidUtile.writeLocalSocket("x"));
        // Connecting to a socket name nobody listens on answers false rather than throwing.
        assertFalse(AndroidUtile.ConnectLocalSocket("perfsdkmon-none"));
        // closeLocalSocket on a connection that never opened must return normally.
        AndroidUtile.closeLocalSocket("perfsdkmon-none");
        assertFalse(AndroidUtile.ConnectServerSocket("perfsdkmon-none"));
    }

    @Test
    public void galleryAndMedia() throws Exception {
        File dir = new File(activity.getFilesDir(), "videos");
        dir.mkdirs();
        File clip = new File(dir, "a.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        Files.write(new File(dir, "b.txt").toPath(), new byte[]{1});
        // The simulated retriever only knows the metadata registered here for this path; the text
        // file gets none.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        // getVideoDuration lists only the .mp4 entry, as name|duration followed by &, so the text
        // file is skipped; a folder that does not exist gives an empty string.
        assertEquals("a.mp4|1234&", AndroidUtile.getVideoDuration(activity, dir.getPath()));
        assertEquals("", AndroidUtile.getVideoDuration(activity, new File(dir, "none").getPath()));

        // the first frame is kept beside the video
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // updateVideo writes the frame file named after the video path plus .jpg, even with empty
        // second and third arguments.
        AndroidUtile.updateVideo(activity, clip.getPath(), "", "");
        assertTrue(new File(clip.getPath() + ".jpg").length() > 0);
    }

    @Test
    public void notificationsAssetsAndFileUris() throws Exception {
        // Notifications are on by default in the simulated NotificationManager, and switching them
        // off there flips the answer.
        assertTrue(AndroidUtile.GetNotificationStatus(activity));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(AndroidUtile.GetNotificationStatus(activity));
        // webviewSetPath is only checked to return without throwing.
        AndroidUtile.webviewSetPath(activity);

        // TestAssets.add puts config.json into the activity's assets, using the archive file named
        // in the cache folder.
        TestAssets.add(activity.getAssets(), new File(activity.getCacheDir(), "a.apk"), "config.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", AndroidUtile.ReadAssetsContent(activity, "config.json"));
        // A missing asset gives null instead of an exception.
        assertNull(AndroidUtile.ReadAssetsContent(activity, "missing.json"));

        File shared = new File(activity.getFilesDir(), "share.png");
        // A file under getFilesDir maps to the plugin's file-provider authority under the files
        // path.
        assertEquals("content://com.privotix.unityplugin.fileprovider/files/share.png",
                AndroidUtile.GetFileUri(activity, shared).toString());
        try {
            // A file outside every configured root makes GetFileUri throw
            // IllegalArgumentException, and the test requires that throw.
            AndroidUtile.GetFileUri(activity, new File("/proc/version"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
