package com.norvaren.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Self-hosted background-download service. It enters the foreground only when
 * Android accepts the foreground request, and runs a monitor thread until the
 * native background episode reaches a terminal state, the generation is
 * retired, or the system stops it.
 */
public class DownloadService extends Service {
    private static final String TAG = "MGRP";
    private static final int NOTIFICATION_ID = DownloadNotifier.NOTIFICATION_ID;
    private static final long POLL_INTERVAL_MS = DownloadNotifier.POLL_INTERVAL_MS;

    /**
     * Guards against running two monitors: set with compareAndSet(false, true) just before a
     * launch, and cleared when a launch fails, when a monitor exit is handled, and in onDestroy.
     */
    private final AtomicBoolean mMonitorStarted = new AtomicBoolean(false);
    /**
     * Shared by reportFinished and finishTimedOut, so the scheduler hears at most one finish or
     * timeout per delivery. It is cleared on every onStartCommand and set directly when
     * tryFinishService accepts the exit.
     */
    private final AtomicBoolean mFinishedReported = new AtomicBoolean(false);

    /**
     * The monitor thread, when one is running. Held so onDestroy and explicit
     * stops can interrupt it for a prompt exit.
     */
    private volatile Thread mMonitorThread;

    /** Set when an explicit stop, a timeout or onDestroy retires the monitor. */
    private volatile boolean mStopRequested = false;

    /**
     * Latched by onDestroy: the system may invoke lifecycle entry points after
     * we are gone. Once true, never start a new monitor.
     */
    private boolean mDestroyed = false;

    /** The start_id + host generation whose onStartCommand is current. Set BEFORE the monitor launches. */
    private volatile StartState mStartState = new StartState(-1, 0);

    /**
     * Created lazily by getMainHandler. The first call comes from onStartCommand on the main
     * thread.
     */
    private Handler mMainHandler;

    /**
     * Immutable, and replaced as a whole through the volatile mStartState, so a reader never pairs
     * one delivery's startId with another's hostGen.
     */
    static final class StartState {
        final int startId;
        final int hostGen;
        StartState(int startId, int hostGen) {
            this.startId = startId;
            this.hostGen = hostGen;
        }
    }

    /**
     * Whether the progress notification is currently the active foreground
     * notification.
     */
    private final AtomicBoolean mIsForeground = new AtomicBoolean(false);

