/*
 * Tests the two ways ScreenshotManager learns of a screenshot. One is Android's screen-capture
 * callback on UnityPlayer.currentActivity; the other is a MediaStore content observer, used when
 * there is no activity to register with. takeScreenshot starts a capture the way the system would:
 * it takes the observer from Activity's private handler, calls onScreenCaptured, and idles the
 * main looper. The activity is read when StartListen runs, so currentActivity must be set before
 * that call. The game then gets OnScreenshot on the object named in SetCallback.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** What the system does when the user takes a screenshot of the activity. */
    private void takeScreenshot() throws Exception {
        // These field names are Activity internals; the handler's observer is the object the
        // system calls on a capture.
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        Method captured = observer.getClass().getMethod("onScreenCaptured");
        captured.setAccessible(true);
        captured.invoke(observer);
        // Idling runs what the callback posted before the test reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScreenshotReachesTheGameWhileListening() throws Exception {
        // Android registers a screen-capture callback only for an app that asks for this permission.
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.DETECT_SCREEN_CAPTURE));
        // ScreenshotManager takes its activity from this static field.
        UnityPlayer.currentActivity = activity;
        // A config that is not JSON does not stop the manager from listening or reporting.
        ScreenshotManager.SetCallback("Shot", "not json");
        // Adding and then removing a keyword must both return normally before listening starts.
        ScreenshotManager.AddKeyword("snap");
        ScreenshotManager.RemoveKeyword("snap");
        try (GameLog game = new GameLog()) {
            ScreenshotManager.StartListen("");
            takeScreenshot();
            // onScreenCaptured carries no file, so the game receives the fixed value
            // please_use_unity_screenshot, and GetFilePath returns the same value.
            assertTrue(game.text().contains("UnitySendMessage Shot.OnScreenshot(please_use_unity_screenshot)"));
            assertEquals("please_use_unity_screenshot", ScreenshotManager.GetFilePath());

            ScreenshotManager.StopListen();
            takeScreenshot();
            // The number of pieces minus one is the number of OnScreenshot messages; 1 means the
            // capture after StopListen sent nothing.
            assertEquals(1, game.text().split("OnScreenshot").length - 1);
        }
        // No callback object this time, and a savePath pointing at the cache folder.
        ScreenshotManager.SetCallback(null, "{\"savePath\":\"" + activity.getCacheDir() + "\"}");
        // With no activity when StartListen runs, the manager registers no capture callback, so
        // the capture at 368 reaches nothing.
        UnityPlayer.currentActivity = null;
        ScreenshotManager.StartListen("");
        UnityPlayer.currentActivity = activity;
        try (GameLog game = new GameLog()) {
            takeScreenshot();
            assertFalse(game.text().contains("OnScreenshot"));
        }
    }

    @Test
    public void anObservedImageChangeClosesItsQuery() throws Exception {
        // One column and no rows, and the same cursor for every query, so the test can watch
        // whether it gets closed.
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATE_ADDED});
        // A provider registered for the MediaStore authority, so the listener's query reaches this
        // cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // without an activity to take a capture callback, MediaStore changes are observed
        ScreenshotListener listener = ScreenshotListener.getInstance();
        // The application context with two no-op callbacks; only the query's cleanup is checked.
        listener.startListen(activity.getApplication(), name -> { }, path -> { });
        try {
            // Notifying the external images URI is what triggers the listener's observer.
            activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
            // The query can still be running after idle returns, so the test polls for up to 100 ×
            // 50 ms = 5 s.
            for (int i = 0; i < 100 && !rows.isClosed(); i++) Thread.sleep(50);
            assertTrue(rows.isClosed());
        } finally {
            // getInstance returns a shared listener, so it is stopped even when the test fails.
            listener.stopListen();
        }
    }
}
