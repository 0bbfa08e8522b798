/*
 * Gives static access to the running Application, its Context and external storage state without
 * the caller passing in a Context. getApplication reaches the process's ActivityThread through
 * reflection, and getApplicationContext builds on it. Each method catches any Throwable, logs it
 * and returns a neutral value: null, false or an empty string.
 */
package com.weltara.sdk.tools;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Method;

public class ContextUtil {
    public static Application getApplication() {
        try {
            // android.app.ActivityThread is a framework-internal class. currentActivityThread is
            // static, hence the null receiver, and getApplication is then invoked on the instance
            // it returns.
            Class activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread", new Class[0]);
            Object object = currentActivityThread.invoke(null, new Object[0]);
            Method getApplication = activityThread.getMethod("getApplication", new Class[0]);
             return (Application) getApplication.invoke(object, new Object[0]);
        }

        catch (Throwable e) {
            Log.e("ContextUtil", "getApplication, Throwable: " + e.toString());
            return null;
        }
    }

    public static Context getApplicationContext() {
        try {
            // A null from getApplication throws here and becomes a null return.
            return getApplication().getApplicationContext();
        }
        catch (Throwable e) {
            Log.e("ContextUtil", "getApplicationContext, Throwable: " + e.toString());
            return null;
        }
    }

    static public boolean isExternalStorageReadOnly() {
        try {
            String extStorageState = Environment.getExternalStorageState();
            // True only when storage is mounted without write access.
            return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
        }
        catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageReadOnly, Throwable: " + e.toString());
            return false;
        }
    }

    static public boolean isExternalStorageAvailable() {
        try {
            String extStorageState = Environment.getExternalStorageState();
            // MEDIA_MOUNTED means readable and writable, so a read-only mount returns false here.
            return Environment.MEDIA_MOUNTED.equals(extStorageState);
        }
        catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
            return false;
        }
    }

    /**
     * Returns an empty string rather than null on failure, so callers need no null check.
     */
    static public String getExternalStoragePath() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
            return "";
        }
    }

    /**
     * Path of the system download cache directory, which is shared and not app-specific.
     */
    static public String getDownloadCachePath() {
        try {
            return Environment.getDownloadCacheDirectory().getAbsolutePath();
        }
        catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
            return "";
        }
    }
}
