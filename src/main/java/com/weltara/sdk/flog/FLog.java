/*
 * Mirrors each log message to Android logcat and, once Init has succeeded, appends it to a
 * per-process log file through a FileProcess appender held by a lazily created singleton. Init
 * must be called with the Application before anything reaches the file. It picks a writable
 * directory, names the file from the current time and process id, and writes header entries: the
 * hashed device id, package version and two version strings read from realversion.xml files. Until
 * Init completes, e, i and d reach logcat only. InitUploader passes the directory, file name and
 * hash to FLogUploader, so it only has effect after Init has created the file.
 */
package com.weltara.sdk.flog;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.icu.text.SimpleDateFormat;
import android.provider.Settings;
import android.util.Log;

import com.weltara.sdk.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class FLog {

    private final static String TAG = "FLog";

    /**
     * Its value at the moment InitUploader runs is what gets passed to FLogUploader.
     */
    public static boolean UploadEnabled = false;

    /**
     * Set only by Init after _Init returns without throwing. While it is false, log() drops file
     * output, and a later Init call tries again.
     */
    private static boolean Inited = false;
    private static String mLogDir;
    private FileProcess fileProcess;
    private String filename;
    private String fullpath;
    private String androidIdMd5;

    /**
     * Each level helper writes to logcat first and then forwards a level label to the file, so
     * logcat output happens even before Init.
     */
    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
        FLog.getInstance().log(Log.ERROR, "ERROR", tag, msg);
    }

    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
        FLog.getInstance().log(Log.INFO, "INFO", tag, msg);
    }

    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
        FLog.getInstance().log(Log.DEBUG, "DEBUG", tag, msg);
    }

    public static void InitUploader()
    {
        getInstance()._InitUploader();
    }

    /**
     * Returns without writing until Init has completed and built a path, so messages logged before
     * Init never reach the file.
     */
    private void log(int level, String logStr, String tag, String msg)
    {
        if(!Inited || this.fullpath == null)
            return;

        fileProcess.Append(CreateItem(logStr, tag, msg));
    }

    /**
     * Thread id and wall-clock milliseconds are taken here, at the call, so the item records when
     * the message was logged rather than when it is written.
     */
    private FLogItem CreateItem(String logStr, String tag, String msg)
    {
        FLogItem item = new FLogItem();
        item.threadId = Thread.currentThread().getId();
        item.logStr = logStr;
        item.tag = tag;
        item.msg = msg;
        item.time = System.currentTimeMillis();

        return item;
    }

    private static FLog s_Instance = null;
    /**
     * Synchronized lazy creation gives one shared instance. A log call made before Init also
     * creates it, with its file fields still null.
     */
    public static synchronized FLog getInstance()
    {
        if(s_Instance == null)
            s_Instance = new FLog();

        return s_Instance;
    }

    /**
     * Synchronized so that concurrent callers cannot both run _Init. An exception is logged and
     * leaves Inited false, so the next call retries the whole setup.
     */
    public static synchronized void Init(Application application)
    {
        if(Inited)
            return;

        try
        {
            getInstance()._Init(application);
            Inited = true;
        } catch (Exception e)
        {
            Log.e(TAG, "Init", e);
        }
    }

    public static String GetLogDir()
    {
        return mLogDir;
    }

    private void _Init(Application application)
    {
        // A failure to read or hash the id is caught, so setup continues with androidIdMd5 null,
        // and the header then reads "androidIdMd5:null".
        try
        {
            String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            this.androidIdMd5 = Util.md5(androidId);
        } catch (Exception e)
        {
            Log.e(TAG, "Init AndroidId err", e);
        }

        int pid = android.os.Process.myPid();

        // Uses app-specific external storage when it exists and is writable, and otherwise the
        // internal files directory. requireNonNull throws if neither is available, and Init
        // catches that.
        File externalFilesDir = application.getExternalFilesDir("");

        if ((externalFilesDir == null) || (!externalFilesDir.canWrite()))
        {
            externalFilesDir = application.getFilesDir();
        }

        // mLogDir is assigned before the directory checks below, so GetLogDir returns this path
        // even when those checks throw and Init fails.
        mLogDir = Objects.requireNonNull(externalFilesDir).getAbsolutePath() + "/zglogs";

        File logDirectory = new File(mLogDir);
        if (!logDirectory.exists())
        {
            if (!logDirectory.mkdirs())
            {
                throw new IllegalStateException("Failed to create log directory: " + mLogDir);
            }
        }

        if (!logDirectory.canWrite())
        {
            throw new IllegalStateException("Log directory is not writable: " + logDirectory.getAbsolutePath());
        }

        // The name joins a timestamp to the second with the pid, so two processes started in the
        // same second still get separate files.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        this.filename = sdf.format(new Date()) + "_" + pid + ".log";
        this.fullpath = mLogDir + "/" + this.filename;

        this.fileProcess = new FileProcess(this.fullpath);

        // Appended directly because Inited is not yet true at this point, and log() would drop the
        // entry.
        this.fileProcess.Append(CreateItem("INFO", TAG, "androidIdMd5:" + this.androidIdMd5));

        ParseVersion(application);
    }

    /**
     * Each version source is read inside its own try, so a missing source leaves only that field
     * empty and both summary lines are still written.
     */
    private void ParseVersion(Application application)
    {
        String versionName = "";
        String versionCode = "";
        try
        {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e)
        {
            Log.e(TAG, "ParseVersion", e);
        }

        this.fileProcess.Append(CreateItem("INFO", TAG, "versionName:" + versionName + " versionCode:" + versionCode));

        // apkVersion
        String apkVersion = "";
        try (InputStream versionInputStream = application.getResources().getAssets().open("version/android/realversion.xml"))
        {
            apkVersion = ReadVersion(versionInputStream);
        } catch (Exception e)
        {
            Log.e(TAG, "ParseVersion apk version error", e);
        }

        // client version
        String clientVersion = "";
        // If getExternalFilesDir returns null, the resulting exception is caught here and
        // clientVersion stays empty.
        try (InputStream inputStream = new FileInputStream(application.getExternalFilesDir("").getAbsolutePath() + "/dragon2019/assets/version/android/realversion.xml"))
        {
            clientVersion = ReadVersion(inputStream);
        } catch (Exception e)
        {
            Log.i(TAG, "ParseVersion client version error", e);
        }

        this.fileProcess.Append(CreateItem("INFO", TAG, "apkVersion:" + apkVersion + " clientVersion:" + clientVersion));
    }

    /**
     * Returns the text between the first realversion=" and the next quote, taken from the first
     * line that has both. For example, <v realversion="1.2.3"/> yields 1.2.3. A line with the
     * opening but no closing quote is skipped, and the method returns "" when no line matches. The
     * caller's try-with-resources closes the stream.
     */
    private String ReadVersion(InputStream input) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;
        while ((line = reader.readLine()) != null)
        {
            String tag = "realversion=\"";
            int startIndex = line.indexOf(tag);
            if (startIndex < 0)
                continue;

            startIndex += tag.length();

            int endIndex = line.indexOf("\"", startIndex);
            if (endIndex < 0)
                continue;

            return line.substring(startIndex, endIndex);
        }

        return "";
    }

    /**
     * Does nothing unless Init built a path and the file exists on disk.
     */
    private void _InitUploader()
    {
        if(this.fullpath == null)
            return;

        File file = new File(this.fullpath);
        if(!file.exists())
            return;

        FLogUploader.Init(mLogDir, this.filename, this.androidIdMd5, UploadEnabled);
    }
}
