/*
 * Recursive helpers on java.io.File: delete empties a folder depth-first before removing it, and
 * copy mirrors a tree by creating each folder and then copying its files with replacement.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Whole-folder delete and copy for the game's data folders. */
public class DirectoryUtil {
    /** Deletes the file or folder with everything in it; false when something stayed. */
    public static boolean DeleteDirectory(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion stops
        // there.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children)
                DeleteDirectory(child);
        }
        // A path that was already gone also counts as deleted, so true means nothing remains at
        // dir.
        return dir.delete() || !dir.exists();
    }

    public static void CopyDirectory(File from, File to) throws IOException {
        if (!from.isDirectory()) {
            CopyFile(from, to);
            return;
        }
        // An existing destination folder is reused: matching files are overwritten one by one, and
        // files absent from the source stay.
        if (!to.isDirectory() && !to.mkdirs())
            throw new IOException("Can't create " + to);
        String[] names = from.list();
        if (names == null)
            throw new IOException("Can't list " + from);
        for (String name : names)
            CopyDirectory(new File(from, name), new File(to, name));
    }

    public static void CopyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
