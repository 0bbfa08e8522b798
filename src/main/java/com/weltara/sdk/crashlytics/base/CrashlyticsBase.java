/*
 * Base class a crash reporter extends: subclasses supply version, init and reporting of an
 * uncaught exception, and may take user info. It keeps a debug flag, a context and the listener to
 * notify, each set only by its setter.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

/** A crash reporter as CrashlyticsManager drives it. */
public abstract class CrashlyticsBase {
    /** Told when a reporter handles an exception or an ANR. */
    public interface NotifyListener {
        void onHandleException(CrashlyticsType crashlyticsType, HashMap<String, String> parameters);

        void onHandleANR(CrashlyticsType crashlyticsType, HashMap<String, String> parameters);
    }

    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Protected so subclasses can call it; null until setNotifyListener runs.
     */
    protected NotifyListener mNotifyListener = null;

    public abstract String getSDKVersion();

    public abstract void init(Context context, HashMap<String, Object> parameters);

    /**
     * Takes the thread and throwable of an uncaught exception, the pair a
     * Thread.UncaughtExceptionHandler receives.
     */
    public abstract void SendUncaughtException(Thread t, Throwable e);

    public void setUserInfo(HashMap<String, Object> userInfo) {
    }

    public void setNotifyListener(NotifyListener listener) {
        mNotifyListener = listener;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