    /**
     * Toggle the foreground-service notification on App switch.
     *   - BACKGROUND : post the progress notification (if not already shown)
     *   - FOREGROUND : dismiss it
     */
    private final AppStatusManager.AppSwitchListener mAppSwitchListener =
            new AppStatusManager.AppSwitchListener() {
                @Override
                public void onStatusChanged(AppStatusManager.AppStatus status) {
                    if (status == AppStatusManager.AppStatus.BACKGROUND) {
                        promoteToForeground();
                    } else {
                        demoteFromForeground();
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mDestroyed = false;
        final StartState prev = mStartState;
        // A missing extra or a null intent keeps the previous generation. For example, with
        // prev.hostGen 4 and no "mgrp_host_gen" extra, the result is 4.
        final int hostGen = intent != null
                ? intent.getIntExtra(DownloadScheduler.KEY_HOST_GEN, prev.hostGen)
                : prev.hostGen;
        final StartState current = new StartState(startId, hostGen);
        mStartState = current;
        // Each delivery re-arms the monitor loop and allows one fresh finish report.
        mStopRequested = false;
        mFinishedReported.set(false);

        final Notification startNotification = intent == null
                ? null
                : intent.getParcelableExtra(DownloadScheduler.KEY_START_NOTIFICATION);
        // A start notification means the service must enter the foreground now.
        // retireAfterPromotion is consulted only after startForeground succeeded. If either check
        // fails, the delivery is torn down before the listener is registered or a monitor starts.
        if (startNotification != null
                && (!enterForeground(startNotification)
                || DownloadScheduler.retireAfterPromotion(current.hostGen))) {
            mStopRequested = true;
            // Wakes any monitor left from an earlier delivery. With mStopRequested set, its exit
            // ends in teardown.
            interruptMonitorThread();
            teardown(current);
            return Service.START_NOT_STICKY;
        }

        // onStartCommand runs on the main thread; registering here keeps the
        // listener list touched from the main thread.
        AppStatusManager.getInstance().addListener(mAppSwitchListener);

        // Promote or demote the notification immediately to whatever state we
        // are currently in, then the listener above keeps it following.
        final boolean background =
                AppStatusManager.getInstance().getStatus()
                        == AppStatusManager.AppStatus.BACKGROUND;
        // Started with a notification while the app is visible: drop it now that the foreground
        // start is satisfied. Started without one while in the background: post one.
        if (startNotification != null && !background) {
            demoteFromForeground();
        } else if (startNotification == null && background) {
            promoteToForeground();
        }

        // Create the main-thread Handler here, on the main thread, before the
        // monitor can need it to post its exit.
        getMainHandler();

        MgrpNative.ensureLoaded();

        // Idempotent: redeliveries update startId and notification state only;
        // an already-running monitor keeps running.
        if (mMonitorStarted.compareAndSet(false, true)) {
            // The result is not needed here. On failure launchMonitorThread has already torn the
            // delivery down.
            launchMonitorThread(current);
        }

        // Not sticky: the system never restarts this service without an Intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns null only when there is no main Looper. Callers then handle the exit on the calling
     * thread.
     */
    private Handler getMainHandler() {
        Handler h = mMainHandler;
        if (h == null) {
            final Looper lo = Looper.getMainLooper();
            if (lo != null) {
                h = new Handler(lo);
                mMainHandler = h;
            }
        }
        return h;
    }

    /**
     * Start the detached monitor thread. Returns false ONLY when it failed to
     * launch; in that case the start has been fully torn down (reported, cleared,
     * stopped) and the caller must not proceed. Any later exit is posted by the
     * monitor loop itself.
     */
    private boolean launchMonitorThread(StartState state) {
        try {
            // Assigned before start() so the identity check in onMonitorExited matches this thread
            // even if it exits at once.
            mMonitorThread = new Thread(this::monitorLoop, "mgrp-bg-service");
            mMonitorThread.start();
            return true;
        } catch (OutOfMemoryError | RuntimeException t) {
            mMonitorThread = null;
            // Cleared so a later onStartCommand or monitor exit can launch again.
            mMonitorStarted.set(false);
            Log.w(TAG, "DownloadService: failed to start monitor thread", t);
            teardown(state);
            return false;
        }
    }

    /**
     * Polls the native background-download state until the episode reaches a
     * terminal state, a stop is requested, or the thread is interrupted, keeping
     * the progress notification up to date meanwhile.
     */
    private void monitorLoop() {
        final Context appCtx = getApplicationContext();
        // Read once per monitor thread. A changed setting applies only to the next monitor.
        final boolean showNotification = DownloadNotifier.resolveShowNotification();
        final String notifTitle = DownloadNotifier.resolveTitle(appCtx);
        final Thread myThread = Thread.currentThread();

        // The delivery and request generation last observed by the loop; the
        // exit is decided against these.
        StartState state = mStartState;
        // Initialised before the loop so the exit has valid values even when mStopRequested is
        // already true and the loop never runs.
        int requestGen = DownloadScheduler.currentBasicRequestGen();

        // The lease is released by try-with-resources on every path out of the loop, including
        // each break.
        try (BackgroundTerminalConsumer.Lease lease =
                BackgroundTerminalConsumer.acquire()) {
            while (!mStopRequested) {
                // Re-read every iteration, so the exit carries the delivery and request generation
                // current when the terminal state was seen.
                requestGen = DownloadScheduler.currentBasicRequestGen();
                state = mStartState;
                final int resultState;
                try {
                    resultState = lease.take(
                            MgrpNative::nativeTakeBackgroundDownloadState);
                } catch (UnsatisfiedLinkError ule) {
                    Log.w(TAG, "DownloadService: native library not loaded", ule);
                    // Ends the loop, and the exit is handled like any other break.
                    break;
                }
                // 2: every download finished.
                if (resultState == MgrpNative.BACKGROUND_DOWNLOAD_SUCCEEDED) {
                    Log.i(TAG, "bg_service: all downloads finished");
                    // Only post the completion while the service is in the foreground.
                    if (showNotification && mIsForeground.get()) {
                        DownloadNotifier.postCompleted(appCtx, notifTitle);
                    }
                    break;
                }
                // 3: the episode ended with at least one download not succeeding.
                if (resultState == MgrpNative.BACKGROUND_DOWNLOAD_UNSUCCESSFUL) {
                    Log.w(TAG, "bg_service: background episode ended without all downloads succeeding");
                    break;
                }
                // 1: the episode is still running; anything else is unexpected.
                if (resultState != MgrpNative.BACKGROUND_DOWNLOAD_ACTIVE) {
                    Log.w(TAG, "bg_service: no proven background episode terminal (state=" + resultState + ")");
                    break;
                }

                // Refresh only while in the foreground. After a demotion the loop keeps polling
                // without re-posting.
                if (showNotification && mIsForeground.get()) {
                    refreshNotification(appCtx, notifTitle);
                }

                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag, which Thread.sleep cleared when it threw.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Hand the exit to the main thread, where onStartCommand also runs; if
        // posting is impossible, handle it on this thread.
        final Handler h = getMainHandler();
        // Effectively final copies for the posted lambda.
        final StartState termState = state;
        final int termRequestGen = requestGen;
        // Handler.post returns false when the main Looper is quitting. The exit then runs on this
        // thread.
        if (h == null || !h.post(() -> onMonitorExited(myThread, termState, termRequestGen))) {
            onMonitorExited(myThread, state, requestGen);
        }
    }

    /**
     * Main-thread handling of a monitor exit. Ignored after {@link #onDestroy()}
     * (which latches {@code mDestroyed}) or when a newer monitor has replaced
     * this thread. Without an explicit stop, the service stops if the exit
     * belongs to the current delivery and the scheduler lets it finish;
     * otherwise a monitor is relaunched for the current delivery. After an
     * explicit stop, the delivery is torn down.
     */
    private void onMonitorExited(Thread me, StartState state, int requestGen) {
        // Ignores exits after destruction and exits of a monitor that a newer one has replaced.
        if (mDestroyed || mMonitorThread != me) return;
        mMonitorThread = null;
        mMonitorStarted.set(false);
        final StartState cur = mStartState;
        if (!mStopRequested) {
            // Finish only if no newer onStartCommand arrived since the loop last read mStartState
            // and the scheduler accepts both generations. Otherwise a fresh monitor is launched
            // for the current delivery.
            if (state.startId == cur.startId
                    && DownloadScheduler.tryFinishService(state.hostGen, requestGen)) {
                // Marked directly so onDestroy's reportFinished does not report this delivery
                // again.
                mFinishedReported.set(true);
                mIsForeground.set(false);
                stopForegroundNotification();
                // stopSelf(int) stops the service only if startId is still the most recent start
                // ID.
                stopSelfForStartId(state.startId);
                return;
            }
            if (mMonitorStarted.compareAndSet(false, true)) {
                launchMonitorThread(cur);
            }
            return;
        }
        // After an explicit stop, teardown reports the finish unless one was already reported.
        teardown(state);
    }

    /**
     * Refresh the progress notification in place from inside the monitor thread.
     * Uses notify() (not startForeground) since the service is already in
     * foreground-service mode.
     */
    private void refreshNotification(Context appCtx, String notifTitle) {
        // User dismissed it: leave it gone.
        if (!ProgressNotificationDismissState.shouldRefresh()) return;
        try {
            final long[] p = DownloadNotifier.activeProgress();
            // Fewer than two elements, or a null array, gives -1/-1, which renders an
            // indeterminate bar.
            final long done = (p != null && p.length >= 2) ? p[0] : -1L;
            final long total = (p != null && p.length >= 2) ? p[1] : -1L;
            final Notification n = DownloadNotifier.buildProgress(appCtx, notifTitle, done, total);
            final NotificationManager nm =
                    (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checked again after the build because the app may have come forward, or the user
            // dismissed the notification, in the meantime.
            if (nm == null || !mIsForeground.get()) return;
            if (!ProgressNotificationDismissState.shouldRefresh()) return;
            nm.notify(NOTIFICATION_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "DownloadService.refreshNotification failed", t);
        }
    }

    /**
     * Promote the service to a foreground service by posting the progress
     * notification. A call while already in the foreground is a no-op.
     */
    private void promoteToForeground() {
        if (mIsForeground.get()) return;
        final Context appCtx = getApplicationContext();
        try {
            // Posted indeterminate (-1, -1) until the monitor's next refresh supplies numbers.
            enterForeground(DownloadNotifier.buildProgress(
                    appCtx, DownloadNotifier.resolveTitle(appCtx), -1L, -1L));
        } catch (Throwable t) {
            Log.w(TAG, "DownloadService: failed to build progress notification", t);
        }
    }

    private boolean enterForeground(Notification notification) {
        try {
            // Called before startForeground so an earlier dismissal does not suppress refreshes of
            // this new notification.
            ProgressNotificationDismissState.beginPresentation();
            // API 29+ takes an explicit foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        DownloadNotifier.FG_SERVICE_TYPE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Set only after startForeground has returned.
            mIsForeground.set(true);
            return true;
        } catch (Throwable t) {
            // startForeground can be rejected; report the failure to the caller.
            mIsForeground.set(false);
            Log.w(TAG, "DownloadService.promoteToForeground failed", t);
            return false;
        }
    }

    /**
     * Drop out of the foreground state (App moved to foreground), keeping the
     * service running but removing the notification from the shade.
     */
    private void demoteFromForeground() {
        // compareAndSet lets only one caller remove the notification. The call is a no-op when not
        // in the foreground.
        if (!mIsForeground.compareAndSet(true, false)) return;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
            final NotificationManager nm = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Also cancels by the same ID, which covers a copy posted through notify() by
            // refreshNotification.
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        } catch (Throwable t) {
            Log.w(TAG, "DownloadService.demoteFromForeground failed", t);
        }
    }

    /** Remove the foreground notification (the service is stopping). Best-effort. */
    private void stopForegroundNotification() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable t) {
            // Teardown is best-effort; never let a notification-manager failure
            // skip reportFinished/stopSelf.
        }
    }

    /**
     * Interrupting wakes the monitor from its 3000 ms sleep so it exits without waiting out the
     * poll.
     */
    private void interruptMonitorThread() {
        final Thread t = mMonitorThread;
        if (t != null) t.interrupt();
    }

    /**
     * A negative startId is the -1 placeholder from before any delivery. stopSelf() then stops
     * regardless of start ID.
     */
    private void stopSelfForStartId(int startId) {
        if (startId >= 0) {
            stopSelf(startId);
        } else {
            stopSelf();
        }
    }

    /** Run the finished-report + remove foreground notification + stopSelf cleanup. */
    private void teardown(StartState state) {
        // The flag is cleared first so the monitor stops refreshing. The finish is reported before
        // stopSelf.
        mIsForeground.set(false);
        stopForegroundNotification();
        reportFinished(state.hostGen);
        stopSelfForStartId(state.startId);
    }

    /** Idempotent. Tells the scheduler this service finished. */
    private void reportFinished(int startGen) {
        // Because mFinishedReported is shared, a finish is not reported after a timeout has been,
        // and the reverse.
        if (mFinishedReported.compareAndSet(false, true)) {
            DownloadScheduler.onServiceFinished(startGen);
        }
    }

    /** Idempotent. Tells the scheduler this service timed out. */
    private void finishTimedOut(int startGen, int requestGen) {
        if (mFinishedReported.compareAndSet(false, true)) {
            DownloadScheduler.onServiceTimedOut(startGen, requestGen);
        }
    }

    /**
     * Called by the system when a time-limited foreground service type exceeds its allowance.
     */
    @Override
    public void onTimeout(int startId, int fgServiceType) {
        // Leave the foreground, stop the monitor and the service, then report
        // the timeout for the current host generation.
        mStopRequested = true;
        mIsForeground.set(false);
        stopForegroundNotification();
        interruptMonitorThread();
        // Captured before stopSelf so the timeout carries the request generation seen at this
        // moment.
        final int requestGen = DownloadScheduler.currentBasicRequestGen();
        stopSelf();
        // A later onDestroy then finds mFinishedReported set and reports nothing more.
        finishTimedOut(mStartState.hostGen, requestGen);
    }

    @Override
    public void onDestroy() {
        // Set first, so a monitor exit posted after this point is ignored.
        mDestroyed = true;
        AppStatusManager.getInstance().removeListener(mAppSwitchListener);
        mStopRequested = true;
        interruptMonitorThread();
        // Lets a later start on this same instance launch a monitor again.
        mMonitorStarted.set(false);
        // No-op if a finish was already reported.
        reportFinished(mStartState.hostGen);
        super.onDestroy();
    }
}
