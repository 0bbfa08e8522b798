/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk;

import java.util.List;

public class UsercentricsReadyStatus {
    private final boolean mShouldCollectConsent;
    private final List<UsercentricsServiceConsent> mConsents;

    UsercentricsReadyStatus(boolean shouldCollectConsent, List<UsercentricsServiceConsent> consents) {
        mShouldCollectConsent = shouldCollectConsent;
        mConsents = consents;
    }

    public boolean getShouldCollectConsent() {
        return mShouldCollectConsent;
    }

    public List<UsercentricsServiceConsent> getConsents() {
        return mConsents;
    }
}
