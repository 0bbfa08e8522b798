/*
 * Holds a process-wide singleton that tracks the current Activity through a weak reference and
 * uses it as the context for UI work: toasts, vibration and progress notifications.
 * setCurrentActivity must be called before the other methods can reach an Activity;
 * getCurrentActivity returns null if none was set or it has been collected. runTaskOnUIThread is
 * the shared dispatcher: it runs a task inline on the main thread, otherwise posts it to the
 * current Activity, and starts a new thread when there is no Activity. UpdateNotification parses a
 * JSON description and posts a progress notification through that dispatcher.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityUtil {

    private static final String TAG = "ActivityUtil";
    /**
     * Weak so the tracked Activity can still be garbage-collected after it finishes;
     * setCurrentActivity replaces it but nothing clears it.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;
    /**
     * Reassigned on every UpdateNotification run, so these fields hold only the most recent
     * builder, manager and notification.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    Notification notify;

    private static ActivityUtil mInstance = new ActivityUtil();

    private ActivityUtil() {

    }

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    /**
     * A null argument is logged with the caller's stack trace and leaves the previously stored
     * Activity in place.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "setCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
            return;
        }
        Log.d(TAG, "setCurrentActivity, activity: " + activity.toString());
        this.sCurrentActivityWeakRef = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (this.sCurrentActivityWeakRef != null && this.sCurrentActivityWeakRef.get() != null) {
            currentActivity = this.sCurrentActivityWeakRef.get();
        }
        // The logged stack trace shows which caller asked for the Activity when none was
        // available.
        if (currentActivity == null) {
            Log.w(TAG, "getCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
        }
        return currentActivity;
    }

    public static void runTaskOnUIThread(Runnable runnable) {
        // Already on the main thread, so the task runs synchronously and nothing is queued.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        Activity activity = ActivityUtil.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            // Without an Activity the task runs on a new worker thread rather than the main
            // thread, so the runnable must cope with that; ShowToast and UpdateNotification catch
            // every Throwable.
            new Thread(runnable).start();
        }
    }

    public void ShowToast(final String sContent) {
        runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, such as a null current Activity, is swallowed and no toast
                    // appears.
                    Toast.makeText(getInstance().getCurrentActivity(), sContent, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Renders a Throwable's stack trace as text, returning an empty string if printing fails;
     * callers here pass a fresh Throwable to capture the current call path for logging.
     */
    public static String getStackTrace(Throwable th) {
        Writer sw = null;

        PrintWriter pw = null;
        String sStackTrace  = "";

        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            sStackTrace = sw.toString();
        }
        catch (Throwable e) {}

        if (pw != null) {
            try {
                pw.close();
            }
            catch (Throwable e) {}
        }

        if (sw != null) {
            try {
                sw.close();
            }
            catch (Throwable e) {}
        }
        return sStackTrace;
    }

    /**
     * Expects ntf_id and ntf_progress as numeric strings, ntf_title and ntf_content, and the
     * optional keys ntf_channel_id, ntf_channel_name and ntf_vibrate_end. Posting again with the
     * same ntf_id replaces the earlier notification instead of adding another.
     */
    public void UpdateNotification(String ntfJson) {
        class NotificationTask implements Runnable {
            NotificationTask() {
            }

            public void run() {
                try {

                    Activity activity = getInstance().getCurrentActivity();
                    HashMap<String, Object> hashMap = JsonUtil.jsonToHashMap(new JSONObject(ntfJson));

                    String ntf_id = (String) hashMap.get("ntf_id");
                    // The id also serves as the PendingIntent request code. A missing or
                    // non-numeric id throws, and the whole update is logged and skipped.
                    int notificationId = Integer.valueOf(ntf_id).intValue();
                    String ntf_title = (String) hashMap.get("ntf_title");
                    String ntf_content = (String) hashMap.get("ntf_content");

                    // A missing channel id or channel name falls back to the package name.
                    String ntf_channel_id="";
                    if (hashMap.get("ntf_channel_id")==null)
                    {
                        ntf_channel_id=activity.getPackageName();
                    }
                    else
                        ntf_channel_id =(String) hashMap.get("ntf_channel_id");
                    String ntf_channel_name="";
                    if (hashMap.get("ntf_channel_name")==null)
                    {
                        ntf_channel_name=activity.getPackageName();
                    }
                    else
                        ntf_channel_name = (String) hashMap.get("ntf_channel_name");
                    Object ntf_vibrate_end = hashMap.get("ntf_vibrate_end");

                    boolean isVibrate= false;
                    // Only the string "true" enables vibration; a JSON boolean true reaches the
                    // map as a Boolean and does not match.
                    if ("true".equals(ntf_vibrate_end))
                        isVibrate =true;
                    String ntf_progress = (String) hashMap.get("ntf_progress");
                    int progress = Integer.valueOf(ntf_progress).intValue();
                    // Values outside 0..100 are reset to 0, so 150 shows an empty bar.
                    if ((progress>100)||(progress<0))
                        progress=0;
                    // Tapping the notification starts the app through its launcher intent.
                    Intent resultIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    PendingIntent contentIntent = PendingIntent.getActivity(activity.getApplicationContext(), notificationId,
                            resultIntent, PendingIntent.FLAG_IMMUTABLE);
                    mNotifyManager = (NotificationManager) activity
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(activity);
                    // Looks up a drawable named app_icon in the app's own resources; the id is 0
                    // if no such drawable exists.
                    int iconId = activity.getResources().getIdentifier(
                            "app_icon", "drawable",
                            activity.getPackageName());
                    mBuilder.setContentTitle(ntf_title)
                            .setContentText(ntf_content)
                            .setSmallIcon(iconId)
                            .setContentIntent(contentIntent);
                    mBuilder.setProgress(100, progress, false);
                    // The channel has low importance with vibration and lights off, so repeated
                    // progress updates stay quiet. Creating it again with the same id on later
                    // calls adds no second channel.
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel channel = new NotificationChannel(ntf_channel_id, ntf_channel_name, importance);
                    channel.enableVibration(false);
                    channel.enableLights(false);
                    channel.setVibrationPattern(new long[]{0});
                    mNotifyManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(ntf_channel_id);
                    notify = mBuilder.build();
                    // Auto-cancel removes the notification when the user taps it.
                    notify.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Vibrates for 500 ms only when progress reaches 100 and ntf_vibrate_end asked
                    // for it.
                    if((progress==100)&&(isVibrate))
                        vibrate(activity, 500);

                    mNotifyManager.notify(notificationId, notify);


                } catch (Throwable th) {
                    Log.e("Notification", "Notification error = " + th.toString());

                }
            }
        }

        runTaskOnUIThread(new NotificationTask());
    }

    /**
     * Calls the Vibrator service directly, independent of the notification channel, whose
     * vibration is turned off; this needs the VIBRATE permission.
     */
    public static void vibrate(Activity activity, long duration)
    {
        Vibrator vibrator = (Vibrator)
                activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }
}
