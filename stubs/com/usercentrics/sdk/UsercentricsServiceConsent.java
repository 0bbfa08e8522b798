/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk;

public class UsercentricsServiceConsent {
    private final String mTemplateId;
    private final boolean mStatus;

    UsercentricsServiceConsent(String templateId, boolean status) {
        mTemplateId = templateId;
        mStatus = status;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public boolean getStatus() {
        return mStatus;
    }
}
