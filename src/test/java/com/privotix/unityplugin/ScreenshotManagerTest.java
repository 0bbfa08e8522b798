package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** What the system does when the user takes a screenshot of the activity. */
    private void takeScreenshot() throws Exception {
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        Method captured = observer.getClass().getMethod("onScreenCaptured");
        captured.setAccessible(true);
        captured.invoke(observer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScreenshotReachesTheGameWhileListening() throws Exception {
        // Android registers a screen-capture callback only for an app that asks for this permission.
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.DETECT_SCREEN_CAPTURE));
        UnityPlayer.currentActivity = activity;
        ScreenshotManager.SetCallback("Shot", "not json");
        ScreenshotManager.AddKeyword("snap");
        ScreenshotManager.RemoveKeyword("snap");
        try (GameLog game = new GameLog()) {
            ScreenshotManager.StartListen("");
            takeScreenshot();
            assertTrue(game.text().contains("UnitySendMessage Shot.OnScreenshot(please_use_unity_screenshot)"));
            assertEquals("please_use_unity_screenshot", ScreenshotManager.GetFilePath());

            ScreenshotManager.StopListen();
            takeScreenshot();
            assertEquals(1, game.text().split("OnScreenshot").length - 1);
        }
        ScreenshotManager.SetCallback(null, "{\"savePath\":\"" + activity.getCacheDir() + "\"}");
        UnityPlayer.currentActivity = null;
        ScreenshotManager.StartListen("");
        UnityPlayer.currentActivity = activity;
        try (GameLog game = new GameLog()) {
            takeScreenshot();
            assertFalse(game.text().contains("OnScreenshot"));
        }
    }
}
