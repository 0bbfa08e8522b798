/* Stand-in for Tencent Bugly's com.tencent.feedback.upload.UploadHandleListener: told of each report upload. */
package com.tencent.feedback.upload;

public interface UploadHandleListener {
    void onUploadStart(int requestKey);

    void onUploadEnd(int requestKey, int responseKey, long sended, long received, boolean result, String exMsg, String crashUuid, long reportId);
}
