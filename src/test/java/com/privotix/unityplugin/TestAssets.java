package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Assets for a test: a package file whose entries "assets/<name>" are added to an AssetManager. */
final class TestAssets {
    /** namesAndContents: name, byte[] or String, name, ... */
    static AssetManager add(AssetManager manager, File apk, Object... namesAndContents) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                zip.putNextEntry(new ZipEntry("assets/" + namesAndContents[i]));
                zip.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
            }
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(manager, apk.getPath());
        return manager;
    }

    static AssetManager create(File apk, Object... namesAndContents) throws Exception {
        return add(AssetManager.class.getDeclaredConstructor().newInstance(), apk, namesAndContents);
    }
}
