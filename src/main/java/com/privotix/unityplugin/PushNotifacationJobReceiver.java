/*
 * Turns a notification broadcast into a delayed job. It checks that title and body are present and
 * copies the five notification strings into job extras. It then schedules
 * PushNotifacationJobService through JobScheduler to run 5 to 6 seconds later.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.weltara.sdk.Utile;

public class PushNotifacationJobReceiver extends BroadcastReceiver {
    private static final  String TAG = "PushNotifacationJobReceiver";
    /**
     * Next job id. Each scheduled job takes the current value and increments it, starting from 0
     * in each process.
     */
    private static int mJobId = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String name = bundle.getString("name");
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            String pic_addr = bundle.getString("pic_addr");
            String pic_addr_local = bundle.getString("pic_addr_local");
            // Without a body or title nothing is scheduled. The name and picture addresses may be
            // null and are copied as such.
            if (body == null || body.length() == 0) {
                return;
            }

            if (title == null || title.length() == 0) {
                return;
            }

            // JobInfo extras must be a PersistableBundle, so the strings are copied over from the
            // broadcast's Bundle.
            PersistableBundle jobExtras = new PersistableBundle();
            jobExtras.putString("name", name);
            jobExtras.putString("body", body);
            jobExtras.putString("title", title);
            jobExtras.putString("pic_addr", pic_addr);
            jobExtras.putString("pic_addr_local", pic_addr_local);

            ComponentName jobService = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());
            int jobId = mJobId++;
            // Scheduling with an id that is still pending replaces that job, so distinct ids let
            // several notifications wait at once.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService);

            builder.setMinimumLatency(5000); //5000毫秒
            builder.setOverrideDeadline(5000 + 1000);//6000毫秒的时候一定执行
            builder.setExtras(jobExtras);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = builder.build();
            jobScheduler.schedule(job);

            // setResultCode throws on a non-ordered broadcast, so the result is set only when the
            // sender asked for one.
            if (isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        } catch (Exception e) {
            if(Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive,Exception :"+e);
            }
        }
    }
}
