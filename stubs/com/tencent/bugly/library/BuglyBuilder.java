/* Stand-in for Tencent Bugly's set-up (com.tencent.bugly.library.BuglyBuilder): the settings Bugly.init reads. */
package com.tencent.bugly.library;

import com.tencent.feedback.eup.CrashHandleListener;
import com.tencent.feedback.upload.UploadHandleListener;

import java.util.ArrayList;
import java.util.List;

public class BuglyBuilder {
    public final String appId;
    public final String appKey;
    public String serverHostType;
    public String uniqueId;
    public String deviceModel;
    public String appVersion;
    public String appChannel;
    public String appVersionType;
    public String buildNumber;
    public boolean debugMode;
    public boolean enableAllThreadStackCrash;
    public boolean enableAllThreadStackAnr;
    public boolean enableCrashProtect;
    final List<String> monitors = new ArrayList<>();
    CrashHandleListener crashHandleListener;
    UploadHandleListener uploadHandleListener;

    public BuglyBuilder(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setServerHostType(String serverHostType) {
        this.serverHostType = serverHostType;
    }

    public void addMonitor(String monitor) {
        monitors.add(monitor);
    }

    public void setCrashHandleListener(CrashHandleListener listener) {
        crashHandleListener = listener;
    }

    public void setUploadHandleListener(UploadHandleListener listener) {
        uploadHandleListener = listener;
    }
}
