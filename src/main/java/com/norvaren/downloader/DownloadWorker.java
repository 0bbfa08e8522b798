package com.norvaren.downloader;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

/**
 * WorkManager path for headless downloads.
 *
 * <p>Resumes sessions saved under {@code rootPath}, or adopts downloads that are
 * already active, then monitors them until the background episode reaches a
 * terminal state.
 */
public class DownloadWorker extends Worker {
    private static final String TAG = "MGRP";
    private static final int NOTIFICATION_ID = DownloadNotifier.NOTIFICATION_ID;
    private static final long POLL_INTERVAL_MS = DownloadNotifier.POLL_INTERVAL_MS;

    /** How long, and how often, to wait for a freshly resumed episode to arm. */
    private static final long EPISODE_ARM_TIMEOUT_MS = 120_000L;
    private static final long EPISODE_ARM_POLL_MS = 250L;

    /**
     * Stays true until initNotificationConfig runs.
     */
    private boolean mShowNotification = true;
    private String mNotifTitle = null;

    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        MgrpNative.ensureLoaded();

        initNotificationConfig();
        try {
            // A new presentation clears any earlier user dismissal.
            ProgressNotificationDismissState.beginPresentation();
            // Blocks until the foreground info is applied; doWork runs off the main thread. On
            // failure the work continues without foreground status.
            setForegroundAsync(buildForegroundInfo()).get();
        } catch (Throwable t) {
            Log.w(TAG, "DownloadWorker.setForegroundAsync failed", t);
        }

        final String rootPath = resolveRootPath();

        // A value above zero means downloads are already running. Zero or less takes the resume
        // path.
        final int active;
        try {
            active = MgrpNative.nativeHasActiveDownloads();
        } catch (UnsatisfiedLinkError ule) {
            Log.w(TAG, "DownloadWorker: native library not loaded", ule);
            return Result.failure();
        }

        // While true, an episode that has not armed yet is polled until the
        // deadline instead of being treated as a terminal.
        boolean bounded;
        final long deadline;
        if (active <= 0) {
            final int resumed;
            try {
                resumed = MgrpNative.nativeResumeUnfinishedDownloads(rootPath);
            } catch (UnsatisfiedLinkError ule) {
                Log.w(TAG, "DownloadWorker: native library not loaded", ule);
                return Result.failure();
            }
            if (resumed < 0) {
                // Hard restore failure: retry rather than report success.
                Log.w(TAG, "headless_resume: restore failed (n=" + resumed + "), retrying");
                return Result.retry();
            }
            // Zero sessions to resume counts as success, not retry.
            if (resumed == 0) {
                Log.i(TAG, "headless_resume: nothing to resume (n=" + resumed + ")");
                return Result.success();
            }
            Log.i(TAG, "headless_resume: " + resumed
                    + " session(s) dispatched or already monitored, waiting...");
            // Deadline is 120 s from now on elapsedRealtime, which is unaffected by wall-clock
            // changes.
            deadline = SystemClock.elapsedRealtime() + EPISODE_ARM_TIMEOUT_MS;
            // Re-read the notification config now that the sessions are resumed.
            initNotificationConfig();
            bounded = true;
        } else {
            // Downloads already active: monitor them instead of resuming again.
            Log.i(TAG, "headless_resume: " + active
                    + " download(s) already active, monitoring (no re-resume)...");
            // Not read while bounded is false.
            deadline = 0L;
            bounded = false;
        }

