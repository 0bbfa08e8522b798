/* Stand-in for Tencent Bugly's com.tencent.feedback.eup.CrashHandleListener: told of each crash Bugly handles. */
package com.tencent.feedback.eup;

public interface CrashHandleListener {
    byte[] getCrashExtraData(boolean isNativeCrashed, String crashType, String crashPath, String crashUuid, int errno, long crashReportId);

    String getCrashExtraMessage(boolean isNativeCrashed, String crashType, String crashPath, String crashUuid, int errno, long crashReportId);

    void onCrashHandleStart(boolean isNativeCrashed, String crashType);

    boolean onCrashHandleEnd(boolean isNativeCrashed);

    boolean onCrashSaving(boolean isNativeCrashed, String crashType, String crashAddress, String crashStack, String signalCode,
                          int errno, long crashTime, String userId, String crashMessage, String crashUuid, String processName);
}
