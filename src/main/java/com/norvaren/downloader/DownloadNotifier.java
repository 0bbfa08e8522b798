package com.norvaren.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the notifications the basic-tier {@link DownloadService} posts (the
 * foreground progress notification and the transient completed notification, plus
 * the notification channel they share). Whether to show a notification, the title,
 * and the live progress are read from the native core.
 */
final class DownloadNotifier {

    /**
     * Log tag shared with DownloadScheduler.
     */
    private static final String TAG = "MGRP";

    /** The channel the foreground keep-alive notification is posted to. Never deleted. */
    static final String CHANNEL_ID = "mgrp_bg_download";

    /** The progress-foreground notification id. */
    static final int NOTIFICATION_ID = 0x4D475250;

    /**
     * A stable id for the transient completion notification — deliberately not
     * {@link #NOTIFICATION_ID}, so it survives the foreground service being stopped.
     */
    static final int COMPLETED_NOTIFICATION_ID = 0x4D475251;

    /**
     * The foreground service type for the progress notification, resolved per API
     * level ({@code DATA_SYNC} on API 29+, {@code 0} before).
     */
    static final int FG_SERVICE_TYPE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;

    /** The lifecycle poll cadence (ms) while a queue is active. */
    static final long POLL_INTERVAL_MS = 3_000L;

    /**
     * Shared in-memory notification pause state, mirrored by the service and the
     * pause/resume {@link MGRPNotificationActionReceiver}. Not persisted.
     */
    static final AtomicBoolean sPaused = new AtomicBoolean(false);

    /** Application icon cached in memory after the first successful package lookup. */
    private static volatile Bitmap sAppIcon;

    /** Successful application-icon resolution latch; negative lookups are retried. */
    private static volatile boolean sAppIconResolved;

    private static final String CHANNEL_NAME_FALLBACK = "Background download";

    private DownloadNotifier() {}

    // ---- native state ----

    /** Whether the host wants a notification shown, per the native core. */
    static boolean resolveShowNotification() {
        try {
            return MgrpNative.nativeGetShowNotification();
        } catch (Throwable t) {
            // A failure of the native call, of any Throwable type, shows the notification rather
            // than hiding it.
            return true; // fail-open: show the notification
        }
    }

