/*
 * Keeps one static activity reference; SetupEnvironment replaces it, and GetCurrentActivity
 * returns it, or null before the first set.
 */
package com.privotix.unityplugin;

import android.app.Activity;

/** The activity the game runs in now: the launcher first, then the Unity activity. */
public class ActivityInstanceManager {
    private static Activity mCurrentActivity;

    public static void SetupEnvironment(Activity activity) {
        mCurrentActivity = activity;
    }

    public static Activity GetCurrentActivity() {
        return mCurrentActivity;
    }
}
