/*
 * Stand-in for Tencent Bugly's page launch monitor (com.tencent.rmonitor.pagelaunch.PageLaunchMonitor):
 * times the spans of an activity's launch; the full-launch report is written to the log under the
 * tag "PageLaunchMonitor", and not sent.
 */
package com.tencent.rmonitor.pagelaunch;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PageLaunchMonitor {
    private static final PageLaunchMonitor sInstance = new PageLaunchMonitor();
    private final Map<String, Long> mStarts = new HashMap<>();
    private final Map<String, String> mSpans = new LinkedHashMap<>();

    public static PageLaunchMonitor getInstance() {
        return sInstance;
    }

    public synchronized void startSpan(Activity activity, String name, String parentName) {
        mStarts.put(activity.getLocalClassName() + "/" + name, SystemClock.elapsedRealtime());
    }

    public synchronized void endSpan(Activity activity, String name) {
        Long start = mStarts.remove(activity.getLocalClassName() + "/" + name);
        if (start != null) {
            mSpans.put(activity.getLocalClassName() + "/" + name, (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public synchronized void reportActivityFullLaunch(Activity activity) {
        Log.i("PageLaunchMonitor", activity.getLocalClassName() + " full launch, spans " + mSpans);
        mSpans.clear();
    }
}
