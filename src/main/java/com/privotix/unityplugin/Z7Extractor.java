/*
 * StartExtract copies a packaged 7z asset to the cache folder, runs JavaExtractFile on a
 * background thread, turns its callbacks into Handler messages and deletes the copy afterwards.
 * JavaExtractFile opens the archive with commons-compress, counts the file entries, then streams
 * each entry into outDir in order, creating folders as needed. The activity and output path are
 * read on the calling thread, so ActivityInstanceManager must already hold an activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.weltara.sdk.flog.FLog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Unpacks the game's 7z resource archives (the work is done by commons-compress). */
public class Z7Extractor {
    private static final String TAG = "Z7Extractor";

    /**
     * Unpacks the 7z asset into the persistent assets folder on a worker thread and posts the
     * ExtractProgressHandler protocol: arg1 1 with the file count in arg2, 2 with each file's name,
     * 3 with the error text (nothing follows an error), 4 when finished. The asset is copied to
     * the cache folder first, since a 7z archive is read by seeking.
     */
    public static void StartExtract(final Handler handler, final String assetName) {
        final Activity activity = ActivityInstanceManager.GetCurrentActivity();
        final String outDir = DeviceEnvironment.GetPersistentAssetsDataPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File archive = new File(activity.getCacheDir(), assetName);
                if (!Utils.CopyAsset(activity.getAssets(), assetName, archive.getParent(), assetName)) {
                    // A failed copy posts error code 0 and returns before any extraction, so the
                    // handler gets a 3 with no 1 before it.
                    post(handler, 3, 0, "Copy " + assetName + " failed");
                    return;
                }
                JavaExtractFile(archive.getPath(), outDir, new IExtractCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onGetFileNum(int fileNum) {
                        post(handler, 1, fileNum, null);
                    }

                    @Override
                    public void onProgress(String name, long size) {
                        post(handler, 2, 0, name);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        post(handler, 3, errorCode, message);
                    }

                    @Override
                    public void onSucceed() {
                        post(handler, 4, 0, null);
                    }
                });
                // Runs after either outcome, because JavaExtractFile reports failures through
                // onError and does not throw.
                archive.delete();
            }
        }, "Z7Extractor").start();
    }

    private static void post(Handler handler, int what, int value, String text) {
        // obtainMessage takes a pooled Message already aimed at this handler; messages arrive on
        // the handler's thread in the order they were posted.
        Message msg = handler.obtainMessage();
        msg.arg1 = what;
        msg.arg2 = value;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    /** Unpacks the 7z file into outDir on the calling thread; ends with onSucceed or onError. */
    public static void JavaExtractFile(String archive, String outDir, IExtractCallback callback) {
        callback.onStart();
        try (SevenZFile file = SevenZFile.builder().setFile(archive).get()) {
            // Directory entries are left out, so on a full run the count equals the number of
            // onProgress calls.
            int count = 0;
            for (SevenZArchiveEntry entry : file.getEntries()) {
                if (!entry.isDirectory())
                    count++;
            }
            callback.onGetFileNum(count);
            byte[] buffer = new byte[65536];
            for (SevenZArchiveEntry entry = file.getNextEntry(); entry != null; entry = file.getNextEntry()) {
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created for every file because the archive need not list its folders
                // before the files inside them.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n = file.read(buffer); n > 0; n = file.read(buffer))
                        os.write(buffer, 0, n);
                }
                callback.onProgress(entry.getName(), entry.getSize());
            }
        } catch (Throwable e) {
            FLog.e(TAG, "JavaExtractFile " + archive + " -> " + outDir + ": " + e);
            callback.onError(1, e.toString());
            return;
        }
        callback.onSucceed();
    }
}
