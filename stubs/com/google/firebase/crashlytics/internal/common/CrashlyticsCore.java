/*
 * Stand-in for Firebase Crashlytics' core (com.google.firebase.crashlytics.internal.common.CrashlyticsCore):
 * only the SDK version, which names this stand-in.
 */
package com.google.firebase.crashlytics.internal.common;

public class CrashlyticsCore {
    public static String getVersion() {
        return "stand-in";
    }
}
