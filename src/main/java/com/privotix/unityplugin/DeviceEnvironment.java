/*
 * Answers device questions for the game: storage state, whether a folder can be written, where
 * persistent data lives, and the window's brightness. The path and brightness calls all read the
 * activity held by ActivityInstanceManager, so one must be registered first. GetPersistentDataPath
 * throws if it is missing, while the brightness methods do not check for it.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.File;

public class DeviceEnvironment {
	private static String TAG = "DeviceEnvironment";
	private static String mPersistentDataPath = "";

	public static boolean checkSDCardStatus() {
		// Only the exact "mounted" state counts, so read-only media gives false.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	public static boolean IsPathWriteable(String path) {
		if ( path == null || path.isEmpty() ) {
			return false;
		}
		
		try {
			// Writeability is probed by creating and deleting a fixed-name file; any exception,
			// such as one from a missing folder, lands in the catch and gives false.
			File testWriteable = new File(path, "____x_y_z____");
			if ( testWriteable.exists() ) {
				testWriteable.delete();
			}
			testWriteable.createNewFile();
			testWriteable.delete();
			return true;
		}
		catch ( Throwable t ) {
			if( Utile.isDebug() )
				Utile.LogError("Native", t.toString());
		}
		
		return false;
	}
	
	private static void SavePersistentDataPathToSharedPreferences(SharedPreferences prefs, String key, String value) {
		if ( prefs != null && key != null && value != null && !key.isEmpty() && !value.isEmpty() ) {
			try {
				prefs.edit().putString(key, value).apply();
			}
			catch ( Throwable t ) {
				if( Utile.isDebug() )
					Utile.LogError("Native", t.toString());
			}
		}
	}
	
	
	public native static int NativeGetCPUArchitecture();
	public native static int NativeGetIL2CPPVersion();
	
	public static String GetPersistentDataPath() {

		Activity currentActivity = ActivityInstanceManager.GetCurrentActivity();
		if ( currentActivity == null ) {
			throw new IllegalStateException("Current Activity is null");
		}

		// App-specific external storage is preferred; the internal files folder is used when
		// external storage is unavailable (null) or not writable.
		File persistentDataPath = currentActivity.getExternalFilesDir( null );
		if ( persistentDataPath == null || !persistentDataPath.canWrite() ) {
			persistentDataPath = currentActivity.getFilesDir();
			FLog.e(TAG, "Create internal persistentDataPath directory:" + persistentDataPath.getAbsolutePath());
		}

		// A failed mkdirs is only logged, and the path is returned anyway.
		if ( !persistentDataPath.exists() ) {
			if ( !persistentDataPath.mkdirs() ) {
				FLog.e(TAG, "Failed to create persistentDataPath directory:" + persistentDataPath.getAbsolutePath());
			}
		}

		return persistentDataPath.getAbsolutePath();
	}
	
	public static String GetPersistentAssetsDataPath() {
		return GetPersistentDataPath() + "/dragon2019/assets/";
	}
	
	//设置屏幕亮度
    public static void  SetWindowBrightness(final float brightness){
    	// Window attributes are changed on the UI thread, so the update is posted there and this
    	// method returns before it takes effect. screenBrightness runs from 0 to 1, and a negative
    	// value hands control back to the system setting.
    	ActivityInstanceManager.GetCurrentActivity().runOnUiThread( new Runnable(){
            @Override
            public void run(){
                Window window = ActivityInstanceManager.GetCurrentActivity().getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = brightness;
                window.setAttributes(lp);

            }
        });

    }
    //获取屏幕亮度
    public static float GetWindowrightness(){
        Window window = ActivityInstanceManager.GetCurrentActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Returns the window's own override rather than the system brightness, which is a negative
        // value when no override is set.
        return lp.screenBrightness;
    }
}