        try (BackgroundTerminalConsumer.Lease lease =
                BackgroundTerminalConsumer.acquire()) {
            while (!isStopped()) {
                final int resultState;
                try {
                    resultState = lease.take(
                            MgrpNative::nativeTakeBackgroundDownloadState);
                } catch (UnsatisfiedLinkError ule) {
                    // The library went away under a running monitor; retry
                    // rather than report an unrecoverable failure.
                    Log.w(TAG, "DownloadWorker: native library unloaded mid-run", ule);
                    return Result.retry();
                }
                // 2: every download finished.
                if (resultState == MgrpNative.BACKGROUND_DOWNLOAD_SUCCEEDED) {
                    Log.i(TAG, "headless_resume: all downloads finished");
                    // Unlike DownloadService, this posts the completion whenever notifications are
                    // enabled.
                    if (mShowNotification) {
                        DownloadNotifier.postCompleted(getApplicationContext(), mNotifTitle);
                    }
                    return Result.success();
                }
                // 3: the episode ended with at least one download not succeeding.
                if (resultState == MgrpNative.BACKGROUND_DOWNLOAD_UNSUCCESSFUL) {
                    Log.w(TAG, "headless_resume: background episode ended without all "
                            + "downloads succeeding");
                    return Result.failure();
                }
                // States 0 and -1 count as "not armed yet" only while bounded and before the
                // deadline, polled every 250 ms (about 480 polls in 120 s). After that they fall
                // through to retry.
                if (bounded
                        && (resultState == MgrpNative.BACKGROUND_DOWNLOAD_IDLE
                                || resultState == MgrpNative.BACKGROUND_DOWNLOAD_UNKNOWN)
                        && SystemClock.elapsedRealtime() < deadline) {
                    // A freshly resumed episode may not have armed yet; keep
                    // polling until the deadline.
                    try {
                        Thread.sleep(EPISODE_ARM_POLL_MS);
                        continue;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return Result.retry();
                    }
                }
                // 1: the episode is still running; anything else is unexpected.
                if (resultState != MgrpNative.BACKGROUND_DOWNLOAD_ACTIVE) {
                    Log.w(TAG, "headless_resume: no proven background episode "
                            + "terminal (state=" + resultState + "), retrying");
                    return Result.retry();
                }

                if (mShowNotification) {
                    refreshProgressNotification();
                }

                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                    // One full poll in state 1 shows the episode armed. From then on, 0 or -1 is
                    // unexpected.
                    bounded = false;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return Result.retry();
                }
            }
        }
        // Reached only when isStopped() turned true. Retrying lets a later run pick the downloads
        // up again.
        Log.i(TAG, "headless_resume: stopped before completion, retrying");
        return Result.retry();
    }

    private String resolveRootPath() {
        final String extra = getInputData().getString(DownloadScheduler.KEY_ROOT_PATH);
        // An empty extra is treated as absent.
        if (extra != null && !extra.isEmpty()) return extra;
        return new File(getApplicationContext().getFilesDir(), "DownloadCache_MGRP").getAbsolutePath();
    }

    /** Read the notification switch and title. */
    private void initNotificationConfig() {
        mShowNotification = DownloadNotifier.resolveShowNotification();
        mNotifTitle = DownloadNotifier.resolveTitle(getApplicationContext());
    }

    /** Indeterminate progress info (setForegroundAsync before any byte is reported). */
    private ForegroundInfo buildForegroundInfo() {
        return buildForegroundInfoWithProgress(-1L, -1L);
    }

    /** Progress info for in-flight updates. {@code (-1, -1)} renders an indeterminate bar. */
    private ForegroundInfo buildForegroundInfoWithProgress(long downloaded, long total) {
        final Notification n = DownloadNotifier.buildProgress(getApplicationContext(), mNotifTitle, downloaded, total);
        // API 29+ takes an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(NOTIFICATION_ID, n,
                    DownloadNotifier.FG_SERVICE_TYPE);
        }
        return new ForegroundInfo(NOTIFICATION_ID, n);
    }

    /**
     * Fire-and-forget progress notification update from the monitor loop.
     * Best-effort; an update failure must NOT abort the monitor.
     */
    private void refreshProgressNotification() {
        // User dismissed it: leave it gone.
        if (!ProgressNotificationDismissState.shouldRefresh()) return;
        try {
            final long[] p = DownloadNotifier.activeProgress();
            final long done = (p != null && p.length >= 2) ? p[0] : -1L;
            final long total = (p != null && p.length >= 2) ? p[1] : -1L;
            // The returned future is not awaited. Only exceptions thrown synchronously reach the
            // catch.
            setForegroundAsync(buildForegroundInfoWithProgress(done, total));
        } catch (Throwable t) {
            Log.w(TAG, "DownloadWorker.refreshProgressNotification failed", t);
        }
    }
}
