/*
 * Holds a static debug flag; setDebug is the only code shown that touches it.
 */
package com.weltara.sdk.crashlytics.base;

/** The crash reporting debug switch that CrashlyticsManager sets. */
public class MufCrashlyticsUtil {
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }
}
