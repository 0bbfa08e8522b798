/*
 * Streams one asset from the AssetManager into a file, creating the destination folder first; a
 * failure is returned as false and written to FLog.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final String TAG = "Utils";

    /** Copies an asset to destDir/destName, creating the folder; false when it fails. */
    public static boolean CopyAsset(AssetManager assets, String assetName, String destDir, String destName) {
        File dir = new File(destDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            FLog.e(TAG, "CopyAsset, can't create " + destDir);
            return false;
        }
        // try-with-resources closes both streams even when a read or write fails; a failed copy
        // can leave a partial file at the destination.
        try (InputStream in = assets.open(assetName);
             OutputStream out = new FileOutputStream(new File(dir, destName))) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return true;
        } catch (Exception e) {
            FLog.e(TAG, "CopyAsset, " + assetName + " -> " + destDir + "/" + destName + ", " + e);
            return false;
        }
    }
}
