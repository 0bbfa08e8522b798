/*
 * Static helpers for the game activity, with the debug flag and a lazily created wake lock as
 * their only state. The intent tag is read as 0 when absent and reset to -1 once handled, so a tag
 * is acted on once. Memory dumps append pipe-separated key:value text to a StringBuilder the
 * caller owns. WakeLock must run before WakeUnLock or onExit can release anything. The file
 * helpers work in the files folder and fall back to UnityPlayer.currentActivity when given no
 * context.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Shared helpers of the plug-in: the debug switch and log calls, the activity tag carried in the
 * "__ACTIVITY_TAG_" extra, memory, CPU and path queries, the wake lock, and small files kept in
 * the app's files folder.
 */
public class Utile {
    private static final String TAG = "Utile";
    /**
     * Intent extra key of the integer tag: a missing extra reads as 0 and a handled one holds -1.
     */
    public static final String ACTIVITY_TAG = "__ACTIVITY_TAG_";

    /**
     * Read by isDebug and set by SetDebug only; the log helpers below write whatever its value.
     */
    private static boolean mDebug = false;
    /**
     * Built on the first WakeLock call and reused; every access goes through the synchronized
     * WakeLock and WakeUnLock.
     */
    private static PowerManager.WakeLock mWakeLock;

    public static boolean isDebug() {
        return mDebug;
    }

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    public static void LogDebug(String msg) {
        LogDebug(TAG, msg);
    }

