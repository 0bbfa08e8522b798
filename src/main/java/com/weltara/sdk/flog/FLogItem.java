/*
 * Plain record of one log line; FileProcess writes time as epoch milliseconds and logStr as the
 * level text.
 */
package com.weltara.sdk.flog;

/** One log record as FLog hands it to the file. */
public class FLogItem {
    public long threadId;
    public String logStr;
    public String tag;
    public String msg;
    public long time;
}
