/*
 * Static helpers that report device state and wrap Android services. Results come back as plain
 * values or delimited strings. Most getters wrap one platform call in a try block and return a
 * fallback (0, empty string, -1, 1024 or a fixed frequency) instead of throwing; they log through
 * Utile only when its debug flag is on. Shell commands and HTTP checks run on new named threads
 * and pass their output to UnityHelper.SafeUnitySendMessage with a caller-given game object and
 * method name. Process-wide static state links several calls: the battery filter, receiver and
 * last reported values, the network callback list kept in step with NetworkStateReceiver, and the
 * local socket pair with its shared address.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.weltara.sdk.Util;
import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;
import com.weltara.sdk.tools.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class AndroidUtile {
    private static final String TAG = "MobaGame-AndroidUtile";
    /**
     * Plain static flag, false until SetShowLogoSplash is called; nothing in this class reads it
     * except GetShowLogoSplash.
     */
    private static boolean showLogoSplash;
    /**
     * Last server socket bound by ConnectServerSocket; it starts null, and once that method
     * returns it is either null or already closed, because the finally block there closes it after
     * each accept attempt.
     */
    static LocalServerSocket serverSocket;

    /**
     * Switches the flag behind Utile.isDebug, which gates most of the error and warning logs in
     * this class; a few logs (status bar height, process name, FLog calls) are written regardless.
     */
    public static void SetDebug(boolean debug) {
        Utile.SetDebug(debug);
    }

    public static void SetShowLogoSplash(boolean show) {
        showLogoSplash = show;
    }

    public static boolean GetShowLogoSplash() {
        return showLogoSplash;
    }

    /**
     * Returns ActivityManager.MemoryInfo.availMem in raw bytes, unlike GetFreeMemory, which
     * converts the same field to MiB.
     */
    public static long GetTelPhoneDevice(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
        return memoryInfo.availMem;
    }

    /**
     * Reads the maximum frequency of cpu0 only. 1600000 is returned unchanged when the file is
     * missing, unreadable, empty or not an integer. Example: a file holding "2400000" plus a
     * newline is trimmed and parsed to 2400000.
     */
    public static int getMaxCpuFreq() {
        int result = 1600000;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            br = new BufferedReader(fr);
            // On an empty file readLine returns null and trim throws a NullPointerException, which
            // the Throwable branch turns into the default result.
            String text = br.readLine();
            result = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, FileNotFoundException: " + e.toString());
            }
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, IOException: " + e.toString());
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, Throwable: " + th.toString());
            }
        }
        // Every catch branch falls through to here, so the readers are closed on error too;
        // closing the BufferedReader also closes the FileReader it wraps, and any exception from
        // either close is ignored.
        if (br != null) {
            try {
                br.close();
            } catch (Throwable ignored) {

            }
        }
        if (fr != null) {
            try {
                fr.close();
            } catch (Throwable ignored) {

            }
        }
        return result;
    }

    public static long GetFreeMemory(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
        // 9.536743E-7f is the float for 1/1048576, so the product is the byte count in MiB;
        // Math.round of a float gives an int that widens to the long return. Example: 3221225472
        // bytes gives 3072.
        float MB = 9.536743E-7f;
        return Math.round(memoryInfo.availMem * MB);
    }

    /**
     * Same bytes-to-MiB conversion as GetFreeMemory, applied to the device's total memory instead
     * of the available amount.
     */
    public static long GetTotalMemory(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
        float MB = 9.536743E-7f;
        return Math.round(memoryInfo.totalMem * MB);
    }

    /**
     * Reads the process-wide default locale, so no Context is needed; returns a language code such
     * as "en", or an empty string if anything throws.
     */
    public static String getCurrentLanguage() {
        try {
            Locale currentLocale = Locale.getDefault();
            return currentLocale.getLanguage();
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Country code of the default locale, such as "US"; Locale returns an empty string when the
     * locale has no country, which looks the same as the failure value.
     */
    public static String getCountry() {
        try {
            Locale currentLocale = Locale.getDefault();
            return currentLocale.getCountry();
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Proceeds only when GameProcessState.tryRequestExit returns true; a refused request is logged
     * with the current state and nothing else happens, so the process keeps running.
     */
    public static void ExitGame(Activity activity) {
        FLog.d(TAG, "ExitGame");
        if (!GameProcessState.tryRequestExit()) {
            FLog.d(TAG, "ExitGame ignored, process state: " + GameProcessState.getState());
            return;
        }
        if (activity != null) {
            try {
                // Utile.onExit runs before the process is torn down; TerminateProcess sits in
                // finally so the process still ends when onExit throws.
                Utile.onExit(activity);
            } catch (Throwable th) {
                FLog.e(TAG, "ExitGame, onExit Throwable: " + th);
            } finally {
                TerminateProcess(activity);
            }
            return;
        }
        // With no activity there is nothing to notify or finish, so termination runs at once on
        // the calling thread.
        TerminateProcess(activity);
    }

    /**
     * Asks for a relaunch of the game activity rather than killing the process. A null activity is
     * rejected before GameProcessState is consulted, so no restart request is recorded for it.
     */
    public static void ReStart(final Activity activity, int delay) {
        FLog.d(TAG, "ReStart, delay: " + delay);
        if (activity == null) {
            FLog.e(TAG, "ReStart ignored, activity is null");
            return;
        }
        if (!GameProcessState.tryRequestRestart()) {
            FLog.d(TAG, "ReStart ignored, process state: " + GameProcessState.getState());
            return;
        }
        try {
            Log.d(TAG, "SendTag2Activity.ReStart");
            // The __ACTIVITY_TAG_ extra travels with the intent; FLAG_ACTIVITY_SINGLE_TOP lets an
            // instance already at the top of its task receive the intent through onNewIntent
            // instead of a new instance being created.
            Intent intent = new Intent(activity, MobaGameUnityActivity.class);
            intent.putExtra("__ACTIVITY_TAG_", 3000);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } catch (Throwable th) {
            // rollbackRestartRequest sits in finally so it runs even if the log call throws; the
            // caller gets no error either way, only the log line.
            try {
                FLog.e(TAG, "ReStart, Throwable 2: " + th.toString());
            } finally {
                GameProcessState.rollbackRestartRequest();
            }
        }
    }

    /**
     * Builds one runnable that finishes every activity sharing this task's affinity and then kills
     * this process by its own pid; each step has its own catch, so a failed finish still reaches
     * killProcess.
     */
    private static void TerminateProcess(Activity  activity) {
        Runnable killers = new Runnable() {
            @Override
            public void run() {
                FLog.d(TAG, "TerminateProcess, state: " + GameProcessState.getState());
                if (activity != null) {
                    try {
                        activity.finishAffinity();
                    } catch (Throwable th) {
                        FLog.e(TAG, "TerminateProcess, finish Throwable: " + th);
                    }
                }
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Throwable th) {
                    FLog.e(TAG, "TerminateProcess, killProcess Throwable: " + th);
                }
            }
        };
        // Without an activity there is no UI thread to post to, so the runnable executes
        // synchronously on the caller's thread.
        if (activity == null) {
            killers.run();
            return;
        }

        // With an activity the runnable is posted to its UI thread; if posting itself throws, the
        // same runnable falls back to the current thread so the process still ends.
        try {
            activity.runOnUiThread(killers);
        } catch (Throwable th) {
            FLog.e(TAG, "TerminateProcess, runOnUiThread Throwable: " + th);
            killers.run();
        }
    }

    /**
     * Free bytes on the data partition, converted to MiB with the same 1/1048576 factor. Any
     * failure returns 1024 rather than 0, so that fallback reads the same as a real 1024 MiB.
     */
    public static long GetFreeDiskSpace() {
        int result = 0;
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long availableBytes = stat.getAvailableBytes();
            float MB = 9.536743E-7f;
            // Math.round of the float product yields an int kept in the int result. Example:
            // 64424509440 free bytes give exactly 61440.
            result = Math.round(availableBytes * MB);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetFreeDiskSpace, Throwable: " + th.toString());
            }
            return 1024L;
        }
        return result;
    }

    /**
     * Same conversion and same 1024 fallback as GetFreeDiskSpace, applied to the partition's total
     * size.
     */
    public static long GetTotalDiskSpace() {
        int result = 0;
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long totalBytes = stat.getTotalBytes();
            float MB = 9.536743E-7f;
            result = Math.round(totalBytes * MB);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetTotalDiskSpace, Throwable: " + th.toString());
            }
            return 1024L;
        }
        return result;
    }

    /**
     * Display.getRealSize reports the whole display, including areas taken by system bars, in
     * pixels for the current rotation; GetScreenHeight uses the same call for y. A result of 0
     * means the lookup failed.
     */
    public static int GetScreenWidth(Context context) {
        int result = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            result = point.x;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenWidth, Throwable: " + th.toString());
            }
        }
        return result;
    }

    public static int GetScreenHeight(Context context) {
        int result = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            result = point.y;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenHeight, Throwable: " + th.toString());
            }
        }
        return result;
    }

    /**
     * Reads the framework's internal status_bar_height dimension by reflection on
     * com.android.internal.R$dimen, converts the pixel size to dp with px2dip and returns it.
     */
    public static int GetStatusBarHeight(Context context) {
        int result = 0;
        try {
            // Fallback used when any reflection step fails; it is returned as is, without the
            // px2dip conversion that the real value gets.
            int height = 38;
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                // The static int field is read through a throwaway instance and parsed from its
                // string form to get the resource id that Resources.getSystem resolves.
                int resId = Integer.parseInt(field.get(obj).toString());
                height = Resources.getSystem().getDimensionPixelSize(resId);
                height = px2dip(context, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = height;
            // This log call is not gated by Utile.isDebug, so it is written on every call.
            Utile.LogError(TAG, ", GetStatusBarHeight, status_bar_height: " + result);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetStatusBarHeight, error: " + th.toString());
            }
        }
        return result;
    }

    /**
     * Divides by display density and adds 0.5 before the int cast truncates, which rounds to the
     * nearest dp for positive input. Example: 63 px at density 2.625 gives 24.0 + 0.5, truncated
     * to 24.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((pxValue / scale) + 0.5f);
    }

    public static float GetScreenDensity(Context context) {
        float result = 0.0f;
        try {
            result = context.getResources().getDisplayMetrics().density;
            // The negated comparison also maps NaN to 0, because NaN > 0 is false.
            if (!(result > 0.0f)) {
                result = 0.0f;
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenDensity, error: " + th.toString());
            }
        }
        return result;
    }

    /**
     * ACTION_SENDTO with a mailto: URI restricts handlers to mail apps; the address goes into the
     * URI exactly as given, and when no app handles the intent the exception is only logged.
     */
    public static void sendEmail(String mail, String text, Activity currentActivity) {
        try {
            Uri uri = Uri.parse("mailto:" + mail);
            Intent intent = new Intent("android.intent.action.SENDTO", uri);
            intent.putExtra("android.intent.extra.TEXT", text);
            currentActivity.startActivity(intent);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "sendEmail, error: " + th.toString());
            }
        }
    }

    /**
     * setClassName makes the intent explicit, so only the named package and activity class may
     * open the URL; if that component is not installed, startActivity throws and the failure is
     * only logged.
     */
    public static void OpenBrowser(Activity curActivity, String url, String packageName, String className) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName(packageName, className);
            curActivity.startActivity(intent);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OpenBrowser, error: " + th.toString());
            }
        }
    }

    /**
     * The try covers only posting the runnable; the clipboard calls run later on the UI thread,
     * where an exception would not reach this catch.
     */
    public static void CopyTextToClipboard(final Activity activity, final String copyText) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("data", copyText);
                    clipboard.setPrimaryClip(clip);
                }
            });
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "CopyTextToClipboard, error: " + th.toString());
            }
        }
    }

    /**
     * Looks up the installed com.google.android.gms package; 0 is returned when it is not
     * installed, since NameNotFoundException falls into the catch, or when any other step fails.
     */
    public static int GetGooglePlayServicesVersionCode(Activity currentActivity) {
        int versionCode = 0;
        try {
            PackageManager pm = currentActivity.getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.google.android.gms", 0);
            versionCode = info.versionCode;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetGooglePlayServicesVersionCode, error: " + th.toString());
            }
        }
        return versionCode;
    }

    public static String getAndroidVersion() {
        String versionText = "";
        try {
            versionText = Build.VERSION.RELEASE;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersion, error: " + th.toString());
            }
        }
        return versionText;
    }

    /**
     * Returns Build.ID, the build's label string, rather than a numeric level;
     * getAndroidVersionCode supplies SDK_INT.
     */
    public static String getAndroidBuildVersion() {
        String buildType = "";
        try {
            buildType = Build.ID;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersion, error: " + th.toString());
            }
        }
        return buildType;
    }

    /**
     * Only NameNotFoundException is caught, so a null activity throws NullPointerException to the
     * caller; a failed lookup gives an empty string.
     */
    public static String GetAPKVersionName(Activity activity) {
        PackageInfo packInfo = null;
        try {
            PackageManager packageManager = activity.getPackageManager();
            packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packInfo == null) {
            return "";
        }
        return packInfo.versionName;
    }

    /**
     * Same lookup as GetAPKVersionName; a failed lookup gives 0, and a null activity throws to the
     * caller.
     */
    public static int GetAPKVersionCode(Activity activity) {
        PackageInfo packInfo = null;
        try {
            PackageManager packageManager = activity.getPackageManager();
            packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packInfo == null) {
            return 0;
        }
        return packInfo.versionCode;
    }

    public static int getAndroidVersionCode() {
        int versionCode = 0;
        try {
            versionCode = Build.VERSION.SDK_INT;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersionCode, error: " + th.toString());
            }
        }
        return versionCode;
    }

    /**
     * Fingerprints the app's first signing certificate: the raw bytes of signatures[0] go through
     * Util.md5 and the result is upper-cased. "-1" comes back for a null context or when no
     * signature could be read.
     */
    public static String getPackageSign(Context context) {
        Signature[] signatures = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packName = context.getPackageName();
            try {
                // Android 13 and later use the PackageInfoFlags overload, API 29 to 32 pass the
                // int GET_SIGNING_CERTIFICATES flag, and older versions read the legacy signatures
                // field. The middle test is strictly greater than P, so API 28 itself takes the
                // legacy branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    PackageInfo packageInfo = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES);
                    signatures = packageInfo.signatures;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (signatures != null && signatures.length > 0) {
                return Util.md5(signatures[0].toByteArray()).toUpperCase();
            }
        }
        return "-1";
    }

    /**
     * percent is clamped to 0..100 and scaled to the stream's index range with rounding, index =
     * (int)(percent * max / 100 + 0.5). Example: 50 percent of a stream whose maximum is 15 gives
     * 7.5 + 0.5, truncated to 8.
     */
    public static void ChangeSoundVolume(Activity mActivity, int streamTag, int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        try {
            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            // Tags map 1 to voice call, 2 system, 3 ring, 4 music and 5 alarm; any other tag
            // changes nothing. FLAG_PLAY_SOUND asks the system to play a feedback tone with the
            // change.
            if (streamTag == 1) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        (int) ((percent * maxVolume) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
            } else if (streamTag == 2) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                        (int) ((percent * maxVolume) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
            } else if (streamTag == 3) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        (int) ((percent * maxVolume) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
            } else if (streamTag == 4) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (int) ((percent * maxVolume) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
            } else if (streamTag == 5) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                        (int) ((percent * maxVolume) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ChangeSoundVolume, Exception: " + th.toString());
            }
        }
    }

    /**
     * Returns current index over maximum as a fraction, using the same tag mapping as
     * ChangeSoundVolume. Example: index 8 of 15 gives about 0.533. An unknown tag yields -1 over
     * 100, so -0.01 rather than 0; a thrown exception returns 0.
     */
    public static float GetSoundVolume(Activity mActivity, int streamTag) {
        float result = 0.0f;
        try {
            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = 0;
            int maxVolume = 100;
            if (streamTag == 1) {
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            } else {
                if (streamTag == 2) {
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                } else if (streamTag == 3) {
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                } else if (streamTag == 4) {
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                } else if (streamTag == 5) {
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                } else {
                    currentVolume = -1;
                    maxVolume = 100;
                }
            }
            // A zero maximum leaves the result at 0 instead of producing Infinity or NaN from
            // float division.
            if (maxVolume > 0) {
                result = ((float) currentVolume) / maxVolume;
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetSoundVolume, Exception: " + th.toString());
            }
        }
        return result;
    }

    public static String GetAllTask(Activity mActivity, boolean returnAll) {
        return "";
    }

    /**
     * True for user-installed apps and for system apps that have received an update; false only
     * for system apps without FLAG_UPDATED_SYSTEM_APP.
     */
    public static boolean filterApp(ApplicationInfo info) {
        if ((info.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        } else if ((info.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) {
            return true;
        }
        return false;
    }

    public static String GetCPU(Activity mActivity) {
        return Utile.GetCPU();
    }

    public static String GetABI(Activity mActivity) {
        return Utile.getABI();
    }

    /**
     * Queries memory for this process's own pid and returns total private dirty memory, which
     * Debug.MemoryInfo reports in kB, times 1/1024 to give MiB. Example: 204800 kB gives 200.0. -1
     * signals failure.
     */
    public static float GetMemory(Activity mActivity) {
        try {
            Debug.MemoryInfo[] memoryInfos = ((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(
                    new int[]{android.os.Process.myPid()});
            float K = 9.765625E-4f;
            return K * memoryInfos[0].getTotalPrivateDirty();
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetMemory, Exception: " + th.toString());
            }
        }
        return -1.0f;
    }

    /**
     * Counts entries under /sys/devices/system/cpu that CPU_FILTER accepts, so cpu0 to cpu7 give
     * 8. If listFiles returns null, the length access throws NullPointerException and 1 is
     * returned. A directory with no matching names gives 0, not the fallback.
     */
    public static int getNumberOfCPUCores() {
        try {
            File cpuInfo = new File("/sys/devices/system/cpu/");
            final File[] cpuFiles = cpuInfo.listFiles(CPU_FILTER);
            return cpuFiles.length;
        } catch (SecurityException es) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, SecurityException: " + es.toString());
            }
        } catch (NullPointerException enull) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, NullPointerException: " + enull.toString());
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, Throwable: " + th.toString());
            }
        }
        return 1;
    }

    /**
     * Scans cpu0 up to the counted core number and keeps the highest cpuinfo_max_freq, starting
     * from a floor of 1000000. Example: cores reporting 1800000 and 2400000 give 2400000; cores
     * all reporting 900000 give 1000000.
     */
    public static int GetMaxCpusFreq() {
        int result = 1000000;
        int cpuCount = getNumberOfCPUCores();
        String cpuDir = "/sys/devices/system/cpu/";
        for (int i = 0; i < cpuCount; ++i) {
            String filePath = cpuDir + "cpu" + i + "/cpufreq/cpuinfo_max_freq";
            File cpuFile = new File(filePath);
            // The scan stops at the first core without a cpufreq file, so cores numbered after a
            // gap are never read.
            if (!cpuFile.exists()) {
                break;
            }
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(filePath);
                br = new BufferedReader(fr);
                String text = br.readLine();
                // A failure on one core, including an empty file that makes trim throw, skips only
                // that core; the loop moves on to the next index.
                int freq = Integer.parseInt(text.trim());
                if (freq > result) {
                    result = freq;
                }
            } catch (FileNotFoundException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetMaxCpusFreq, FileNotFoundException: " + e.toString());
                }
            } catch (IOException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetMaxCpusFreq, IOException: " + e.toString());
                }
            } catch (Throwable th) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetMaxCpusFreq, Throwable: " + th.toString());
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignored) {

                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable ignored) {

                }
            }
        }
        return result;
    }

    public static void WakeLock(Context context) {
        Utile.WakeLock(context);
    }

    public static void UNLock() {
        Utile.WakeUnLock();
    }

    /**
     * Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
     * anything, so this reads the last broadcast value synchronously. EXTRA_LEVEL is returned raw,
     * not divided by EXTRA_SCALE; 0 means missing or failed.
     */
    public static int GetBatteryLevel(Activity mActivity) {
        int result = 0;
        try {
            // The filter is created lazily and shared with GetBatteryChargingState, GetBatteryTemp
            // and the receiver registration.
            if (mBatteryChangedIntentFilter == null) {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent batteryStatus = mActivity.registerReceiver(null, mBatteryChangedIntentFilter);
            result = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetBatteryLevel, Exception: " + th.toString());
            }
        }
        return result;
    }

    public static boolean GetBatteryChargingState(Activity mActivity) {
        boolean result = false;
        try {
            if (mBatteryChangedIntentFilter == null) {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent batteryStatus = mActivity.registerReceiver(null, mBatteryChangedIntentFilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // Both charging and full count as true; discharging, not charging, unknown or a
            // missing extra give false.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                result = true;
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetBatteryChargingState, Exception: " + th.toString());
            }
        }
        return result;
    }

    /**
     * Registers mPowerConnectionReceiver for battery broadcasts once per process; later calls skip
     * registration and only replace the target name, so reports go to whichever game object was
     * named last.
     */
    public static void OnRegiesterBatteryInfoReceiver(Context context, String gameObjectName) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "OnRegiesterBatteryInfoReceiver, gameObjectName: " + gameObjectName);
        }
        try {
            if (mPowerConnectionReceiver == null) {
                mPowerConnectionReceiver = new PowerConnectionReceiver();
                if (mBatteryChangedIntentFilter == null) {
                    mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                context.registerReceiver(mPowerConnectionReceiver, mBatteryChangedIntentFilter);
            }
            mBatteryInfoGameObjectName = gameObjectName;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OnRegiesterBatteryInfoReceiver, Exception: " + th.toString());
            }
        }
    }

    /**
     * Filters battery broadcasts so only notable changes reach Unity, then sends the details as a
     * JSON object of string values to the OnReceiveBatteryInfo method of the registered game
     * object.
     */
    public static void OnReceiveBatteryInfo(Context context, Intent intent) {
        if (mBatteryInfoGameObjectName == null || mBatteryInfoGameObjectName.isEmpty()) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "OnReceiveBatteryInfo, gameObjectName is null or empty");
            }
            return;
        }

        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            boolean giveInfo = false;
            // Because lastBatteryStatus starts as BATTERY_STATUS_UNKNOWN, the first broadcast
            // always reports, and a broadcast that itself carries UNKNOWN reports every time.
            if (lastBatteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN || lastBatteryStatus != status) {
                // 充电状态改变
                lastBatteryStatus = status;
                giveInfo = true;
            }

            // Traced: starting from 100, the first broadcast passes and stores its level. With a
            // stored 47, a new 43 differs by 4 and is held back; 42 differs by 5, reports and
            // becomes the baseline. While the stored level is 100, every broadcast passes.
            if (lastBatteryLevel == 100 || Math.abs(lastBatteryLevel - level) >= 5
                    || ((level == 20 || level == 21) && lastBatteryLevel != level)) {
                // 电量变化达到5个点
                // 电量为20或21时有变化即通知
                lastBatteryLevel = level;
                giveInfo = true;
            }

            // A report triggered only by status leaves lastBatteryLevel unchanged, even though the
            // JSON carries the new level.
            if (giveInfo) {
                try {
                    // One JSONObject is reused across reports and its five keys are overwritten
                    // each time, giving a payload such as
                    // {"status":"2","level":"42","scale":"100","health":"2","plugged":"1"}.
                    if (mBatteryInfoJson == null) {
                        mBatteryInfoJson = new JSONObject();
                    }
                    mBatteryInfoJson.put("status", String.valueOf(status));
                    mBatteryInfoJson.put("level", String.valueOf(level));

                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    mBatteryInfoJson.put("scale", String.valueOf(scale));
                    mBatteryInfoJson.put("health", String.valueOf(health));
                    mBatteryInfoJson.put("plugged", String.valueOf(plugged));
                } catch (Throwable th) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + th.toString());
                    }
                }

                // If building the JSON failed midway, the keys already set are still sent; an
                // empty string is sent only when no object exists at all.
                String jsonString = null;
                if (mBatteryInfoJson != null) {
                    jsonString = mBatteryInfoJson.toString();
                }
                if (jsonString == null) {
                    jsonString = "";
                }
                UnityHelper.SafeUnitySendMessage(mBatteryInfoGameObjectName, "OnReceiveBatteryInfo", jsonString);
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + th.toString());
            }
        }
    }

    public static String GetDataPath(){
        return Utile.GetDataPath();
    }

    public static String GetDataAbsolutePath(){
        return Utile.GetDataAbsolutePath();
    }

    public  static String GetSDPath()
    {
        return Utile.GetSDPath();
    }

    public  static String GetSDAbsolutePath()
    {
        return Utile.GetSDAbsolutePath();
    }

    /**
     * Result example: state:|path:/data|absolutePath:/data|availableBytes:123|totalBytes:456.
     * state stays empty for the data partition; on failure the string becomes state:|throwable:
     * followed by the exception text.
     */
    public static String GetDataStatFs() {
        String state = "";
        String path = "";
        String absolutePath = "";
        long availableBytes = 0;
        long totalBytes = 0;

        boolean safeInfoProcess = false;
        String moreInfo = "";
        try {
            File data = Environment.getDataDirectory();
            state = "";
            path = data.getPath();
            absolutePath = data.getAbsolutePath();
            StatFs stat = new StatFs(path);
            availableBytes = stat.getAvailableBytes();
            totalBytes = stat.getTotalBytes();
            safeInfoProcess = true;
        } catch (Throwable th) {
            moreInfo = th.toString();
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetDataStatFs, Throwable: " + th.toString());
            }
        }

        String result = "";
        if (safeInfoProcess) {
            result = result + "state:" + state;
            result = result + "|path:" + path;
            result = result + "|absolutePath:" + absolutePath;
            result = result + "|availableBytes:" + availableBytes;
            result = result + "|totalBytes:" + totalBytes;
        } else {
            result = result + "state:" + state;
            result = result + "|throwable:" + moreInfo;
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetDataStatFs, stat: " + result);
        }
        return result;
    }

    /**
     * Same format as GetDataStatFs, with state from getExternalStorageState. Only a mounted state
     * fills the byte fields; otherwise the result is like state:unmounted|throwable: with an empty
     * exception part, the same shape as a failure.
     */
    public static String GetSDStatFs() {
        String state = "";
        String path = "";
        String absolutePath = "";
        long availableBytes = 0;
        long totalBytes = 0;

        boolean safeInfoProcess = false;
        String moreInfo = "";
        try {
            state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File data = Environment.getExternalStorageDirectory();
                path = data.getPath();
                absolutePath = data.getAbsolutePath();
                StatFs stat = new StatFs(path);
                availableBytes = stat.getAvailableBytes();
                totalBytes = stat.getTotalBytes();
                safeInfoProcess = true;
            }
        } catch (Throwable th) {
            moreInfo = th.toString();
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetSDStatFs, Throwable: " + th.toString());
            }
        }

        String result = "";
        if (safeInfoProcess) {
            result = result + "state:" + state;
            result = result + "|path:" + path;
            result = result + "|absolutePath:" + absolutePath;
            result = result + "|availableBytes:" + availableBytes;
            result = result + "|totalBytes:" + totalBytes;
        } else {
            result = result + "state:" + state;
            result = result + "|throwable:" + moreInfo;
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetSDStatFs, stat: " + result);
        }
        return result;
    }

    public static String GetLogcat(boolean clearLogcat, String tagName) {
        return Utile.getLogcat(clearLogcat, tagName);
    }

    /**
     * Returns silently, with no callback, when the address, game object name or method name is
     * null or empty; otherwise hands the target, timeout and callback names to an
     * InetAddressChecker and calls its check method.
     */
    public static void CheckInetAddressReachableAsync(Context context, String ipAddress, int timeout, String gameObjectName, String methodName) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return;
        }
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            return;
        }
        if (methodName == null || methodName.isEmpty()) {
            return;
        }
        InetAddressChecker checker = new InetAddressChecker(context, ipAddress, timeout);
        checker.SetUnityGameObjectName(gameObjectName);
        checker.SetUnityGameObjectMethodName(methodName);
        checker.check();
    }

    /**
     * Runs the command on a new named thread. Runtime.exec(String) splits the command on
     * whitespace and starts the program directly, so shell syntax such as pipes or redirection is
     * not interpreted.
     */
    public static void RuntimeExecAsync(Context context, final String command, final String gameObjectName, final String methodName) {
        Thread execThread = new Thread() {
            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec(command);
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Only standard output is read, and each line is stored with a trailing
                    // newline, so output lines a and b come back as "a\nb\n"; standard error is
                    // not read.
                    while (true) {
                        String text = in.readLine();
                        if (text == null) {
                            break;
                        }
                        sb.append(text).append("\n");
                    }
                } catch (Throwable th) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "RuntimeExecAsync, command: " + command + ", error: " + th.toString());
                    }
                }

                // destroy runs after output reaches end of stream or after a failure; the exit
                // code is not looked at.
                if (process != null) {
                    process.destroy();
                }
                String result = sb.toString();

                // The callback fires even when the command failed, carrying whatever output was
                // collected, possibly an empty string; missing names skip only the callback, not
                // the command.
                do {
                    if (gameObjectName == null || gameObjectName.isEmpty()) {
                        break;
                    }
                    if (methodName == null || methodName.isEmpty()) {
                        break;
                    }
                    UnityHelper.SafeUnitySendMessage(gameObjectName, methodName, result);
                } while (false);
            }
        };
        execThread.setName(TAG + "-" + "RuntimeExecAsync");
        execThread.start();
    }

    /**
     * Client socket used by ConnectLocalSocket and writeLocalSocket; created at class load, and
     * closeLocalSocket swaps in a fresh instance after closing it.
     */
    static LocalSocket localSocket = new LocalSocket();
    /**
     * Holds the connection accepted by ConnectServerSocket; each successful accept replaces it.
     */
    static LocalSocket receiveSocket = new LocalSocket();

    /**
     * Shared by the client and server paths and overwritten by every ConnectLocalSocket and
     * ConnectServerSocket call, so it holds whichever address was passed last.
     */
    static String SOCKET_ADDRESS = "perfsdkmon";
    /**
     * Applied as both the receive and the send buffer size of each accepted server connection.
     */
    static int LOCALSERVER_BUFFER_SIZE = 2048;

    /**
     * If already connected it returns true at once without reconnecting, even when a different
     * address was passed, though SOCKET_ADDRESS is still updated. LocalSocketAddress(String) uses
     * the abstract namespace, so the peer must listen on an abstract name, as LocalServerSocket
     * does.
     */
    public static boolean ConnectLocalSocket(String address) {
        try {
            SOCKET_ADDRESS = address;
            if (localSocket.isConnected()) {
                return true;
            }

            localSocket.connect(new LocalSocketAddress(SOCKET_ADDRESS));
            return true;
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:ConnectLocalSocket,error" + e.toString());
            }
        }

        return false;
    }

    /**
     * Writes the string's bytes in the platform default charset with no length prefix or
     * delimiter, so the reader must find message boundaries itself. Returns false when not
     * connected or when the write fails; the declared IOException is caught here.
     */
    public static boolean writeLocalSocket(String buffer) throws IOException {
        try {
            if (!localSocket.isConnected()) {
                return false;
            }

            OutputStream out = localSocket.getOutputStream();
            out.write(buffer.getBytes());
            return true;
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "localSocket:writeLocalSocket,error" + e.toString());
            }
            return false;
        }
    }

    public static void closeLocalSocket(String address) {
        try {
            // LocalSocket has no isClosed() on Android (it throws), so close it and start afresh:
            // a closed socket still reports connected and cannot connect again.
            if (localSocket != null) {
                localSocket.close();
                localSocket = new LocalSocket();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Binds a listener, waits for one client and keeps that client in receiveSocket; the listener
     * itself lives only for this call.
     */
    public static boolean ConnectServerSocket(String address) {
        SOCKET_ADDRESS = address;
        try {
            // SOCKET_ADDRESS is updated before binding, so it changes even when the bind fails.
            serverSocket = new LocalServerSocket(SOCKET_ADDRESS);
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:ConnectServerSocket2,error" + e.toString());
            }
            return false;
        }

        try {
            // accept blocks until a client connects, so this must not run on the UI thread. Each
            // call binds a new server socket; a name that is still bound fails with an
            // IOException and returns false.
            receiveSocket = serverSocket.accept();
            receiveSocket.setReceiveBufferSize(LOCALSERVER_BUFFER_SIZE);
            receiveSocket.setSendBufferSize(LOCALSERVER_BUFFER_SIZE);
            return true;
        } catch (IOException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:ConnectServerSocket4,error" + e.toString());
            }
            return false;
        } finally {
            // The name is released once accept returns, so a later call can bind it again.
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getTelModel() {
        String model = "";
        try {
            model = Build.MODEL;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getTelModel,error" + th.toString());
            }
        }
        return model;
    }

    public static String getManufacturer() {
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getManufacturer,error" + th.toString());
            }
        }
        return manufacturer;
    }

    /**
     * Returns the id of whichever thread calls it, narrowed from long to int.
     */
    public static int getMainThreadID(){
        int id = 0;
        try {
            id = (int) Thread.currentThread().getId();

        }catch (Throwable th){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getMainThreadID,error" + th.toString());
            }
        }
        return id;
    }

    // Returns "name|durationMs&" for every non-empty .mp4 file in the directory.
    public static String getVideoDuration(Activity activity, String dirPath) {
        // Example result: a.mp4|12345&b.mp4|6000&. A file whose duration tag is missing appends
        // the text null. An unreadable directory makes listFiles return null, which throws inside
        // the try and yields an empty string.
        String result = "";
        try {
            // Only names ending exactly in .mp4, compared case-sensitively, pass; a name whose
            // only dot is at index 0, such as .mp4, is rejected because lastIndexOf must be above
            // 0.
            File[] files = new File(dirPath).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.lastIndexOf('.') > 0 && name.substring(name.lastIndexOf('.')).equals(".mp4");
                }
            });
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].length() > 0L) {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(files[i].getAbsolutePath());
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        result = result + files[i].getName() + "|" + duration + "&";
                    } catch (Throwable th) {
                        // skip files whose metadata cannot be read
                    }
                }
            }
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getVideoDuration,error save img" + th.toString());
            }
        }
        return result;
    }

    /**
     * Reads duration and size, writes a JPEG thumbnail and then inserts a MediaStore video row.
     * The insert runs even when the metadata or thumbnail step failed, using defaults of 0 ms and
     * 640 by 640. A null path does nothing.
     */
    public static void updateVideo(Activity activity, String videoPath, String reserved1, String reserved2) {
        int duration = 0;
        int width = 640;
        int height = 640;
        if (videoPath != null) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                try {
                    // The three parses share one try, so a bad value leaves it and every value
                    // after it at the default; a missing duration tag keeps width and height at
                    // 640 too.
                    duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } catch (NumberFormatException e) {
                    // keep the defaults for values that are missing
                }
                // save the first frame as a thumbnail next to the video
                Bitmap frame = retriever.getFrameAtTime();
                retriever.release();
                // The thumbnail path is the video path plus .jpg, for example clip.mp4.jpg,
                // written at JPEG quality 100; a null frame throws and skips only the thumbnail.
                File file = new File(videoPath + ".jpg");
                FileOutputStream stream = new FileOutputStream(file);
                frame.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
            } catch (Throwable th) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "updateVideo,error save img" + th.toString());
                }
            }

            try {
                File file = new File(videoPath);
                ContentResolver contentResolver = activity.getContentResolver();
                ContentValues values = getVideoContentValues(activity, file, System.currentTimeMillis(), duration, width, height);
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable th) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "updateVideo,save xiangce error" + th.toString());
                }
            }
        }
    }

    /**
     * Column names are MediaStore's string keys written out directly; _data holds the absolute
     * path and _size the file length at call time. The one time value fills all three date
     * columns, and duration is added only when positive, so a failed read leaves that column
     * unset.
     */
    public static ContentValues getVideoContentValues(Context context, File file, long time, int duration, int width, int height) {
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", "video/mp4");
        values.put("datetaken", Long.valueOf(time));
        values.put("date_modified", Long.valueOf(time));
        values.put("date_added", Long.valueOf(time));
        values.put("_data", file.getAbsolutePath());
        values.put("_size", Long.valueOf(file.length()));
        if (duration > 0) {
            values.put("duration", Long.valueOf(duration));
        }
        values.put("width", Long.valueOf(width));
        values.put("height", Long.valueOf(height));
        return values;
    }

    /**
     * Inserts an image row built by getImageContentValues and then broadcasts
     * MEDIA_SCANNER_SCAN_FILE for the file URI; both steps share one try, so a failed insert also
     * skips the broadcast.
     */
    public static void udpateMedia(Activity activity, String path) {
        try {
            File file = new File(path);
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues values = getImageContentValues(activity, file, System.currentTimeMillis());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(file));
            activity.sendBroadcast(intent);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "updateVideo,error" + th.toString());
            }
        }
    }

    /**
     * Image counterpart of getVideoContentValues: JPEG mime type, orientation fixed at 0, and no
     * duration, width or height columns.
     */
    public static ContentValues getImageContentValues(Context context, File file, long time) {
        ContentValues values = new ContentValues();
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", "image/jpeg");
        values.put("datetaken", Long.valueOf(time));
        values.put("date_modified", Long.valueOf(time));
        values.put("date_added", Long.valueOf(time));
        values.put("orientation", Integer.valueOf(0));
        values.put("_data", file.getAbsolutePath());
        values.put("_size", Long.valueOf(file.length()));
        return values;
    }

    /**
     * Zone type names that GetCpuTempByReadTempFile accepts as a CPU sensor. Matching is exact and
     * case-sensitive. Array order does not pick the winner: zones are scanned by number and the
     * first matching zone wins.
     */
    static String[] CPUTypeTemplate = {
            "mtktscpu",
            "tsens_tz_sensor",
            "exynos",
            "cluster0"
    };

    /**
     * Scans thermal zones in index order and returns the temperature of the first zone whose type
     * is in CPUTypeTemplate, or -1 when no zone matches or reading fails.
     */
    public static float GetCpuTempByReadTempFile(){
        float cputemp = -1.0f;
        try{
            File dir = new File("/sys/class/thermal/");

            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (Pattern.matches("thermal_zone[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });
            // Zones are then opened as thermal_zone0 up to count minus 1, which relies on gap-free
            // numbering; a gap makes FileReader throw and ends the search with -1.
            int zoneCount = files.length;

            // the last type read is kept when a zone's type file is empty
            String zoneType = null;
            for(int i=0; i<zoneCount;i++) {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + String.valueOf(i) + "/type"));
                String line = reader.readLine();
                if (line != null) {
                    zoneType = line;
                }
                boolean found = false;
                for(int k=0;k<CPUTypeTemplate.length;k++) {
                    // If the first zone's type file is empty, zoneType is still null here. The
                    // NullPointerException is caught below and -1 is returned.
                    if (zoneType.equals(CPUTypeTemplate[k])) {
                        reader.close();
                        reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + String.valueOf(i) + "/temp"));
                        line = reader.readLine();
                        if (line != null) {
                            long reading = Long.parseLong(line);
                            if (reading >= 0L) {
                                // Readings above 150 are taken as millidegrees and divided by
                                // 1000; smaller ones are whole degrees. So 45000 gives 45.0 and 42
                                // gives 42.0. A negative reading still ends the search, leaving
                                // -1.
                                if (reading > 150) {
                                    cputemp = reading / 1000.0f;
                                } else {
                                    cputemp = reading;
                                }
                            }
                            found = true;
                            break;
                        }
                    }
                }
                reader.close();
                if (found) {
                    break;
                }
            }
        }
        catch (FileNotFoundException e)
        {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, FileNotFoundException " + e);
            }
        }
        catch (Exception e)
        {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, Exception " + e);
            }
        }

        return cputemp;
    }

    public static float GetCpuTempByReadTempFile2(){
        return CPUTemperatureUtil.getTemperature();
    }

    public static float GetBatteryTemp(Activity mActivity){
        int batteryTemp = 0;
        try{
            if (mBatteryChangedIntentFilter == null) {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent batteryStatus = mActivity.registerReceiver(null, mBatteryChangedIntentFilter);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2 after the
            // division below; a missing extra gives 0.0 and a failure -1.0.
            batteryTemp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        }catch (Throwable e){
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "GetBatteryTemp, Exception: " + e.toString());
            }
            return -1.0f;
        }
        return (float)batteryTemp / 10;
    }

    public static boolean GetNotificationStatus(Activity mActivity){
        try{
            return ((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        }catch (Exception e){
            if(Utile.isDebug()) {
                Utile.LogWarn(TAG, "CheckNotification, Exception: " + e.toString());
            }
            return false;
        }
    }

    /**
     * The three Dump methods share one pattern: any failure is swallowed, and whatever Utile had
     * appended before it is returned, possibly an empty string.
     */
    public static String DumpDeviceMemoryInfo(Activity mActivity){
        StringBuilder info = new StringBuilder();
        try{
            Utile.DumpDeviceMemoryInfo((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE), info);
        }catch (Throwable e){
        }
        return info.toString();
    }

    public static String DumpRuntimeMemoryInfo(Activity mActivity){
        StringBuilder info = new StringBuilder();
        try{
            Utile.DumpRuntimeMemoryInfo((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE), info);
        }catch (Throwable e){
        }
        return info.toString();
    }

    public static String DumpProcessMemoryInfo(Activity mActivity){
        StringBuilder info = new StringBuilder();
        try{
            Utile.DumpProcessMemoryInfo(mActivity,(ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE), info);
        }catch (Throwable e){
        }

        return info.toString();
    }

    /**
     * Caches only a positive result: once a cutout is seen this stays true for the process, while
     * a false answer is worked out again on every call.
     */
    private static boolean mHasDisplayCutoutAndroidP = false;
    /**
     * Detects a display cutout on API 28 and later; older versions, or any failure, return false.
     */
    public static boolean GetDisplayCutoutAndroidP(Activity mActivity){
        if(mHasDisplayCutoutAndroidP){
            return true;
        }
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View decorView = mActivity.getWindow().getDecorView();
                if (decorView != null) {
                    // Insets are read in a runnable posted to the decor view while this thread
                    // blocks on the latch, so the method must be called off the UI thread, or
                    // await would block the thread that has to run the runnable. countDown sits in
                    // finally so a throw inside still releases the caller.
                    final CountDownLatch latch = new CountDownLatch(1);
                    decorView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WindowInsets windowInsets = decorView.getRootWindowInsets();
                                do {
                                    // getRootWindowInsets is null while the view is not attached
                                    // to a window, which leaves the answer false.
                                    if (windowInsets == null) {
                                        break;
                                    }
                                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                                    if (displayCutout != null) {
                                        List<Rect> boundingRects = displayCutout.getBoundingRects();
                                        do {
                                            if (boundingRects == null) {
                                                break;
                                            }
                                            if (boundingRects.size() > 0) {
                                                mHasDisplayCutoutAndroidP = true;
                                            }
                                        } while (false);
                                    }
                                } while (false);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                latch.countDown();
                            }
                        }
                    });
                    latch.await();
                }

                // countDown on the UI thread and the return from await give a happens-before
                // ordering, so the flag set in the runnable is visible here.
                return mHasDisplayCutoutAndroidP;
            }
        }catch (Throwable e){
            if(Utile.isDebug()){
                Utile.LogWarn(TAG, "AndroidUtil,GetDisplayCutoutAndroidP Exception = " + e);
            }
        }
        return false;
    }

    /**
     * On API 28 and later, gives each non-main process its own WebView data directory by using the
     * process name as the suffix; the process whose name equals the package name keeps the
     * default. The platform accepts a suffix only before the process first uses WebView.
     */
    public static void webviewSetPath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            if (!context.getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Exception e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "webviewSetPath, Exception : " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Tries three sources in order and returns the first that works: Application.getProcessName on
     * API 28 and later, the running-process entry whose pid matches this one, then
     * /proc/self/cmdline. Returns null for a null context or when all three fail.
     */
    public static String getProcessName(Context context) {
        if (context == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return Application.getProcessName();
            } catch (Exception e) {
                Utile.LogError(TAG, "getProcessName, Application.getProcessName() failed: " + e.toString());
            }
        }
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                java.util.List<android.app.ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                if (runningApps != null) {
                    for (android.app.ActivityManager.RunningAppProcessInfo info: runningApps) {
                        if (info.pid == android.os.Process.myPid()) {
                            return info.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "getProcessName, ActivityManager failed: " + e.toString());
        }
        try {
            // cmdline is NUL-separated with no newline, so readLine returns the whole content;
            // trim then strips trailing NUL characters, since they sort below the space character.
            BufferedReader cmdlineReader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            String cmdName = cmdlineReader.readLine();
            cmdlineReader.close();
            if (cmdName != null) {
                return cmdName.trim();
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "getProcessName, /proc/self/cmdline failed: " + e.toString());
        }
        return null;
    }

    /**
     * Stores the video path, hands it to MyVideoWallpaperService and opens the system
     * live-wallpaper chooser preselected on that service. true only means the chooser was started,
     * not that the user applied the wallpaper.
     */
    public static boolean SetLiveWallpaper(Activity activity, String path) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "SetLiveWallpaper, activity: " + activity + "    videoPath:" + path);
        }
        try {
            ComponentName componentName = new ComponentName(activity.getPackageName(), MyVideoWallpaperService.class.getName());
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);//unity替换壁纸
            // The path is saved to private preferences before the chooser launches; apply updates
            // the in-memory copy at once and writes to disk in the background.
            activity.getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE)
                    .edit()
                    .putString("path", path)
                    .apply();
            MyVideoWallpaperService.setVideoPath(path);
            activity.startActivity(intent);
        } catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetLiveWallpaper, Throwable: " + th.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the asset into a buffer sized by available() with a single read call and decodes it
     * with the platform default charset; returns null if the asset cannot be opened or read.
     */
    public static String ReadAssetsContent(Activity activity, String fileName){
        String content = null;
        try {
            InputStream is = activity.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            content = new String(buffer);

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "ReadAssetsContent: " + content);
            }
        }catch (Throwable th) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "ReadAssetsContent, Throwable: " + th.toString());
            }
        }
        return content;
    }

    /**
     * Accepts names that start with cpu and continue only with digits: cpu0 and cpu12 pass,
     * cpufreq and cpuidle fail. A bare cpu also passes, because the digit loop then has nothing to
     * check.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Shared by every battery method and created on first use by whichever of them runs first.
     */
    private static IntentFilter mBatteryChangedIntentFilter = null;
    /**
     * Target of battery reports; while it is empty, OnReceiveBatteryInfo drops every broadcast.
     */
    private static String mBatteryInfoGameObjectName = "";
    private static PowerConnectionReceiver mPowerConnectionReceiver = null;
    /**
     * Baseline for the 5-point level rule; starting at 100 lets the first broadcast through.
     */
    private static int lastBatteryLevel = 100;
    private static int lastBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private static JSONObject mBatteryInfoJson = null;

    /**
     * Local record of the callbacks handed to NetworkStateReceiver, matched by game object and
     * method name so that register and unregister deal with the same instance.
     */
    private static List<NetworkStateChangedCallback> mNetworkStateChangedCallbackList = new ArrayList<NetworkStateChangedCallback>();

    public static boolean IsWIFIConnected() {
        return NetworkStateReceiver.isWIFIConnected();
    }

    public static boolean IsMobileConnected() {
        return NetworkStateReceiver.isMobileConnected();
    }

    public static boolean IsVPNConnected() {
        return NetworkStateReceiver.isVPNConnected();
    }

    /**
     * A pair already in the list is ignored, so registering twice leaves one callback and one
     * listener; empty names return without effect.
     */
    public static void RegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName) {
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            return;
        }
        if (methodName == null || methodName.isEmpty()) {
            return;
        }

        for (int i = 0; i < mNetworkStateChangedCallbackList.size(); i++) {
            NetworkStateChangedCallback cb = mNetworkStateChangedCallbackList.get(i);
            if (cb.GetGameObjectName().contentEquals(gameObjectName) &&
                    cb.GetMethodName().contentEquals(methodName)) {
                return;
            }
        }

        NetworkStateChangedCallback cb = new NetworkStateChangedCallback(gameObjectName, methodName);
        mNetworkStateChangedCallbackList.add(cb);
        NetworkStateReceiver.AddListener(cb);
    }

    /**
     * Removes the first callback matching both names from the local list and from
     * NetworkStateReceiver; an unknown pair does nothing.
     */
    public static void UnRegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName) {
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            return;
        }
        if (methodName == null || methodName.isEmpty()) {
            return;
        }

        NetworkStateChangedCallback findCB = null;
        for (int i = 0; i < mNetworkStateChangedCallbackList.size(); i++) {
            NetworkStateChangedCallback cb = mNetworkStateChangedCallbackList.get(i);
            if (cb.GetGameObjectName().contentEquals(gameObjectName) &&
                    cb.GetMethodName().contentEquals(methodName)) {
                findCB = cb;
                break;
            }
        }

        if (findCB == null) {
            return;
        }

        mNetworkStateChangedCallbackList.remove(findCB);
        NetworkStateReceiver.RemoveListener(findCB);
    }

    /**
     * Issues a GET on a new named thread and sends the response body, not the status code, to the
     * callback. parametersJson may hold connectTimeout, in milliseconds as a string, and
     * charsetName; anything missing or invalid keeps the default.
     */
    public static void HttpVerify(final Context context,
                                  final String url,
                                  final String parametersJson,
                                  final String callbackGameObjectName,
                                  final String callbackMethodName) {
        if (url == null || url.isEmpty()) {
            return;
        }

        Thread verifyThread = new Thread() {
            @Override
            public void run() {
                String resultMessage = "";

                HttpURLConnection conn = null;
                try {
                    int connectTimeout = 0;
                    String charsetName = "";
                    do {
                        if (parametersJson == null) {
                            break;
                        }
                        if (parametersJson.isEmpty()) {
                            break;
                        }
                        try {
                        Map<String, Object> map = JsonUtil.jsonToHashMap(new JSONObject(parametersJson));
                        if(map.containsKey("connectTimeout")){
                            // The value is cast to String; a value of another type throws, the
                            // catch logs it, and every option not yet read keeps its default. A
                            // non-numeric timeout fails the same way, so charsetName is then
                            // ignored as well.
                            String paramConnectTimeout = (String) map.get("connectTimeout");
                            do {
                                if (paramConnectTimeout == null) {
                                    break;
                                }
                                if (paramConnectTimeout.isEmpty()) {
                                    break;
                                }

                                connectTimeout = Integer.parseInt(paramConnectTimeout);
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, connectTimeout: " + connectTimeout);
                                }
                            } while (false);
                        }
                        if(map.containsKey("charsetName")){
                            String paramCharsetName = (String) map.get("charsetName");
                            do {
                                if (paramCharsetName == null) {
                                    break;
                                }
                                if (paramCharsetName.isEmpty()) {
                                    break;
                                }

                                charsetName = paramCharsetName;
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, charsetName: " + charsetName);
                                }
                            } while (false);
                        }
                    } catch(Throwable th)
                    {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "HttpVerify, url: " + url  + ", parametersJson Exception: " + th.toString());
                        }
                    }
                    } while (false);

                    conn = (HttpURLConnection) (new URL(url)).openConnection();
                    // Zero or negative keeps the connection's own default; only the connect
                    // timeout is set here, not the read timeout.
                    if (connectTimeout > 0) {
                        conn.setConnectTimeout(connectTimeout);
                    }
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-type", "application/json");
                    // Redirects are not followed, so a 3xx reply is read as is. The response code
                    // is only logged; for an error status getInputStream throws inside
                    // getHttpConnectionResult, which then returns an empty string.
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();

                    int code = conn.getResponseCode();
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", responseCode: " + code);
                    }

                    resultMessage = getHttpConnectionResult(conn, charsetName);

                } catch (Throwable th) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "HttpVerify, url: " + url  + ", connection Exception: " + th.toString());
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Throwable th) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "HttpVerify, url: " + url  + ", disconnect Exception: " + th.toString());
                        }
                    }
                }
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", result: " + resultMessage);
                }

                // The callback is sent after failures too, carrying an empty or partial body, so
                // an empty string can mean either an empty response or a failed request.
                do {
                    if (callbackGameObjectName == null || callbackGameObjectName.isEmpty()) {
                        break;
                    }
                    if (callbackMethodName == null || callbackMethodName.isEmpty()) {
                        break;
                    }
                    UnityHelper.SafeUnitySendMessage(callbackGameObjectName, callbackMethodName, resultMessage);
                } while (false);
            }
        };
        verifyThread.setName(TAG + "-" + "HttpVerify");
        verifyThread.start();
    }

    /**
     * HttpVerify for HTTPS to an address that may differ from the certificate's name: the URL
     * host, for example a raw IP, is used to connect, while hostName is sent as the Host header
     * and the certificate is checked against it.
     */
    public static void HttpsVerify(final Context context,
                                   final String url,
                                   final String hostName,
                                   final String parametersJson,
                                   final String callbackGameObjectName,
                                   final String callbackMethodName) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (hostName == null || hostName.isEmpty()) {
            return;
        }

        Thread verifyThread = new Thread() {
            @Override
            public void run() {
                String resultMessage = "";

                HttpsURLConnection conn = null;
                try {

                    int connectTimeout = 0;
                    String charsetName = "";
                    do {
                        if (parametersJson == null) {
                            break;
                        }
                        if (parametersJson.isEmpty()) {
                            break;
                        }
                        try {
                            Map<String, Object> map = JsonUtil.jsonToHashMap(new JSONObject(parametersJson));
                            if(map.containsKey("connectTimeout")){
                                String paramConnectTimeout = (String) map.get("connectTimeout");
                                do {
                                    if (paramConnectTimeout == null) {
                                        break;
                                    }
                                    if (paramConnectTimeout.isEmpty()) {
                                        break;
                                    }

                                    connectTimeout = Integer.parseInt(paramConnectTimeout);
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, connectTimeout: " + connectTimeout);
                                    }
                                } while (false);
                            }
                            if(map.containsKey("charsetName")){
                                String paramCharsetName = (String) map.get("charsetName");
                                do {
                                    if (paramCharsetName == null) {
                                        break;
                                    }
                                    if (paramCharsetName.isEmpty()) {
                                        break;
                                    }

                                    charsetName = paramCharsetName;
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, charsetName: " + charsetName);
                                    }
                                } while (false);
                            }

                        } catch(Throwable th)
                        {
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson Exception: " + th.toString());
                            }
                        }
                    } while (false);

                    // A URL that is not https makes this cast throw; the catch logs it and the
                    // callback then gets an empty string.
                    conn = (HttpsURLConnection) (new URL(url).openConnection());
                    if (connectTimeout > 0) {
                        conn.setConnectTimeout(connectTimeout);
                    }
                    conn.setRequestProperty("Host", hostName);
                    conn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String urlHostName, SSLSession session) {
                            // The default verifier is asked about hostName rather than
                            // urlHostName, so the certificate must be valid for hostName whatever
                            // address the URL names.
                            boolean ret = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", verify: " + urlHostName + ", replaced: " + hostName + ", ret: " + ret);
                            }
                            return ret;
                        }
                    });
                    conn.connect();

                    int code = conn.getResponseCode();
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", responseCode: " + code);
                    }

                    resultMessage = getHttpConnectionResult(conn, charsetName);
                } catch (Throwable th) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", connection Exception: " + th.toString());
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Throwable th) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", disconnect Exception: " + th.toString());
                        }
                    }
                }
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", result: " + resultMessage);
                }
                do {
                    if (callbackGameObjectName == null || callbackGameObjectName.isEmpty()) {
                        break;
                    }
                    if (callbackMethodName == null || callbackMethodName.isEmpty()) {
                        break;
                    }
                    UnityHelper.SafeUnitySendMessage(callbackGameObjectName, callbackMethodName, resultMessage);
                } while (false);
            }
        };
        verifyThread.setName(TAG + "-" + "HttpsVerify");
        verifyThread.start();
    }

    /**
     * Reads the body line by line and adds \n after every line, so CRLF endings become \n and a
     * trailing newline follows the last line. A non-empty charsetName picks the decoder, otherwise
     * the platform default is used; a read or charset error returns what was collected so far.
     */
    public static String getHttpConnectionResult(HttpURLConnection conn, String charsetName)
    {
        StringBuffer sb = new StringBuffer();
        try{
            InputStream inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader;
            if(charsetName != null && !charsetName.isEmpty()){
                inputStreamReader = new InputStreamReader(inputStream,charsetName);
            }else{
                inputStreamReader = new InputStreamReader(inputStream);
            }
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        catch (Throwable th)
        {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getHttpConnectionResult, read buffer error: " + th.toString());
            }
        }
        return sb.toString();
    }

    /**
     * The authority is the package name plus .fileprovider and must match a FileProvider declared
     * in the manifest; FileProvider throws IllegalArgumentException for a file outside its
     * configured paths, and nothing here catches it.
     */
    public static Uri GetFileUri(Activity mActivity, File file){
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Reports the battery temperature from GetBatteryTemp as the device temperature, with the same
     * -1.0 failure value.
     */
    public static float GetDeviceTemperature(Activity activity) {
        return GetBatteryTemp(activity);
    }
}