    public static void LogDebug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log never gets null; the
        // warn and error helpers do the same.
        Log.d(tag, String.valueOf(msg));
    }

    public static void LogWarn(String msg) {
        LogWarn(TAG, msg);
    }

    public static void LogWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void LogError(String msg) {
        LogError(TAG, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** The tag the launching intent carries, 0 when it carries none. */
    public static int GetBuddleTag(Activity activity) {
        // A null activity, or one with a null intent, reads as 0, the same as an intent without
        // the extra.
        return activity == null ? 0 : GetBuddleTag(activity.getIntent());
    }

    public static int GetBuddleTag(Intent intent) {
        return intent == null ? 0 : intent.getIntExtra(ACTIVITY_TAG, 0);
    }

    /** Marks the activity's intent as handled, so the same tag is not acted on twice. */
    public static void ResetBuddleTag(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null) {
            // -1 differs from the default 0, so a later GetBuddleTag tells a consumed tag from an
            // absent one.
            intent.putExtra(ACTIVITY_TAG, -1);
            // Storing the changed intent keeps later getIntent calls returning the one with -1.
            activity.setIntent(intent);
        }
    }

    public static int GetAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * While the package is being replaced the activity has no resources; it cannot run then, so
     * the process ends when killIfReplacing is set. Returns true in that state.
     */
    public static boolean checkAppReplacingState(Activity activity, boolean killIfReplacing) {
        // A null activity is never treated as replacing; only a non-null activity with null
        // resources counts.
        if (activity == null || activity.getResources() != null)
            return false;
        LogWarn(TAG, "checkAppReplacingState, app is being replaced");
        // With killIfReplacing false, the caller gets true and decides what to do.
        if (killIfReplacing)
            Process.killProcess(Process.myPid());
        return true;
    }

    /** Releases what the game held before the process ends. */
    public static void onExit(Activity activity) {
        LogDebug(TAG, "onExit, " + activity);
        // Only the wake lock is released here; WakeUnLock does nothing when none is held.
        WakeUnLock();
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null service or a null process list both end in false.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The process name must equal packageName exactly, so a process named with a suffix
            // such as "pkg:remote" does not count, and importance must be exactly
            // IMPORTANCE_FOREGROUND.
            if (info.processName.equals(packageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    public static ActivityManager.MemoryInfo GetMemoryInfo(Activity activity) {
        // activity must be non-null, since its system service is read straight away.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static void DumpDeviceMemoryInfo(ActivityManager am, StringBuilder info) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Appends e.g. "availMem:123|totalMem:456|threshold:78|lowMemory:false" with the sizes in
        // bytes and no separator before or after.
        info.append("availMem:").append(memoryInfo.availMem)
                .append("|totalMem:").append(memoryInfo.totalMem)
                .append("|threshold:").append(memoryInfo.threshold)
                .append("|lowMemory:").append(memoryInfo.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager am, StringBuilder info) {
        Runtime runtime = Runtime.getRuntime();
        // The three Runtime figures are Java heap sizes in bytes; the two memory classes from
        // ActivityManager are in megabytes.
        info.append("maxMemory:").append(runtime.maxMemory())
                .append("|totalMemory:").append(runtime.totalMemory())
                .append("|freeMemory:").append(runtime.freeMemory())
                .append("|memoryClass:").append(am.getMemoryClass())
                .append("|largeMemoryClass:").append(am.getLargeMemoryClass());
    }

    public static void DumpProcessMemoryInfo(Activity activity, ActivityManager am, StringBuilder info) {
        // Asks for this process only; when no entry comes back an empty Debug.MemoryInfo is used,
        // so every Pss field prints as 0.
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{Process.myPid()});
        Debug.MemoryInfo memoryInfo = infos != null && infos.length > 0 ? infos[0] : new Debug.MemoryInfo();
        // The Pss figures are in kilobytes and the native heap size in bytes.
        info.append("pid:").append(Process.myPid())
                .append("|totalPss:").append(memoryInfo.getTotalPss())
                .append("|dalvikPss:").append(memoryInfo.dalvikPss)
                .append("|nativePss:").append(memoryInfo.nativePss)
                .append("|otherPss:").append(memoryInfo.otherPss)
                .append("|nativeHeap:").append(Debug.getNativeHeapAllocatedSize());
    }

    /** The processor's name from /proc/cpuinfo ("Hardware" or "model name"), else Build.HARDWARE. */
    public static String GetCPU() {
        // Reads until the first matching line: "model name : Foo CPU" gives "Foo CPU", the text
        // after the colon trimmed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines with no colon or with the colon first; a match with
                // nothing after the colon gives "".
                if (colon > 0 && (line.startsWith("Hardware") || line.startsWith("model name")))
                    return line.substring(colon + 1).trim();
            }
        } catch (Exception e) {
            LogWarn(TAG, "GetCPU, " + e);
        }
        // Reached when no line matched or the file could not be read.
        return Build.HARDWARE;
    }

    public static String getABI() {
        // The first entry is the device's most preferred ABI; an empty array gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static synchronized void WakeLock(Context context) {
        if (mWakeLock == null) {
            // The lock is made once, from the application context of the first caller; contexts
            // passed later are not used.
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may go off.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobaGame:WakeLock");
        }
        // The isHeld guard keeps repeated calls from stacking acquires, so a single WakeUnLock
        // releases it; acquire is given no timeout.
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();
    }

    public static synchronized void WakeUnLock() {
        // Does nothing before the first WakeLock call or when the lock is already released.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
    }

    public static String GetDataPath() {
        return Environment.getDataDirectory().getPath();
    }

    public static String GetDataAbsolutePath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    public static String GetSDPath() {
        // Reads the primary external storage directory; the Abs variant resolves the path against
        // the working directory.
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String GetSDAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** This process's log, only the given tag when one is named; clears the log afterwards if asked. */
    public static String getLogcat(boolean clearLogcat, String tagName) {
        StringBuilder log = new StringBuilder();
        try {
            // With no tag, --pid limits the dump to this process; with a tag, -s keeps only that
            // tag's lines and no pid filter is passed.
            String[] cmd = tagName == null || tagName.isEmpty()
                    ? new String[]{"logcat", "-d", "--pid=" + Process.myPid()}
                    : new String[]{"logcat", "-d", "-s", tagName};
            // -d makes logcat print the current buffer and exit, so the read loop ends at the end
            // of its output.
            java.lang.Process process = Runtime.getRuntime().exec(cmd);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null)
                    log.append(line).append('\n');
            }
            // The clear runs only after the dump has been read, and waitFor blocks until it
            // finishes.
            if (clearLogcat)
                Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
        } catch (Exception e) {
            // On failure the lines read so far are still returned, possibly none.
            LogWarn(TAG, "getLogcat, " + e);
        }
        return log.toString();
    }

    /** The text kept under this name in the app's files folder, null when there is none. */
    public static String readFromFile(Context context, String fileName) {
        // fileName is resolved inside the files folder; a null context falls back to the game's
        // activity.
        File file = new File(filesDir(context), fileName);
        if (!file.exists())
            return null;
        try (InputStream input = new FileInputStream(file)) {
            // The buffer is sized once from the file length; the loop stops at end of stream and
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = input.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogWarn(TAG, "readFromFile, " + fileName + ", " + e);
            return null;
        }
    }

    public static boolean writeToFile(Context context, String fileName, String content) {
        // Opening without append replaces any earlier content, and a null content is written as
        // the text "null".
        try (FileOutputStream output = new FileOutputStream(new File(filesDir(context), fileName))) {
            output.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogWarn(TAG, "writeToFile, " + fileName + ", " + e);
            return false;
        }
    }

    /** The callers that have no context at hand pass null: the game's activity is used then. */
    private static File filesDir(Context context) {
        // Either the argument or UnityPlayer.currentActivity must be non-null for the files folder
        // to be found.
        return (context != null ? context : UnityPlayer.currentActivity).getFilesDir();
    }

    public static String MD5(String text) {
        return Util.md5(text);
    }

    /** Lower-case hex MD5 of a file, read through the given buffer; null when it can't be read. */
    public static String FileMD5(String filePath, byte[] buffer) {
        // buffer must have a nonzero length: its size sets the read chunk, and an empty array
        // reads 0 bytes each time and never -1.
        try (InputStream input = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int count;
            while ((count = input.read(buffer)) != -1)
                digest.update(buffer, 0, count);
            return toHexString(digest.digest());
        } catch (Exception e) {
            LogWarn(TAG, "FileMD5, " + filePath + ", " + e);
            return null;
        }
    }

    /**
     * Each byte gives two lower-case digits, high nibble first: 0x0F gives "0f", and the mask
     * turns a negative byte such as -1 into "ff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return hex.toString();
    }

    public static void toastMakeText(final Context context, final String text) {
        // Posting to the main looper lets callers on any thread show a toast, which needs a thread
        // with a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
