/*
 * Writes log records to one file path, opening and closing it for each record. The path is fixed
 * per instance, and records from several threads are kept in call order by the lock on Append.
 */
package com.weltara.sdk.flog;

import android.icu.text.SimpleDateFormat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

/** Appends FLog's records to one file, a line each: "time level [thread] tag: msg". */
public class FileProcess {
    private static final String TAG = "FileProcess";

    private final String path;
    /**
     * Append is synchronized, which also keeps this formatter to one thread at a time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileProcess(String path) {
        this.path = path;
    }

    public synchronized void Append(FLogItem item) {
        // Append mode keeps earlier lines, and closing after each record flushes it at once.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            writer.write(timeFormat.format(new Date(item.time)) + " " + item.logStr + " [" + item.threadId + "] "
                    + item.tag + ": " + item.msg + "\n");
        } catch (IOException e) {
            // A failed write is logged and the record dropped; the caller sees no error.
            Log.e(TAG, "Append " + path, e);
        }
    }
}
