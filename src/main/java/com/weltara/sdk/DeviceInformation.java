/*
 * Keeps one process-wide context for helpers that have none; Init prefers the activity and falls
 * back to the given context when the activity is null.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;

/** The context the SDK helpers reach without one at hand: the game's activity once it has started. */
public class DeviceInformation {
    public static Context mStaticContext;

    public static void Init(Context context, Activity activity) {
        mStaticContext = activity != null ? activity : context;
    }
}
