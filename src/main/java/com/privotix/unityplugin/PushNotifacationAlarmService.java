/*
 * Shows a local notification built from the extras of each intent it handles, on the IntentService
 * worker thread one intent at a time. Nothing is shown while the app is in the foreground, or when
 * the extras, title or body are missing or empty. With no picture address the notification is
 * posted directly. Otherwise PushNotifacationManager.GetImage supplies a bitmap, and
 * DoSendNotification posts either a custom layout with that image or, if the bitmap is null, a
 * big-text notification.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.R;
import com.weltara.sdk.Utile;

import java.util.List;

public class PushNotifacationAlarmService extends IntentService {

    static final String TAG = "PushNotifacationAlarmService";

    public PushNotifacationAlarmService() {
        super("PushNotifacationAlarmService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans running processes for the package's own process, or for one named with the
     * ":UnityKillsMe" suffix, at foreground importance. For a package "com.example.game" the names
     * checked are "com.example.game" and "com.example.game:UnityKillsMe". Any failure counts as
     * not in the foreground.
     */
    public boolean isAppOnForeground(String packageName) {
        boolean isOnForeground = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager == null) { return isOnForeground; }
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if(appProcesses == null) { return isOnForeground; }
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                boolean isOnForegroundByAppNameAndImportance = (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                boolean isOnForegroundByUnityKillsMeProcess = (appProcess.processName.equals(packageName + ":" + "UnityKillsMe") && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                if (isOnForegroundByAppNameAndImportance || isOnForegroundByUnityKillsMeProcess) {
                    isOnForeground = true;
                    break;
                }
            }
        } catch (Throwable throwable) {
            if(Utile.isDebug()) { Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + throwable.toString()); }
        }
        return isOnForeground;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            final Context context = getApplicationContext();
            if (context == null) {
                return;
            }
            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // Skipped while either process is in the foreground, so notifications are posted only
            // when the app is in the background.
            if(true == isAppOnForeground(context.getPackageName())){
                return ;
            }

            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            String nameExtra = extras.getString("name");
            // A missing name becomes "defaultName" and is passed on to the content intent.
            final String name = nameExtra == null ? "defaultName" : nameExtra;

            final String title = extras.getString("title");
            if (title == null || title.isEmpty()) {
                return;
            }

            final String body = extras.getString("body");
            if (body == null || body.isEmpty()) {
                return;
            }

            // The two-argument getString yields "" when a key is absent or null, so isEmpty below
            // cannot hit null.
            String pic_addr = extras.getString("pic_addr", "");
            String pic_addr_local = extras.getString("pic_addr_local", "");

            Utile.LogDebug(TAG, pic_addr);
            Utile.LogDebug(TAG, pic_addr_local);

            // Both addresses empty means there is no image to fetch, so the text-only notification
            // is posted right away.
            if (pic_addr.isEmpty() && pic_addr_local.isEmpty())
            {
                DoSendNotification(context, notificationManager, name, title, body, null);
                return ;
            }

            // Either outcome of the callback posts a notification; a null bitmap falls back to
            // text only.
            PushNotifacationManager.GetImage(pic_addr_local, pic_addr, new PushNotifacationManager.ImageResult() {
                @Override
                public void OnImageResult(Bitmap bitmap) {
                    if (bitmap != null)
                    {
                        DoSendNotification(context, notificationManager, name, title, body, bitmap);
                    }
                    else
                    {
                        DoSendNotification(context, notificationManager, name, title, body, null);
                    }
                }
            });
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
            }
            e.printStackTrace();
        }
    }
    private void DoSendNotification(Context context, NotificationManager notificationManager, String name, String title, String body, Bitmap imageBitmap){
        // Each notification gets the id returned by PushNotification.incNotifacationId. Posting
        // with an id that is still shown would replace that notification.
        int notifyId = PushNotification.incNotifacationId();

        int smallIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the second name is tried.
        if (smallIcon == 0) {
            smallIcon = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName());
        }
        PendingIntent contentIntent = PushNotification.getHandleNotificationPendingIntent(context, name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushNotification.getChannelId(context));
        builder
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)//标题
                .setContentText(body)
                .setTicker(title)//状态栏显示title
                .setSmallIcon(smallIcon)
                .setGroup("_NOTIFACATIONS_")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        Notification notice = null;
        if(imageBitmap != null)//使用大图+文本
        {
            // The custom layout shows the title and body, the small icon in the image view, and
            // the fetched picture in the bg view.
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.remoteviews);
            rv.setTextViewText(R.id.title, title);//大标题
            rv.setTextViewText(R.id.text, body);//大正文
            rv.setImageViewResource(R.id.image, smallIcon);
            rv.setImageViewBitmap(R.id.bg, imageBitmap);//大图片
            builder.setContent(rv);
            notice = builder.build();
        }
        else
        {
            // Without an image, BigTextStyle lets the full body show when the notification is
            // expanded.
            notice = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).build();//大正文
        }

        notificationManager.notify(notifyId, notice);
    }
}
