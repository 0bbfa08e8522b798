/*
 * Base class an analytics provider extends: subclasses supply version, init, event tracking and
 * broadcast handling, and may override the lifecycle and user-info hooks. It keeps a debug flag, a
 * context and the listener to report results to, each set only by its setter.
 */
package com.weltara.sdk.analytics.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/** An analytics provider as AnalyticsManager drives it; the optional calls do nothing by default. */
public abstract class AnalyticsBase {
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Protected so subclasses report straight to it; null until setListener runs, so a subclass
     * must check it before use.
     */
    protected IAnalyticsListener mListener = null;

    public abstract String getSDKVersion();

    /**
     * The context passed here is not stored by this class; setContext is the only way getContext
     * returns non-null.
     */
    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void trackEvent(String eventToken, HashMap<String, Object> parameters);

    public abstract void onReceive(Context context, Intent intent);

    public void setListener(IAnalyticsListener listener) {
        mListener = listener;
    }

    public void setExtraParams(HashMap<String, Object> parameters) {
    }

    public void setUserInfo(HashMap<String, Object> userInfo) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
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
