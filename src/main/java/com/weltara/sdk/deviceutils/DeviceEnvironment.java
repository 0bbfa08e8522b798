/*
 * Finds a directory for the app's persistent data and remembers it, and adds a few helpers built
 * on it. GetPersistentDataPath tries the static cache, then the path saved in the DeviceSettings
 * preferences, then the activity's external and internal files directories, then the same two
 * reached through the application that getApplication finds by reflection. The first usable path
 * is cached in mPersistentDataPath and written back to preferences. GetPersistentAssetsDataPath
 * appends a subfolder to that result, and ShowAlertDialog posts a simple dialog to the UI thread
 * on the current activity.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;

public class DeviceEnvironment
{
    private static final String TAG = "DeviceEnvironment";
    /**
     * Process-wide cache: once it is non-empty, every later GetPersistentDataPath call returns it
     * without touching storage.
     */
    private static String mPersistentDataPath = "";

    private static boolean checkSDCardStatus()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tests writability by creating and then deleting a marker file in the directory. Any
     * exception, such as one from a missing directory, makes the answer false. An existing marker
     * is removed first so that createNewFile starts from a clean state.
     */
    private static boolean IsPathWriteable(String path)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }
        try
        {
            File objFile = new File(path, "____x_y_z____");
            if (objFile.exists())
            {
                objFile.delete();
            }
            objFile.createNewFile();
            objFile.delete();
            return true;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "IsPathWriteable, Throwable: " + t.toString());
        }
        return false;
    }

    /**
     * Does nothing for a null or empty argument, which covers the case where reading preferences
     * failed and sp stayed null.
     */
    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sp, String sKey, String sPersistentDataPath)
    {
        if (sp == null || sKey == null || sPersistentDataPath == null)
        {
            return;
        }
        if (sKey.isEmpty() || sPersistentDataPath.isEmpty())
        {
            return;
        }
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(sKey, sPersistentDataPath);
            // commit writes synchronously, so the value is stored before the path is returned.
            ed.commit();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + t.toString());
        }
    }

    // 获取当前应用程序的持久化数据路径
    public static String GetPersistentDataPath(Activity activity)
    {
        // 静态变量如果不为空和空字符串, 说明之前已经取得了路径, 这时直接返回变量.
        if (mPersistentDataPath != null && !mPersistentDataPath.isEmpty())
        {
            return mPersistentDataPath;
        }

        SharedPreferences sp = null;
        String sPersistentDataPath;
        try
        {
            sp = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE); //私有数据
            // 如果sp不为空, 则取上一次保存的路径值.
            if (sp != null)
            {
                // The saved path is used only if it still passes the write test; otherwise the
                // search goes on with the directories below.
                sPersistentDataPath = sp.getString("__x__PersistPath_x__KEY__", "");
                if (sPersistentDataPath != null && !sPersistentDataPath.isEmpty())
                {
                    if (IsPathWriteable(sPersistentDataPath))
                    {
                        // 本次应用程序生命周期内, 优先使用上次的路径.
                        mPersistentDataPath = sPersistentDataPath;
                        Log.d(TAG, "GetPersistentDataPath 1: " + mPersistentDataPath);
                        return mPersistentDataPath;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + t.toString());
        }

        try
        {
            // getExternalFilesDir can return null when shared storage is unavailable. The
            // resulting exception is caught, and the search moves on to the internal files
            // directory.
            sPersistentDataPath = activity.getExternalFilesDir("").getAbsolutePath();
            if (sPersistentDataPath != null && !sPersistentDataPath.isEmpty())
            {
                if (IsPathWriteable(sPersistentDataPath))
                {
                    mPersistentDataPath = sPersistentDataPath;
                    SavePersistentDataPathToSharedPreferences(sp, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                    Log.d(TAG, "GetPersistentDataPath 2: " + mPersistentDataPath);
                    return mPersistentDataPath;
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + t.toString());
        }

        try
        {
            // From here on the candidates are not tested for writing; any non-empty path is
            // accepted as it is and saved.
            sPersistentDataPath = activity.getFilesDir().getAbsolutePath();
            if (sPersistentDataPath != null && !sPersistentDataPath.isEmpty())
            {
                mPersistentDataPath = sPersistentDataPath;
                SavePersistentDataPathToSharedPreferences(sp, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 3: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + t.toString());
        }

        try
        {
            // These two steps go through the application object instead of the activity, so they
            // can still succeed when the activity argument is null. If getApplication returns
            // null, the call throws and the exception is caught.
            sPersistentDataPath = getApplication().getApplicationContext().getExternalFilesDir("").getAbsolutePath();
            if (sPersistentDataPath != null && !sPersistentDataPath.isEmpty())
            {
                mPersistentDataPath = sPersistentDataPath;
                SavePersistentDataPathToSharedPreferences(sp, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 4: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentDataPath, Throwable 4: " + t.toString());
        }

        try
        {
            sPersistentDataPath = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
            if (sPersistentDataPath != null && !sPersistentDataPath.isEmpty())
            {
                mPersistentDataPath = sPersistentDataPath;
                SavePersistentDataPathToSharedPreferences(sp, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 5: " + mPersistentDataPath);
                return mPersistentDataPath;
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentDataPath, Throwable 5: " + t.toString());
        }

        // Reached only when every step failed. Callers get an empty string, never null, and
        // because the cache stays empty the next call searches again.
        if (mPersistentDataPath == null || mPersistentDataPath.isEmpty())
        {
            // 其他方法都没取到, 至少要保证不为null.
            mPersistentDataPath = "";
            Log.e(TAG, "GetPersistentDataPath is null or empty");
        }
        return mPersistentDataPath;
    }


    public static String GetPersistentAssetsDataPath(Activity activity)
    {
        // Example: a base path of /data/app/files gives /data/app/files/MufSDK/assets, and an
        // empty base gives /MufSDK/assets. The path is returned whether or not mkdirs succeeds.
        String sPath = GetPersistentDataPath(activity) + "/MufSDK/assets";
        try
        {
            File fileAssets = new File(sPath);
            if (!fileAssets.exists())
            {
                fileAssets.mkdirs();
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + t.toString());
        }
        return sPath;
    }


    //获取全局的application
    public static Application getApplication() {
        try {
            // Reaches ActivityThread.currentActivityThread().getApplication() through reflection,
            // so no Context is needed. Any failure is logged and null is returned.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object at = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(at);
            return (Application) app;
        } catch (Throwable e) {
            Log.e(TAG, "getApplication, Throwable: " + e.toString());
        }
        return null;
    }


    public static void ShowAlertDialog(final String sTitle, final String sContent)
    {
        try
        {
            // Dialogs have to be created on the UI thread, so the work is posted there. The
            // current activity is looked up when the task runs, not when it is posted.
            ActivityUtil.runTaskOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                                .setTitle(sTitle)
                                .setMessage(sContent)
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                                {
                                    // Empty handler: a standard AlertDialog button already
                                    // dismisses the dialog.
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }

                                }).create().show();
                    }
                    catch (Throwable t)
                    {
                        Log.e(TAG, "ShowAlertDialog, Throwable 1: " + t.toString());
                    }
                }
            });
        }
        catch (Throwable t)
        {
            Log.e(TAG, "ShowAlertDialog, Throwable: " + t.toString());
        }
    }
}
