/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk.models.common;

public enum UsercentricsLoggerLevel {
    /**
     * Usercentrics also has the levels NONE, ERROR and WARNING, but this stub has only DEBUG.
     */
    DEBUG
}
