/*
 * Counts started activities through lifecycle callbacks and flips a foreground or background
 * status when that count leaves zero or returns to it, telling listeners only on a real change.
 * init must run first: it registers the callbacks on the application and seeds the count and
 * status, because starts that happened before registration are never seen. Listeners sit in a
 * copy-on-write list, so a listener may add or remove listeners from inside onStatusChanged
 * without disturbing the loop in progress.
 */
package com.norvaren.downloader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground (an activity is started) or in the background, and
 * tells its listeners, on the main thread, when that changes.
 */
public final class AppStatusManager implements Application.ActivityLifecycleCallbacks {

    public enum AppStatus { FOREGROUND, BACKGROUND }

    public interface AppSwitchListener {
        void onStatusChanged(AppStatus status);
    }

    private static final AppStatusManager INSTANCE = new AppStatusManager();

    private final CopyOnWriteArrayList<AppSwitchListener> mListeners = new CopyOnWriteArrayList<>();
    private Application mApplication;
    private int mStarted;
    private volatile AppStatus mStatus = AppStatus.BACKGROUND;

    private AppStatusManager() {}

    public static AppStatusManager getInstance() {
        return INSTANCE;
    }

    /** {@code foreground}: whether an activity of the app is started at this call. */
    public synchronized void init(Application application, boolean foreground) {
        // Registering again on the same application would deliver every callback twice and
        // double-count, so registration happens only when the application changes, and the old
        // application is unregistered first.
        if (mApplication != application) {
            if (mApplication != null) mApplication.unregisterActivityLifecycleCallbacks(this);
            mApplication = application;
            application.registerActivityLifecycleCallbacks(this);
        }
        mStarted = foreground ? 1 : 0;
        mStatus = foreground ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }

    public void addListener(AppSwitchListener listener) {
        if (listener != null) mListeners.addIfAbsent(listener);
    }

    public void removeListener(AppSwitchListener listener) {
        mListeners.remove(listener);
    }

    public AppStatus getStatus() {
        return mStatus;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 changes the status; a second activity starting while one is
        // visible just moves the count from 1 to 2.
        if (mStarted++ == 0) changeTo(AppStatus.FOREGROUND);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps the count from going below zero when a stop arrives for an
        // activity started before init was called with foreground false; two started activities
        // going 2, 1, 0 report BACKGROUND only at 0.
        if (mStarted > 0 && --mStarted == 0) changeTo(AppStatus.BACKGROUND);
    }

    private void changeTo(AppStatus status) {
        if (mStatus == status) return;
        mStatus = status;
        for (AppSwitchListener listener : mListeners) listener.onStatusChanged(status);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
