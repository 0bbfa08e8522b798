/*
 * Callback contract for one extraction: onStart, then the file count, one onProgress per file, and
 * finally onSucceed or onError.
 */
package com.privotix.unityplugin;

/** What Z7Extractor.JavaExtractFile reports while it unpacks an archive. */
public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}
