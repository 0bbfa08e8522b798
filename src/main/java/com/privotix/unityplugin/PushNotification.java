/*
 * A singleton that must be initialised with an activity before any create or remove, because those
 * calls use the stored application context. Each push is one AlarmManager alarm whose
 * PendingIntent is told apart by a push:name data URI. A private preferences file maps each name
 * to its trigger time in epoch milliseconds, and removal walks that file, rebuilds the same
 * PendingIntent and cancels the matching alarms. The launch fields and the id counter are plain
 * shared state for the code that shows or opens pushes.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.weltara.sdk.Utile;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's local pushes: each one is an alarm at its delay (in seconds) that sends its extras to
 * PushNotifacationJobReceiver (Android 8+) or starts PushNotifacationAlarmService (older). The names
 * and due times are kept in preferences, so pushes can be cancelled by name, all, or when due soon.
 */
public class PushNotification {
    static final String TAG = "PushNotification";
    private static final PushNotification mInstance = new PushNotification();
    private static int mNotifacationId = 0;

    private Context mContext;
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static PushNotification getInstance() {
        return mInstance;
    }

    public void init(Activity activity) {
        // Only the application context is kept, so the singleton holds no activity; the channel is
        // created here, before any push is shown.
        mContext = activity.getApplicationContext();
        getChannelId(mContext);
    }

    public void createPushNotifacation(HashMap<String, String> data) {
        try {
            String name = data.get("name");
            // delay is in seconds from now: a delay of 60 at 1,000,000 ms gives an alarm at
            // 1,060,000 ms. A missing or non-numeric delay throws and is only logged, so no alarm
            // is set.
            long triggerAt = System.currentTimeMillis() + Long.parseLong(data.get("delay")) * 1000;
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // A second push with a name already in use replaces the earlier alarm, because its
            // PendingIntent matches the old one and FLAG_UPDATE_CURRENT refreshes the extras.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, getPushPendingIntent(mContext, name, data));
            getPushes().edit().putLong(name, triggerAt).apply();
        } catch (Throwable th) {
            if (Utile.isDebug()) Utile.LogError(TAG, "createPushNotifacation, " + data + ", Throwable: " + th);
        }
    }

    /** Cancels the push named; a null or empty name matches none. */
    public void removePushNotifacation(String name) {
        if (name == null || name.isEmpty()) return;
        removePushes(name, Long.MAX_VALUE);
    }

    public void removeAllNotifacation() {
        removePushes(null, Long.MAX_VALUE);
    }

    /** Cancels the pushes due within timeout seconds. */
    public void removeTimecloseNotifacation(int timeout) {
        // timeout is in seconds and is multiplied as a long. Timeout 5 at time T cancels every
        // push due by T+5000 ms, including pushes whose time has already passed.
        removePushes(null, System.currentTimeMillis() + timeout * 1000L);
    }

    /** Cancels the push named, or with a null name every push due by dueBy. */
    private void removePushes(String name, long dueBy) {
        if (mContext == null) {
            if (Utile.isDebug()) Utile.LogError(TAG, "removePushes, not initialised");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences.Editor editor = getPushes().edit();
        for (Map.Entry<String, ?> push : getPushes().getAll().entrySet()) {
            // Each stored value is read as a Long, the type createPushNotifacation writes; a dueBy
            // of Long.MAX_VALUE matches every time.
            if ((name == null || name.equals(push.getKey())) && (Long) push.getValue() <= dueBy) {
                // A PendingIntent rebuilt without extras still matches the stored one, because
                // intent matching compares the component and the data URI but not the extras.
                PendingIntent operation = getPushPendingIntent(mContext, push.getKey(), null);
                alarmManager.cancel(operation);
                operation.cancel();
                editor.remove(push.getKey());
            }
        }
        editor.apply();
    }

    private SharedPreferences getPushes() {
        return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private static PendingIntent getPushPendingIntent(Context context, String name, Map<String, String> data) {
        boolean useJob = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        Intent intent = new Intent(context, useJob ? PushNotifacationJobReceiver.class : PushNotifacationAlarmService.class);
        // The name in the data URI is the only thing that tells pushes apart, since they all use
        // request code 0.
        intent.setData(Uri.fromParts("push", name, null));
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // Apps targeting Android 12 or later must state mutability; FLAG_UPDATE_CURRENT refreshes
        // the extras of a PendingIntent that already matches.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return useJob ? PendingIntent.getBroadcast(context, 0, intent, flags) : PendingIntent.getService(context, 0, intent, flags);
    }

    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    public void setLaunchNotification(String launchNotification) {
        mLaunchNotification = launchNotification;
    }

    public String getLaunchExtras() {
        return mLaunchExtras;
    }

    public void setLaunchExtras(String launchExtras) {
        mLaunchExtras = launchExtras;
    }

    public static synchronized int incNotifacationId() {
        // Pre-increment under the class lock hands out 1, 2, 3 and so on, with no repeats across
        // threads.
        return ++mNotifacationId;
    }

    /** The tap on a push: NotificationClickReceiver gets the push's name. */
    public static PendingIntent getHandleNotificationPendingIntent(Context context, String name) {
        Intent intent = new Intent(context, NotificationClickReceiver.class).setAction("notification_clicked");
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        intent.putExtra(NotificationClickReceiver.BUNDLE, bundle);
        // The request code is the name's hash, so different names normally get separate
        // PendingIntents; a null name throws at hashCode.
        return PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The pushes' channel, created on first use (Android 8+). */
    public static String getChannelId(Context context) {
        String channelId = context.getPackageName() + ".push";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Creating a channel with an existing id does not add a second channel, so repeated
            // calls leave a single channel.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, label, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return channelId;
    }
}
