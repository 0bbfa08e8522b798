package com.norvaren.downloader;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Routes an enqueued background download to the host for its tier: the expedited
 * {@link DownloadWorker} or the basic long-running {@link DownloadService}.
 *
 * <p>A worker-tier request stops an active service host and enqueues the unique
 * WorkManager task {@link #UNIQUE_WORK_NAME}. A basic-tier request is skipped while
 * that worker is {@code ENQUEUED}/{@code RUNNING}/{@code BLOCKED}, and is folded into
 * the already-active service host instead of starting another one.
 *
 * <p>A service started with {@code startForegroundService} is awaiting promotion
 * until it calls {@link #retireAfterPromotion}; a stop requested in that window is
 * deferred until then. Each service start gets a new generation, so callbacks from a
 * stale service instance are ignored. A request counter lets a request absorbed while
 * the service is shutting down restart the service once.
 */
public final class DownloadScheduler {

    private static final String TAG = "MGRP";

    /** Unique WorkManager work name for the expedited host — one live worker/host. */
    public static final String UNIQUE_WORK_NAME = "mgrp_bg_download";

    /** Input data / extra key carrying the captured extraction-root absolute path. */
    public static final String KEY_ROOT_PATH = "mgrp_root_path";

    /** Extra key carrying the service host generation. */
    public static final String KEY_HOST_GEN = "mgrp_host_gen";
    /** Notification resolved before a basic-tier promotion host is started. */
    static final String KEY_START_NOTIFICATION = "mgrp_start_notification";

    // Guarded by the scheduler class lock.
    private static String sLastBasicRootPath;
    /**
     * Bumped on every start, every stop and every timeout. Service callbacks carrying an older
     * value are stale and ignored.
     */
    private static int sServiceGen;
    /**
     * Counts accepted and absorbed basic-tier requests. The service compares a snapshot of it to
     * see whether work arrived after it went idle.
     */
    private static int sBasicRequestGen;
    private static boolean sServiceActive;
    /**
     * True from an accepted startForegroundService until retireAfterPromotion runs for that
     * generation.
     */
    private static boolean sAwaitingPromotion;
    /**
     * A stop requested while awaiting promotion. It is acted on only in retireAfterPromotion.
     */
    private static boolean sRetireAfterPromotion;

    private DownloadScheduler() {}

    /**
     * Arm the background host for the captured root and requested tier.
     * {@code unmeteredOnly} selects the network constraint of the worker host.
     */
    public static void enqueueBackgroundDownload(
        String nativeRootPath,
        boolean unmeteredOnly,
        boolean useWorker) {
        try {
            // The same class lock guards the static synchronized callbacks, so routing and service
            // callbacks never interleave.
            synchronized (DownloadScheduler.class) {
                if (useWorker) {
                    // The service host is stopped, or its stop deferred, before the worker is
                    // enqueued, keeping one host at a time.
                    if (sServiceActive) stopServiceHost();
                    enqueueWorkerHost(nativeRootPath, unmeteredOnly);
                    return;
                }
                // This waits up to 2 s while holding the class lock, so service callbacks block
                // meanwhile.
                WorkerState worker = queryWorkerState();
                // Only ACTIVE skips the basic tier. UNKNOWN proceeds as if no worker exists.
                if (worker == WorkerState.ACTIVE) return;
                if (absorbBasicArmingIfServiceActiveLocked(nativeRootPath, worker)) return;
                startServiceHost(nativeRootPath);
            }
        } catch (Throwable t) {
            Log.w(TAG, "DownloadScheduler.enqueueBackgroundDownload failed", t);
        }
    }

    /**
     * Absorb a basic-tier arming into an already-active service host. While a stop is
     * deferred until promotion, the request only counts (and cancels that stop) when
     * no worker is active. Callers must hold the scheduler lock.
     */
    static boolean absorbBasicArmingIfServiceActiveLocked(
        String nativeRootPath,
        WorkerState worker) {
        if (!sServiceActive) return false;
        // A deferred stop means a worker request took over. Only a confirmed INACTIVE worker
        // revives the service. ACTIVE or UNKNOWN keep the stop pending but still start nothing
        // new.
        if (sAwaitingPromotion && sRetireAfterPromotion) {
            if (worker == WorkerState.INACTIVE) {
                sRetireAfterPromotion = false;
                sLastBasicRootPath = nativeRootPath;
                ++sBasicRequestGen;
            }
            return true;
        }
        sLastBasicRootPath = nativeRootPath;
        ++sBasicRequestGen;
        return true;
    }

    private static void enqueueWorkerHost(String nativeRootPath, boolean unmeteredOnly) {
        Constraints constraints =
            new Constraints.Builder()
                .setRequiredNetworkType(resolveNetworkType(unmeteredOnly))
                .setRequiresBatteryNotLow(true)
                .build();

        Data.Builder input = new Data.Builder();
        // A null root is left out of the input data instead of being stored as null.
        if (nativeRootPath != null) {
            input.putString(KEY_ROOT_PATH, nativeRootPath);
        }

        OneTimeWorkRequest request =
            new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(input.build())
                .build();

        // KEEP leaves an already enqueued or running worker in place. This request, with its
        // constraints, is then dropped.
        WorkManager.getInstance()
            .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    /** State of the unique worker: ACTIVE if enqueued/running/blocked, UNKNOWN if the query failed. */
    enum WorkerState { ACTIVE, INACTIVE, UNKNOWN }

    static WorkerState queryWorkerState() {
        try {
            List<WorkInfo> infos =
                WorkManager.getInstance()
                    .getWorkInfosForUniqueWork(UNIQUE_WORK_NAME)
                    .get(2, TimeUnit.SECONDS);
            if (infos != null) {
                for (WorkInfo wi : infos) {
                    WorkInfo.State s = wi.getState();
                    // SUCCEEDED, FAILED and CANCELLED work counts as inactive.
                    if (s == WorkInfo.State.ENQUEUED
                            || s == WorkInfo.State.RUNNING
                            || s == WorkInfo.State.BLOCKED) {
                        return WorkerState.ACTIVE;
                    }
                }
            }
            return WorkerState.INACTIVE;
        } catch (Throwable ignored) {
            return WorkerState.UNKNOWN; // fail-open to the Service tier
        }
    }

    private static void startServiceHost(String nativeRootPath) {
        Context ctx = AppContextHolder.get();
        // Without a context no scheduler state changes, so the next request tries again.
        if (ctx == null) {
            Log.w(
                TAG,
                "DownloadScheduler: no app context for basic-tier Service "
                    + "(background keep-alive skipped; in-process download still runs)");
            return;
        }
        // The generation is taken before the start attempt, so a failed start still moves past any
        // older instance's callbacks.
        int generation = ++sServiceGen;
        Intent intent = new Intent(ctx, DownloadService.class);
        if (nativeRootPath != null) intent.putExtra(KEY_ROOT_PATH, nativeRootPath);
        intent.putExtra(KEY_HOST_GEN, generation);
        // A plain start is used while the app is in the foreground; otherwise the
        // service is started as a foreground service.
        boolean eligible = AppStatusManager.getInstance().getStatus()
                == AppStatusManager.AppStatus.FOREGROUND;

        try {
            ComponentName started;
            if (eligible) {
                started = ctx.startService(intent);
            } else {
                // The notification is prepared before the start. Any permission, type or channel
                // failure lands in the catch below, and no service is started.
                intent.putExtra(KEY_START_NOTIFICATION,
                    prepareForegroundStart(ctx, intent.getComponent()));
                started = ctx.startForegroundService(intent);
            }

            // A null component means the system did not accept the start.
            boolean accepted = started != null;
            sServiceActive = accepted;
            // Only a foreground start must still reach startForeground. A plain start is never
            // awaiting promotion.
            sAwaitingPromotion = !eligible && accepted;
            sRetireAfterPromotion = false;
            if (accepted) {
                sLastBasicRootPath = nativeRootPath;
                // The initial request is counted too, matching absorbed requests.
                ++sBasicRequestGen;
            }
        } catch (Throwable t) {
            sServiceActive = false;
            sAwaitingPromotion = false;
            sRetireAfterPromotion = false;
            Log.w(
                TAG,
                "DownloadScheduler.startServiceHost failed "
                    + "(basic keep-alive skipped; in-process download still runs)",
                t);
        }
    }

    /**
     * Check the foreground-service permissions and service type before starting the
     * host, and build its initial notification.
     */
    private static Notification prepareForegroundStart(Context context, ComponentName component)
        throws PackageManager.NameNotFoundException {
        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && targetSdk >= Build.VERSION_CODES.P
                && context.checkSelfPermission(android.Manifest.permission.FOREGROUND_SERVICE)
                    != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("DownloadService requires FOREGROUND_SERVICE");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Throws NameNotFoundException if the component is not declared, and the caller's
            // catch handles it.
            ServiceInfo service = context.getPackageManager().getServiceInfo(component, 0);
            if ((service.getForegroundServiceType()
                        & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) == 0) {
                throw new IllegalStateException(
                    "DownloadService requires the dataSync service type");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && targetSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && context.checkSelfPermission(
                    android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                    != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                "DownloadService requires FOREGROUND_SERVICE_DATA_SYNC");
        }
        return DownloadNotifier.buildInitial(
            context, context.getString(R.string.mgrp_notif_downloading));
    }

    private static void stopServiceHost() {
        if (sAwaitingPromotion) {
            // The promotion host must still call startForeground; defer the stop until
            // retireAfterPromotion is called for this generation.
            sRetireAfterPromotion = true;
            return;
        }
        sServiceActive = false;
        // The bump makes callbacks from the stopped instance stale.
        ++sServiceGen;
        Context ctx = AppContextHolder.get();
        if (ctx != null) {
            try {
                ctx.stopService(new Intent(ctx, DownloadService.class));
            } catch (Throwable ignored) {
            }
        }
    }

    /** Resolve the deferred stop belonging to the exact promotion start. */
    static synchronized boolean retireAfterPromotion(int hostGen) {
        // Only the generation that is still current may clear the promotion window.
        if (hostGen != sServiceGen) return false;
        sAwaitingPromotion = false;
        boolean stopNow = sRetireAfterPromotion;
        sRetireAfterPromotion = false;
        if (stopNow) {
            sServiceActive = false;
            // When true the caller must stop itself. The bump marks that instance stale for its
            // later callbacks.
            ++sServiceGen;
        }
        return stopNow;
    }

    /** The current basic-tier request counter. */
    static synchronized int currentBasicRequestGen() {
        return sBasicRequestGen;
    }

    /**
     * Decide whether the service may finish. A stale generation always may; the
     * current one may not while a basic-tier request arrived after
     * {@code requestGenAtIdle} was captured.
     */
    static synchronized boolean tryFinishService(int hostGen, int requestGenAtIdle) {
        if (hostGen != sServiceGen) return true;
        // For example, idle captured at 5 and the counter now at 6 means a request arrived, so the
        // service keeps running.
        if (sServiceActive && requestGenAtIdle != sBasicRequestGen) return false;
        sServiceActive = false;
        sAwaitingPromotion = false;
        sRetireAfterPromotion = false;
        return true;
    }

    /**
     * Retire the exact timed-out service generation; a stale generation is ignored.
     * Returns {@code true} when a request was absorbed after {@code requestGenAtTimeout}
     * and the host should be started again. Callers must hold the scheduler lock.
     */
    static boolean finishTimedOutSlotLocked(int hostGen, int requestGenAtTimeout) {
        if (hostGen != sServiceGen) return false;
        // A relaunch is needed only when a request was absorbed after the timeout snapshot and the
        // host was still active.
        boolean relaunch = sServiceActive && requestGenAtTimeout != sBasicRequestGen;
        sServiceActive = false;
        sAwaitingPromotion = false;
        sRetireAfterPromotion = false;
        // The generation is bumped even without a relaunch. startServiceHost then bumps it again.
        ++sServiceGen;
        return relaunch;
    }

    static void onServiceTimedOut(int hostGen, int requestGenAtTimeout) {
        synchronized (DownloadScheduler.class) {
            if (finishTimedOutSlotLocked(hostGen, requestGenAtTimeout)) {
                // The relaunch reuses the root from the most recent accepted or absorbed basic
                // request, still under the lock.
                startServiceHost(sLastBasicRootPath);
            }
        }
    }

    /** Clear the service state when the current generation's service is destroyed. */
    static void onServiceFinished(int hostGen) {
        synchronized (DownloadScheduler.class) {
            // A destroy from a stale generation leaves the current host's state alone.
            if (hostGen == sServiceGen) {
                sServiceActive = false;
                sAwaitingPromotion = false;
                sRetireAfterPromotion = false;
            }
        }
    }

    /** The network constraint the enqueued {@code OneTimeWorkRequest} should carry. */
    public static NetworkType resolveNetworkType(boolean unmeteredOnly) {
        if (unmeteredOnly) {
            return NetworkType.UNMETERED;
        }
        return NetworkType.CONNECTED;
    }
}
