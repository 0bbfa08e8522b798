/*
 * Robolectric checks the download progress notification by inflating its content view and clicking
 * its action. A click on Pause must reach the native pause call and set DownloadNotifier.sPaused;
 * a notification built afterwards shows Paused with a Resume action, whose click clears it again.
 * Sending the delete intent after beginPresentation must stop refreshes. The second test checks
 * byte-size formatting at unit edges.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.GameLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress notification's actions through MGRPNotificationActionReceiver, and byte sizes (G6). */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pauseResumeAndDismissReachTheReceiver() throws Exception {
        MgrpNative.ensureLoaded();
        // The awaited texts are the native calls each click must produce; the GameLog is closed
        // when the block ends.
        try (GameLog game = new GameLog()) {
            View view = show(DownloadNotifier.buildProgress(app, "Pack", 512, 2048));
            // 512 of 2048 bytes shows as "512 B/2.00 KB": below 1024 stays in bytes, 2048 becomes
            // 2.00 KB.
            assertEquals("512 B/2.00 KB", DownloadSchedulerTest.text(view, R.id.mgrp_download_size));
            assertEquals("Pause", DownloadSchedulerTest.text(view, R.id.mgrp_download_action));
            view.findViewById(R.id.mgrp_download_action).performClick();
            // Idling the main looper delivers the click's intent to the receiver before the checks
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            game.await("NativeMgrp.nativePauseAll(");
            assertTrue(DownloadNotifier.sPaused.get());

            // Built after the pause, so its content reflects sPaused being set.
            Notification paused = DownloadNotifier.buildProgress(app, "Pack", 512, 2048);
            view = show(paused);
            assertEquals("Paused", DownloadSchedulerTest.text(view, R.id.mgrp_download_status));
            assertEquals("Resume", DownloadSchedulerTest.text(view, R.id.mgrp_download_action));
            view.findViewById(R.id.mgrp_download_action).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            game.await("NativeMgrp.nativeResumeAll(");
            assertFalse(DownloadNotifier.sPaused.get());

            ProgressNotificationDismissState.beginPresentation();
            // Sending the delete intent acts as a swipe-away of the notification.
            paused.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ProgressNotificationDismissState.shouldRefresh());
        }
    }

    private View show(Notification notification) {
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // Every state must keep the action button visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.mgrp_download_action).getVisibility());
        return view;
    }

    @Test
    public void byteSizesUseTheLargestUnitBelowTheValue() {
        // A negative size is shown as 0 B.
        assertEquals("0 B", NotificationByteSizeFormatter.format(-5));
        assertEquals("1023 B", NotificationByteSizeFormatter.format(1023));
        // 1536 / 1024 = 1.5, printed with two decimals.
        assertEquals("1.50 KB", NotificationByteSizeFormatter.format(1536));
        // 1048575 is one byte under 1 MB, so it stays in KB: 1048575 / 1024 ≈ 1023.999, rounded to
        // 1024.00.
        assertEquals("1024.00 KB", NotificationByteSizeFormatter.format(1048575));
        assertEquals("1.00 MB", NotificationByteSizeFormatter.format(1048576));
        // 2L << 40 is 2^41 bytes and GB is the largest unit: 2^41 / 2^30 = 2048.
        assertEquals("2048.00 GB", NotificationByteSizeFormatter.format(2L << 40));
    }
}
