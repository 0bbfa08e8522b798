/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk.models.settings;

public enum UsercentricsConsentType {
    /**
     * Usercentrics also has IMPLICIT, but this stub has only EXPLICIT.
     */
    EXPLICIT
}
