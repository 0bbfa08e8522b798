/*
 * A singleton that init installs as the process's default uncaught-exception handler, recording
 * the activity name used in later log lines. On a crash it logs the thread and stack trace, then
 * chains to whatever default handler was present before.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.flog.FLog;

/**
 * The splash's crash handler: an uncaught exception is written to FLog with the activity it
 * happened under, then handed on to the handler that was installed before.
 */
public class MobaCrashlyHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "MobaCrashlyHandler";
    private static final MobaCrashlyHandler mInstance = new MobaCrashlyHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private String mActivityName = "";

    public static MobaCrashlyHandler getInstance() {
        return mInstance;
    }

    public void init(Activity activity) {
        mActivityName = activity.getClass().getName();
        // Calling init again only refreshes the activity name; without this check the handler
        // would store itself as the previous handler and call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        FLog.e(TAG, "uncaughtException, activity: " + mActivityName + ", thread: " + thread.getName()
                + ", " + Log.getStackTraceString(ex));
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
