/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk;

import java.util.List;

public class UsercentricsConsentUserResponse {
    private final UsercentricsUserInteraction mUserInteraction;
    private final List<UsercentricsServiceConsent> mConsents;

    UsercentricsConsentUserResponse(UsercentricsUserInteraction userInteraction, List<UsercentricsServiceConsent> consents) {
        mUserInteraction = userInteraction;
        mConsents = consents;
    }

    public UsercentricsUserInteraction getUserInteraction() {
        return mUserInteraction;
    }

    public List<UsercentricsServiceConsent> getConsents() {
        return mConsents;
    }
}
