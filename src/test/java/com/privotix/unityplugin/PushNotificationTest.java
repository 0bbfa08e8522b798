/*
 * Tests PushNotifacationManager's chain from scheduling to display. AddPush sets one AlarmManager
 * alarm per push, with its "delay" given in seconds. When an alarm fires, the broadcast reaches
 * PushNotifacationJobReceiver, which leaves a JobScheduler job. PushNotifacationJobService, or
 * PushNotifacationAlarmService, then posts the notification only while the app process is not in
 * the foreground. Setup initialises the manager with a fresh activity and marks the process as
 * cached, so notifications show unless a test says otherwise. Tapping a shown notification starts
 * the launcher activity, which gets the push's data as a bundle.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void initInBackground() {
        // InitPushManager must run before any AddPush, because the manager's later calls work from
        // the context it was given here.
        PushNotifacationManager.InitPushManager(Robolectric.buildActivity(Activity.class).setup().get());
        setForeground(false);
    }

    @Test
    public void pushIsShownAfterItsDelayAndItsTapStartsTheLauncher() throws Exception {
        // Reading the clock before and after AddPush bounds the alarm time; a delay of "60" must
        // give a trigger between before + 60000 and after + 60000 ms.
        long before = System.currentTimeMillis();
        PushNotifacationManager.AddPush(push("p1", "60"));
        long after = System.currentTimeMillis();
        PushNotifacationManager.AddPush(push("p2", "120"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long due = scheduled.get(0).triggerAtTime;
        assertTrue(due + " " + before, due >= before + 60000 && due <= after + 60000);
        // Firing the alarm sends its pending broadcast, and idling the main looper delivers it to
        // the receiver.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Android makes a new receiver for each broadcast
        new PushNotifacationJobReceiver().onReceive(app, shadowOf(scheduled.get(1).operation).getSavedIntent());
        // Each of the two routes, the fired alarm and the direct receiver call, leaves one pending
        // job.
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(2, jobs.size());
        // The order of pending jobs is not assumed; p1's index is found from the "name" extra.
        int first = jobs.get(0).getExtras().getString("name").equals("p1") ? 0 : 1;

        // In the foreground, the p2 job finishes without posting anything.
        setForeground(true);
        PushNotifacationJobService service = runJob(jobs.get(1 - first));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).getIsJobFinished());
        setForeground(false);
        // Back in the background, the p1 job posts its title and body on the plugin's channel.
        service = runJob(jobs.get(first));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title p1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body p1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PushNotification.getChannelId(app), shown.getChannelId());
        assertTrue(shadowOf(service).getIsJobFinished());

        // The tap is delivered through the main looper, so idling comes before reading the started
        // activity.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The launcher's class name is this package name followed by
        // ".MobaGameMainActivityWithExtractor".
        assertEquals(app.getPackageName() + ".MobaGameMainActivityWithExtractor", started.getComponent().getClassName());
        assertEquals("p1", started.getBundleExtra(NotificationClickReceiver.BUNDLE).getString("name"));
    }

    @Test
    public void pushesAreRemovedByNameWhenDueSoonAndAll() {
        // The delays are 10, 100, 1000 and 2000 seconds from now.
        for (String[] push : new String[][]{{"p1", "10"}, {"p2", "100"}, {"p3", "1000"}, {"p4", "2000"}}) {
            PushNotifacationManager.AddPush(push(push[0], push[1]));
        }
        PushNotifacationManager.RemovePush("p3");
        // Only alarms due more than 100 s from now are counted: p1 and p2 fall at or before that
        // limit, and p3 was removed by name, so only p4 is left.
        assertEquals(Collections.singletonList("p4"), namesDueAfter(100));
        // With 200, the pushes due within 200 s (p1 at 10 and p2 at 100) are cancelled, so p4 is
        // now the only alarm of any time.
        PushNotifacationManager.RemoveVeryclosedNotifacation(200);
        assertEquals(Collections.singletonList("p4"), namesDueAfter(0));
        PushNotifacationManager.RemoveAllPush();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void alarmServiceShowsAPictureOnItsChannelButNotInTheForegroundNorWithoutText() throws Exception {
        // create() alone is enough here, because onHandleIntent is then called directly and runs
        // synchronously.
        PushNotifacationAlarmService service = Robolectric.buildService(PushNotifacationAlarmService.class).create().get();
        Intent intent = new Intent().putExtra("name", "p1").putExtra("title", "T");
        // This intent has a title but no body, so nothing is posted; the size check further down
        // covers this call too.
        service.onHandleIntent(intent);
        File picture = new File(app.getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 4x4 PNG on disk gives the service a local picture it can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        intent.putExtra("body", "B").putExtra("pic_addr_local", picture.getPath());
        setForeground(true);
        service.onHandleIntent(intent);
        // Neither the call without a body nor the call while in the foreground posted a
        // notification.
        assertEquals(0, shadowOf(notifications).size());

        setForeground(false);
        service.onHandleIntent(intent);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(PushNotification.getChannelId(app), shown.getChannelId());
        // When the picture is given, the notification carries a custom content view.
        assertNotNull(shown.contentView);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    private static PushNotifacationJobService runJob(JobInfo job) {
        PushNotifacationJobService service = Robolectric.buildService(PushNotifacationJobService.class).create().get();
        // The JobParameters carry only the job's id and extras; every other argument is empty.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Runs whatever the service posted to the main looper, up to one second of looper time, so
        // the job can post and finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return service;
    }

    /**
     * Collects the "name" extra of every alarm due strictly later than now plus the given seconds,
     * converted to milliseconds.
     */
    private List<String> namesDueAfter(long seconds) {
        List<String> names = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.triggerAtTime > System.currentTimeMillis() + seconds * 1000) {
                names.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"));
            }
        }
        return names;
    }

    /**
     * Replaces the shadow ActivityManager's process list with one entry for this package, marked
     * foreground or cached; the services decide from this entry whether to show anything.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Builds a push whose title and body come from its name, for example "Title p1" and "Body p1".
     */
    private static HashMap<String, String> push(String name, String delay) {
        HashMap<String, String> push = new HashMap<>();
        push.put("name", name);
        push.put("title", "Title " + name);
        push.put("body", "Body " + name);
        push.put("delay", delay);
        return push;
    }
}
