/*
 * Stand-in for Tencent Bugly's launch monitor (com.tencent.bugly.launch.AppLaunch): times the
 * spans of the app's launch; the full-launch report (time since process start, tags, spans) is
 * written to the log under the tag "AppLaunch", and not sent.
 */
package com.tencent.bugly.launch;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppLaunch {
    private final List<String> mTags = new ArrayList<>();
    private final Map<String, Long> mStarts = new LinkedHashMap<>();
    private final Map<String, Long> mSpans = new LinkedHashMap<>();

    AppLaunch() {
    }

    public synchronized void addTag(String tag) {
        mTags.add(tag);
    }

    public synchronized void spanStart(String name, String parentName) {
        mStarts.put(name, SystemClock.elapsedRealtime());
    }

    public synchronized void spanEnd(String name) {
        Long start = mStarts.remove(name);
        if (start != null) {
            mSpans.put(name, SystemClock.elapsedRealtime() - start);
        }
    }

    public synchronized void reportAppFullLaunch() {
        Log.i("AppLaunch", "full launch after " + (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
                + " ms, tags " + mTags + ", spans (ms) " + mSpans);
    }
}
