/*
 * Calls JavaExtractFile on a file that is not a 7z archive. The callback must see onStart followed
 * by onError with code 1, and nothing else.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Z7ExtractorTest {
    @Test
    public void aBrokenArchiveEndsInAnError() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.dat");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("not a 7z archive");
        }
        // Records every callback in the order it arrives, so one string comparison checks both
        // which calls came and their order.
        final List<String> calls = new ArrayList<>();
        Z7Extractor.JavaExtractFile(broken.getPath(), broken.getParent() + "/out", new IExtractCallback() {
            public void onStart() { calls.add("start"); }
            public void onGetFileNum(int fileNum) { calls.add("count"); }
            public void onProgress(String name, long size) { calls.add(name); }
            public void onError(int errorCode, String message) { calls.add("error " + errorCode); }
            public void onSucceed() { calls.add("succeed"); }
        });
        // No file count, progress or success callback may come before or after the error.
        assertEquals("[start, error 1]", calls.toString());
    }
}
