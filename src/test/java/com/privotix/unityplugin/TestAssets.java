/*
 * Writes a zip at the given path in package layout, with every name under "assets/", and registers
 * it with an AssetManager, so tests can open the files and list the folders. Names and contents
 * come as alternating arguments.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Assets for a test: a package file whose entries "assets/<name>" are added to an AssetManager. */
final class TestAssets {
    /** namesAndContents: name, byte[] or String, name, ... */
    static AssetManager add(AssetManager manager, File apk, Object... namesAndContents) throws Exception {
        // The arguments must come in pairs; an odd count fails on namesAndContents[i + 1].
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            Set<String> folders = new HashSet<>();
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                // A byte[] is written as it is; anything else is written as the UTF-8 bytes of its
                // toString().
                byte[] bytes = content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8");
                String name = namesAndContents[i].toString();
                // Adds one folder entry for each "/" after the first character; for "a/b/c.txt"
                // those are "assets/a/" and "assets/a/b/", and the set writes each only once.
                for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
                    if (folders.add(name.substring(0, slash))) {
                        zip.putNextEntry(new ZipEntry("assets/" + name.substring(0, slash + 1)));
                    }
                }
                // stored, as a package keeps what it maps: the asset stream then knows its length
                ZipEntry entry = new ZipEntry("assets/" + namesAndContents[i]);
                // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // throws.
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(bytes);
            }
        }
        // addAssetPath is not public API, so it is called by reflection once the zip is complete
        // and closed.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(manager, apk.getPath());
        return manager;
    }

    static AssetManager create(File apk, Object... namesAndContents) throws Exception {
        // The constructor is not public, so it is reached through getDeclaredConstructor.
        return add(AssetManager.class.getDeclaredConstructor().newInstance(), apk, namesAndContents);
    }
}
