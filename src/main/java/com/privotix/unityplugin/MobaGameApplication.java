/*
 * Sets up the application process. attachBaseContext reads an optional feature file,
 * dragon2019/feature.json in the app's external files directory, and turns on the example flag and
 * FLog.UploadEnabled only where the value is "1". onCreate then starts Play Games, Firebase and VK
 * ID when their classes are present, and finally FLog.Init. Because attachBaseContext runs before
 * onCreate, the upload switch is set before FLog.Init runs.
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

public class MobaGameApplication extends Application {
    public static final String TAG = "MobaGameApplication";

    private boolean mExample = false;
    public static final String FEATURE_FILENAME = "feature.json";
    public static final String FEATURE_SWITCH_ON = "1";
    public static final String FEATURE_KEY_EXAMPLE_ENABLE = "@Example";
    @Override
    public void onCreate() {
        super.onCreate();
        InitSdks();
        FLog.Init(this);
    }

    private void InitSdks()
    {
        // Play Service
        try {
            // The class is checked first; when it is missing, ClassNotFoundException is caught and
            // that SDK is skipped.
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            PlayGamesSdk.initialize(this);
        } catch(ClassNotFoundException e) {
            //not found
        }

        // Firebase
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            FirebaseApp.initializeApp(this);
        } catch(ClassNotFoundException e) {
            //not found
        }

        // VK
        try {
            Class.forName("com.vk.id.VKID");
            VKID.Companion.init(this);
        } catch(ClassNotFoundException e) {
            //not found
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        Log.i(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the resulting
            // exception is caught below and no feature is read.
            String path = base.getExternalFilesDir("").getAbsolutePath() + "/dragon2019/" + FEATURE_FILENAME;
            CheckFeature(path);

            if (mExample) {
                DoExample();
            }
        } catch (Exception e) {
            Log.e(TAG, "attachBaseContext Error", e);
        }
    }

    private void CheckFeature(String filePath) {
        Log.i(TAG, "CheckFeature ");
        // Reset first, so a missing or unreadable file leaves the example off.
        mExample = false;
        try {
            File featureFile = new File(filePath);
            if (!featureFile.exists()) {
                Log.w(TAG, "Feature File Not Exists! " + filePath);
                return;
            }

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(featureFile));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();

            JSONObject jsonObj = new JSONObject(builder.toString());
            if (jsonObj.has(FEATURE_KEY_EXAMPLE_ENABLE)) {
                // Only the exact value "1" enables it: "1" or the number 1 gives true, while "0"
                // or "true" gives false.
                mExample = FEATURE_SWITCH_ON.equals(jsonObj.getString(FEATURE_KEY_EXAMPLE_ENABLE));
                Log.i(TAG, "Feature Example:" + mExample);
            }

            // If the key is absent, FLog.UploadEnabled keeps its current value.
            if (jsonObj.has("@JavaFLogUpload")) {
                FLog.UploadEnabled = FEATURE_SWITCH_ON.equals(jsonObj.getString("@JavaFLogUpload"));
                Log.i(TAG, "Feature JavaFLogUpload:" + FLog.UploadEnabled);
            }
        } catch (Exception e) {
            // A parse error is logged, and flags read before it are kept.
            Log.e(TAG, "CheckFeature Error", e);
        }
    }

    private void DoExample() {
    }
}