    /**
     * The notification title: the host-configured
     * {@link MgrpNative#nativeGetNotificationName()}, falling back to the hosting
     * application's label when the host set none.
     */
    static String resolveTitle(Context context) {
        try {
            String name = MgrpNative.nativeGetNotificationName();
            // An empty native name counts as unset, the same as null, so the application label is
            // used instead.
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (Throwable t) {
            // fall through to the application label
        }
        return resolveAppLabel(context);
    }

    /** Compact lifecycle progress from the native core, or {@code null} if unavailable. */
    static long[] activeProgress() {
        try {
            return MgrpNative.nativeGetActiveProgress();
        } catch (Throwable t) {
            // Any native failure becomes null, so callers must treat null as "no progress
            // available", not as zero.
            return null;
        }
    }

    // ---- notifications ----

    /**
     * Build the foreground ongoing progress notification for the basic tier.
     *
     * @param context   the hosting application context.
     * @param title     the resolved notification title.
     * @param doneBytes bytes written so far across the queue (used only when
     *                  {@code totalBytes > 0}).
     * @param totalBytes the known total byte size, or {@code <= 0} when unknown (an
     *                  indeterminate progress bar is then shown).
     */
    static Notification buildProgress(Context context, String title,
                                      long doneBytes, long totalBytes) {
        // The result is ignored here, unlike buildInitial, which refuses to build without a
        // channel.
        ensureChannel(context);
        boolean paused = sPaused.get();
        int percent = 0;
        // Any non-positive total means unknown. This also keeps the division below from seeing
        // zero.
        boolean indeterminate = totalBytes <= 0;
        if (!indeterminate) {
            // Multiplying before dividing keeps integer precision: 1500 of 4000 bytes gives 150000
            // / 4000 = 37. The clamp holds the value in 0..100 if done exceeds total or is
            // negative.
            percent = (int) Math.max(0, Math.min(100, (doneBytes * 100L) / totalBytes));
        }

        // A null title falls back to the channel name, so the layout never gets a null
        // description.
        String desc = title != null ? title : channelName(context);
        String sizeText = indeterminate
                ? ""
                : NotificationByteSizeFormatter.format(doneBytes) + "/"
                        + NotificationByteSizeFormatter.format(totalBytes);
        // Paused wins over both progress states, so a paused queue with an unknown total still
        // reads as paused.
        String statusText = paused
                ? context.getString(R.string.mgrp_notif_paused)
                : indeterminate
                        ? context.getString(R.string.mgrp_notif_bg_in_progress)
                        : context.getString(R.string.mgrp_notif_downloading);

        RemoteViews remoteViews = buildContentView(
                context, desc, sizeText, statusText, percent, indeterminate, paused, false);

        // The same builder shape is reposted on every poll. setOnlyAlertOnce stops each update
        // from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                // Swiping the notification away only emits the delete intent.
                .setDeleteIntent(buildDismissIntent(context))
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews);
        // There is no content intent when the package has no launchable activity; tapping then
        // does nothing.
        PendingIntent contentIntent = buildContentIntent(context);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /**
     * A lightweight ongoing placeholder passed to {@code startForeground} before the
     * {@code RemoteViews} progress content is posted.
     */
    static Notification buildInitial(Context context, String title) {
        // startForeground needs a posted-to channel. Throwing here surfaces through
        // prepareForegroundStart, and startServiceHost catches it and leaves the service inactive.
        if (!ensureChannel(context)) {
            throw new IllegalStateException("Download notification channel unavailable");
        }
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Post the transient completion notification. It is not ongoing and uses its own
     * id; the progress notification is cancelled.
     */
    static void postCompleted(Context context, String title) {
        // Every failure is only logged. Completion posting never throws into the caller.
        try {
            ensureChannel(context);
            String desc = title != null ? title : channelName(context);
            // The completed layout hides the size, status and progress views, so empty text and
            // zero progress are placeholders.
            RemoteViews remoteViews = buildContentView(
                    context, desc, "", "", 0, false, false, true);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews);
            PendingIntent contentIntent = buildContentIntent(context);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The progress notification is cancelled before the completion notification is
                // posted under its own id. That id is then not tied to the foreground service's
                // lifetime.
                nm.cancel(NOTIFICATION_ID);
                nm.notify(COMPLETED_NOTIFICATION_ID, builder.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "DownloadNotifier.postCompleted failed", t);
        }
    }

    /**
     * One layout serves both states: completed shows only the result text, and in-progress shows
     * size, status and the bar.
     */
    private static RemoteViews buildContentView(
            Context context,
            String desc,
            String sizeText,
            String statusText,
            int progress,
            boolean indeterminate,
            boolean paused,
            boolean completed) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.mgrp_download_notification);
        remoteViews.setTextViewText(R.id.mgrp_download_desc, desc);

        // A cached or freshly resolved app icon is used first. The system download icons are only
        // a fallback.
        Bitmap icon = resolveAppIcon(context);
        if (icon != null) {
            remoteViews.setImageViewBitmap(R.id.mgrp_download_icon, icon);
        } else {
            remoteViews.setImageViewResource(R.id.mgrp_download_icon,
                    completed
                            ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_sys_download);
        }
        if (completed) {
            remoteViews.setTextViewText(R.id.mgrp_download_result,
                    context.getString(R.string.mgrp_notif_completed));
            remoteViews.setViewVisibility(R.id.mgrp_download_result, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.mgrp_download_text, View.GONE);
            remoteViews.setViewVisibility(R.id.mgrp_download_progress, View.GONE);
            remoteViews.setViewVisibility(R.id.mgrp_download_action, View.GONE);
            // The early return leaves the completed view without the pause/resume click intent.
            return remoteViews;
        }

