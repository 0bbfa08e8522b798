/*
 * Tests FileUtile's asset reads and its asynchronous unzip. Every call uses the static asset
 * manager set by SetAssetManager. UnzipResToFolder extracts on a worker and posts the game
 * callback to the main looper, so the unzip helper keeps idling the looper until the message
 * appears. Empty, missing or unreadable sources still end with that callback.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.GameLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtileTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Extraction target in the activity's files folder; the tests expect it to exist only after a
     * successful unzip.
     */
    private final File dest = new File(activity.getFilesDir(), "out");

    /**
     * Builds an in-memory zip with one UTF-8 text entry, so nested archive paths such as dir/a.txt
     * can be tested.
     */
    private static byte[] zipOf(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private String unzip(String asset) throws Exception {
        try (GameLog game = new GameLog()) {
            FileUtile.UnzipResToFolder(activity, asset, dest.getPath(), "Res", "OnUnzipped");
            // the worker's answer is handed to the main looper
            for (int i = 0; i < 500 && !game.text().contains("Res.OnUnzipped("); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return game.text();
        }
    }

    @Test
    public void unzipsAnAssetReadsAssetsAndDeletesTheFolder() throws Exception {
        FileUtile.SetAssetManager(TestAssets.create(new File(activity.getCacheDir(), "a.apk"),
                "res.zip", zipOf("dir/a.txt", "hello"), "note.txt", "note", "empty.txt", ""));
        // Success calls back with an empty argument, and the entry's subfolder is created under
        // dest.
        assertTrue(unzip("res.zip").contains("UnitySendMessage Res.OnUnzipped()"));
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "dir/a.txt").toPath())));
        assertTrue(FileUtile.IsFileExist("note.txt"));
        assertEquals("note", new String(FileUtile.ReadFile("note.txt")));
        // ListAllFiles on the root is only checked to return without throwing.
        FileUtile.ListAllFiles("");
        FileUtile.DeleteFolder(dest.getPath());
        assertFalse(dest.exists());

        // an empty or missing asset counts as absent
        assertFalse(FileUtile.IsFileExist("empty.txt"));
        assertNull(FileUtile.ReadFile("empty.txt"));
        assertFalse(FileUtile.IsFileExist("missing.txt"));
        assertNull(FileUtile.ReadFile("missing.txt"));
        // a missing archive still ends the spinner and tells the game
        assertTrue(unzip("missing.zip").contains("Res.OnUnzipped()"));
        assertFalse(dest.exists());
    }

    @Test
    public void withoutAnAssetManagerNothingIsRead() throws Exception {
        // With a null asset manager, reads fail softly, and the unzip still calls back without
        // creating dest.
        FileUtile.SetAssetManager(null);
        assertFalse(FileUtile.IsFileExist("note.txt"));
        assertNull(FileUtile.ReadFile("note.txt"));
        assertTrue(unzip("res.zip").contains("Res.OnUnzipped()"));
        assertFalse(dest.exists());
    }
}
