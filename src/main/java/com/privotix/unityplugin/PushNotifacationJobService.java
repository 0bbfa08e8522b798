/*
 * Posts a delayed local notification when the job scheduler runs a job, using the title, body,
 * name and optional image paths carried in the job's extras. onStartJob registers a JobRun for
 * each job id in runningJobs and posts a runnable to the main looper one second later. That
 * runnable checks the context, the foreground state and the extras, then either sends a plain
 * notification or asks PushNotifacationManager.GetImage for a bitmap and sends from its callback.
 * Each path ends in finishOnce, which calls jobFinished at most once per run. onStopJob and
 * onDestroy cancel runs so pending work cannot send after the scheduler stops them.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import com.weltara.sdk.Utile;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushNotifacationJobService extends JobService {
    private static final String TAG = "PushNotifacationJobService";

    /**
     * Returns true only when a running process named exactly pkg, or pkg with the ":UnityKillsMe"
     * suffix, has foreground importance; a missing ActivityManager or process list counts as
     * background, so the notification still goes out.
     */
    public boolean isAppOnForeground(String pkg) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo process : processes)
            if ((process.processName.equals(pkg) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    || (process.processName.equals(pkg + ":UnityKillsMe") && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
                return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Stops each run still in the map so no delayed runnable or late image callback can post
        // after the service is gone; stop marks the run finished and stopped, so finishOnce skips
        // jobFinished for these runs.
        for (JobRun jobRun : runningJobs.values()) {
            jobRun.stop();
        }
        runningJobs.clear();
        super.onDestroy();
    }

    /**
     * Per-invocation state for one job id; the main-looper Handler lets the delayed runnable be
     * cancelled, and the object itself is the lock shared by stop and the image callback.
     */
    private static class JobRun {
        final JobParameters params;
        final Handler handler;
        /**
         * Set by finishOnce or stop; compareAndSet in finishOnce lets only the first of several
         * racing callers call jobFinished.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Volatile because the image callback may read it from the download thread.
         */
        volatile boolean stopped = false;
        Runnable delayedRunnable;

        JobRun(JobParameters params) {
            this.params = params;
            this.handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Synchronized on the run so it cannot interleave with the image callback's
         * send-and-finish block; once it returns, that block sees stopped and does nothing.
         */
        synchronized void stop() {
            stopped = true;
            finished.set(true);
            if (delayedRunnable != null) {
                handler.removeCallbacks(delayedRunnable);
            }
        }
    }

    /**
     * Holds the latest run for each job id; a concurrent map because finishOnce may run on the
     * download thread while the main thread starts or stops jobs.
     */
    private final ConcurrentHashMap<Integer, JobRun> runningJobs = new ConcurrentHashMap<>();
    

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        final JobRun newRun = new JobRun(jobParameters);
        // A second start for the same id finishes the older run first, so the scheduler is told
        // the old parameters are done before the new run takes the slot.
        final JobRun previousRun = runningJobs.remove(jobId);
        if (previousRun != null) {
            finishOnce(previousRun, false, "replaced by a new run");
        }
        runningJobs.put(jobId, newRun);
        // Runs on the main looper after the delay; each early return goes through finishOnce with
        // a reason, so the job never stays open when a check fails.
        newRun.delayedRunnable = new Runnable() {
            public void run() {
                try {
                    // The run may have been stopped or replaced during the one-second delay.
                    if (newRun.stopped || newRun.finished.get()) {
                        return;
                    }

                    Context ctx = getApplicationContext();
                    if (ctx == null) {
                        finishOnce(newRun, false, "application context is null");
                        return;
                    }

                    final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager == null) {
                        finishOnce(newRun, false, "notification manager is null");
                        return;
                    }

                    final String packageName = ctx.getPackageName();
                    // No notification is shown while the app is visible; the job just finishes
                    // without rescheduling.
                    if (true == isAppOnForeground(packageName)) {
                        finishOnce(newRun, false, "application is in foreground");
                        return;
                    }

                    PersistableBundle bundle = jobParameters.getExtras();
                    if (bundle == null) {
                        finishOnce(newRun, false, "job extras are null");
                        return;
                    }

                    String nameExtra = bundle.getString("name");
                    // Name is optional and only feeds the content intent; title and body are
                    // required, e.g. extras with title "Hi" and an empty body finish with
                    // "notification body is empty" and show nothing.
                    final String name = nameExtra == null ? "defaultName" : nameExtra;


                    final String title = bundle.getString("title");
                    if (title == null || title.isEmpty()) {
                        finishOnce(newRun, false, "notification title is empty");
                        return;
                    }

                    final String body = bundle.getString("body");
                    if (body == null || body.isEmpty()) {
                        finishOnce(newRun, false, "notification body is empty");
                        return;
                    }

                    final String pic_addr = bundle.getString("pic_addr", "");
                    final String local_pic_url = bundle.getString("pic_addr_local", "");

                    // With neither image path set, the notification is sent right here and the run
                    // finished; otherwise finishing moves into the image callback.
                    if (pic_addr.isEmpty() && local_pic_url.isEmpty()) {
                        DoSendNotification(ctx, notificationManager, packageName, name, title, body, null);
                        finishOnce(newRun, false, "notification sent without image");
                        return;
                    }

                    // The callback can arrive synchronously inside this runnable (local file) or
                    // later on the download thread, so it rechecks the run state itself.
                    PushNotifacationManager.GetImage(local_pic_url, pic_addr, new PushNotifacationManager.ImageResult() {
                        @Override
                        public void OnImageResult(Bitmap bitmap) {
                            // Holding the run's lock keeps stop from slipping between the check
                            // and the send; a null bitmap still sends a plain notification, e.g. a
                            // failed download finishes with "notification sent after image load
                            // failed".
                            synchronized (newRun) {
                                if (newRun.stopped || newRun.finished.get()) {
                                    return;
                                }
                                try {
                                    DoSendNotification(ctx, notificationManager, packageName, name, title, body, bitmap);
                                    finishOnce(newRun, false, bitmap == null ? "notification sent after image load failed" : "notification sent with image");
                                } catch (Exception e) {
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "OnImageResult Exception " + e);
                                    }
                                    finishOnce(newRun, false, "image callback failed");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    e.printStackTrace();
                    finishOnce(newRun, false, "job execution failed");
                }
            }
        };

        // Execute the call after small delay
        newRun.handler.postDelayed(newRun.delayedRunnable, 1000);

        // Log the start when in debug mode
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob, jobId=" + jobId);
        }

        // The job keeps running until finishOnce reports it finished
        return true;
    }

    /**
     * Called when the scheduler decides to stop the job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Stopping cancels the pending runnable and makes finishOnce and the image callback return
        // early, so jobFinished is not called after the scheduler has ended the job.
        final JobRun jobRun = runningJobs.remove(jobParameters.getJobId());
        if (jobRun != null) {
            jobRun.stop();
        }

        // Log the stop when in debug mode
        if (Utile.isDebug()) {
            String reasonLog = "";
            // getStopReason exists only from API level S.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                reasonLog = ", stopReason=" + jobParameters.getStopReason();
            }
            Utile.LogDebug(TAG, "onStopJob, jobId=" + jobParameters.getJobId() + reasonLog);
        }

        // Don't reschedule the stopped job
        return false;
    }

    /**
     * The first caller wins the compareAndSet and reports completion; a stopped run is skipped
     * because the scheduler already ended it. Each call in this class passes false for
     * wantsReschedule.
     */
    private void finishOnce(JobRun jobRun, boolean wantsReschedule, String reason) {
        if (jobRun.stopped || !jobRun.finished.compareAndSet(false, true)) {
            return;
        }
        if (jobRun.delayedRunnable != null) {
            jobRun.handler.removeCallbacks(jobRun.delayedRunnable);
        }
        // The two-argument remove deletes the entry only if it still maps to this run, so a newer
        // run under the same id is kept.
        runningJobs.remove(jobRun.params.getJobId(), jobRun);
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "jobFinished, jobId=" + jobRun.params.getJobId() + ", reason=" + reason);
        }
        jobFinished(jobRun.params, wantsReschedule);
    }

    private void DoSendNotification(Context ctx, NotificationManager notificationManager, String packageName, String name, String title, String body, Bitmap bitmap) {
        // getIdentifier returns 0 when no drawable named "not" exists, and then the
        // "ic_stat_onesignal_default" drawable is tried instead.
        int iconId = ctx.getResources().getIdentifier("not", "drawable", packageName);
        if (iconId == 0) {
            iconId = ctx.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", ctx.getPackageName());
        }

        String channelId = PushNotification.getChannelId(ctx);
        PendingIntent contentIntent = PushNotification.getHandleNotificationPendingIntent(ctx, name);

        // notify replaces any notification already shown under the same id, so the id source
        // decides whether notifications stack or overwrite.
        int id = PushNotification.incNotifacationId();

        Notification.Builder builder = new Notification.Builder(ctx, channelId)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(title)
                .setSmallIcon(iconId)
                .setGroup("_NOTIFACATIONS_")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setChannelId(channelId);

        // With a bitmap, the builder's default layout is replaced by a custom view holding title,
        // body, the small icon and the bitmap in the bg view.
        if (bitmap != null) {
            RemoteViews remoteView = new RemoteViews(getPackageName(), com.weltara.sdk.R.layout.remoteviews);
            remoteView.setTextViewText(com.weltara.sdk.R.id.title, title);
            remoteView.setTextViewText(com.weltara.sdk.R.id.text, body);
            remoteView.setImageViewResource(com.weltara.sdk.R.id.image, iconId);
            remoteView.setImageViewBitmap(com.weltara.sdk.R.id.bg, bitmap);
            builder.setCustomContentView(remoteView);
        }
        Notification notif = builder.build();
        notificationManager.notify(id, notif);
    }

}
