package com.norvaren.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles Pause/Resume (and the notification dismiss callback) from the
 * progress notification.
 */
public class MGRPNotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = "MGRP";

    public static final String ACTION_PAUSE    = "com.norvaren.downloader.ACTION_PAUSE";
    public static final String ACTION_RESUME   = "com.norvaren.downloader.ACTION_RESUME";
    /**
     * Fired by the notification's {@code deleteIntent} when the user swipes the
     * progress notification away. Marks the dismissal so progress refreshes stop
     * re-posting the notification.
     */
    public static final String ACTION_DISMISSED = "com.norvaren.downloader.ACTION_DISMISSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an intent or action are ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (action == null) return;
        // Any failure, native ones included, is only logged so the receiver always returns
        // normally. The paused latch stays set even if the native call throws.
        try {
            if (ACTION_PAUSE.equals(action)) {
                // Latch notification PAUSED state BEFORE issuing the batch op.
                DownloadNotifier.sPaused.set(true);
                final int n = MgrpNative.nativePauseAll();
                Log.i(TAG, "notification: pause-all (" + n + " batch)");
            } else if (ACTION_RESUME.equals(action)) {
                // Cleared before the native call, mirroring the pause order.
                DownloadNotifier.sPaused.set(false);
                final int n = MgrpNative.nativeResumeAll();
                Log.i(TAG, "notification: resume-all (" + n + ")");
            } else if (ACTION_DISMISSED.equals(action)) {
                // Mark only. Do NOT re-post the notification.
                ProgressNotificationDismissState.markDismissed();
                Log.i(TAG, "notification: progress dismissed by user");
            }
        } catch (Throwable t) {
            Log.w(TAG, "MGRPNotificationActionReceiver: action failed", t);
        }
    }
}