        remoteViews.setViewVisibility(R.id.mgrp_download_result, View.GONE);
        remoteViews.setViewVisibility(R.id.mgrp_download_text, View.VISIBLE);
        remoteViews.setTextViewText(R.id.mgrp_download_size, sizeText);
        remoteViews.setTextViewText(R.id.mgrp_download_status, statusText);
        remoteViews.setViewVisibility(R.id.mgrp_download_progress, View.VISIBLE);
        // Max 100 matches the 0..100 percent range. While paused, the indeterminate animation is
        // turned off, so an unknown-total bar shows a still 0.
        remoteViews.setProgressBar(R.id.mgrp_download_progress, 100, progress,
                indeterminate && !paused);

        String actionLabel = paused
                ? context.getString(R.string.mgrp_notif_resume)
                : context.getString(R.string.mgrp_notif_pause);
        remoteViews.setTextViewText(R.id.mgrp_download_action, actionLabel);
        remoteViews.setViewVisibility(R.id.mgrp_download_action, View.VISIBLE);
        String intentAction = paused
                ? MGRPNotificationActionReceiver.ACTION_RESUME
                : MGRPNotificationActionReceiver.ACTION_PAUSE;
        // Distinct request codes keep the pause (1), resume (2) and dismiss (3) PendingIntents
        // from replacing one another under FLAG_UPDATE_CURRENT.
        int actionRequestCode = paused ? 2 : 1;
        remoteViews.setOnClickPendingIntent(R.id.mgrp_download_action,
                buildActionIntent(context, intentAction, actionRequestCode));
        return remoteViews;
    }

    // ---- helpers ----

    private static String resolveAppLabel(Context context) {
        try {
            CharSequence label = context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            // An empty label falls through to the channel name, like a lookup failure.
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Throwable t) {
            // fall through to the channel-name fallback
        }
        return channelName(context);
    }

    private static String channelName(Context context) {
        try {
            return context.getString(R.string.mgrp_notif_channel_name);
        } catch (Throwable t) {
            return CHANNEL_NAME_FALLBACK;
        }
    }

    private static PendingIntent buildContentIntent(Context context) {
        try {
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // Packages without a launcher activity yield null, and callers then skip
            // setContentIntent.
            if (launch == null) {
                return null;
            }
            // NEW_TASK is needed because the activity starts from outside any activity context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE gives the explicit mutability flag that newer platform levels require
            // for every PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, 0, launch, flags);
        } catch (Throwable t) {
            return null;
        }
    }

    private static PendingIntent buildActionIntent(
            Context context, String action, int requestCode) {
        Intent intent = new Intent(context, MGRPNotificationActionReceiver.class)
                .setAction(action);
        // Delivery is limited to this package, in addition to the explicit receiver class.
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(
                context, requestCode, intent, flags);
    }

    private static PendingIntent buildDismissIntent(Context context) {
        return buildActionIntent(
                context,
                MGRPNotificationActionReceiver.ACTION_DISMISSED,
                3);
    }

    private static Bitmap resolveAppIcon(Context context) {
        // Only a successful lookup sets the latch. A null or failed lookup is retried on the next
        // build.
        if (sAppIconResolved) {
            return sAppIcon;
        }
        try {
            Bitmap icon = drawableToBitmap(context.getPackageManager()
                    .getApplicationIcon(context.getPackageName()));
            if (icon != null) {
                // The bitmap is written before the latch. A reader that sees the latch true
                // through the volatile read therefore also sees the bitmap.
                sAppIcon = icon;
                sAppIconResolved = true;
            }
            return icon;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as is, without copying. Only other drawables
        // are rasterized.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report a non-positive value, so 96 px is used for
        // that side.
        Bitmap bitmap = Bitmap.createBitmap(
                width > 0 ? width : 96,
                height > 0 ? height : 96,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Ensure the notification channel exists; return {@code true} iff it exists (or was
     * just created). Never deletes a channel.
     */
    static boolean ensureChannel(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        // An existing channel is reused as is. Its name and importance are not updated here.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, channelName(context), NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            // The channel is re-read after creation, so true means it really exists now.
            return nm.getNotificationChannel(CHANNEL_ID) != null;
        }
        return true;
    }
}
