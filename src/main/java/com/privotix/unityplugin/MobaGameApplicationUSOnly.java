/*
 * Reads an optional JSON feature file from the app's external files directory during
 * attachBaseContext. Android calls that method before onCreate, so the example switch and
 * FLog.UploadEnabled are set before onCreate initializes the SDKs and then FLog. Each SDK is
 * initialized only when its class can be loaded, and failures here are logged or swallowed, so app
 * startup continues.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.PlayGamesSdk;
import com.google.firebase.FirebaseApp;
import com.weltara.sdk.flog.FLog;
import com.vk.id.VKID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class MobaGameApplicationUSOnly extends Application
{
	public static final String TAG = "MobaGameApplicationUSOnly";
	public static final String FEATURE_FILENAME = "feature.json";
	public static final String FEATURE_KEY_EXAMPLE_ENABLE = "@Example";
	public static final String FEATURE_SWITCH_ON = "1";

	/**
	 * Written only by CheckFeature, and stays false when the file or key is absent or reading
	 * fails.
	 */
	private boolean mExample = false;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		InitSdks();
		
		FLog.Init(this);
	}

	/**
	 * Each Class.forName probe throws ClassNotFoundException when that SDK is not packaged. This
	 * skips only that SDK's initialize call and leaves the others untouched.
	 */
	private void InitSdks()
	{
		try {
			Class.forName("com.google.android.gms.games.PlayGamesSdk");
			PlayGamesSdk.initialize(this);
		}
		catch(ClassNotFoundException e)
		{

		}

		try {
			Class.forName("com.google.firebase.FirebaseApp");
			FirebaseApp.initializeApp(this);
		}
		catch(ClassNotFoundException e) {

		}

		try {
			Class.forName("com.vk.id.VKID");
			VKID.Companion.init(this);
		}
		catch(ClassNotFoundException e)
		{
			
		}
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		Log.i(TAG, "attachBaseContext");
		super.attachBaseContext(base);

		try
		{
			final String strDirPath_Game = base.getExternalFilesDir("").getAbsolutePath();
			// The resolved path is <external files dir>/dragon2019/feature.json. If
			// getExternalFilesDir returns null, the exception is caught below and the defaults are
			// kept.
			final String strFeaturePath = strDirPath_Game + "/dragon2019/" + FEATURE_FILENAME;
			
			CheckFeature(strFeaturePath);
			
			if(mExample)
			{
				DoExample();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "attachBaseContext Error", e);
		}
	}
	
	private void CheckFeature(String strPath)
	{
		Log.i(TAG, "CheckFeature ");
		// Reset first, so a missing file, a missing key or a read failure leaves the example
		// switch off.
		mExample = false;
		
		try
		{
			File sdcardFeatureFile = new File(strPath);  
			
			if (!sdcardFeatureFile.exists()) 
			{
				Log.w(TAG, "Feature File Not Exists! " + strPath);
				return;
			}
			
			StringBuilder text = new StringBuilder();
			
			BufferedReader br = new BufferedReader(new FileReader(sdcardFeatureFile));   
	        String line;   
	   
	        while ((line = br.readLine()) != null) 
	        {   
	            text.append(line);   
	            text.append('\n');   
	        }
	        
	        br.close();
	        
	        JSONObject jsonObject = new JSONObject(text.toString());
	        
	        if(jsonObject.has(FEATURE_KEY_EXAMPLE_ENABLE))
	        {
	        	// Only the exact text "1" turns it on: {"@Example":"1"} gives true, while "0" or
	        	// "yes" gives false.
	        	mExample = FEATURE_SWITCH_ON.equals(jsonObject.getString(FEATURE_KEY_EXAMPLE_ENABLE));
	        	Log.i(TAG, "Feature Example:" + mExample);
	        }

			if(jsonObject.has("@JavaFLogUpload"))
			{
				// Changed only when the key exists; otherwise FLog.UploadEnabled keeps its current
				// value.
				FLog.UploadEnabled = FEATURE_SWITCH_ON.equals(jsonObject.getString("@JavaFLogUpload"));

				Log.i(TAG, "Feature JavaFLogUpload:" + FLog.UploadEnabled);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "CheckFeature Error", e);
		}
	}
	
	private void DoExample()
	{
		
	}
}
