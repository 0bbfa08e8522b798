/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk), see Usercentrics.java.
 */
package com.usercentrics.sdk;

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;

public class UsercentricsOptions {
    private final String mSettingsId;
    private UsercentricsLoggerLevel mLoggerLevel;

    public UsercentricsOptions(String settingsId) {
        mSettingsId = settingsId;
    }

    public String getSettingsId() {
        return mSettingsId;
    }

    public void setLoggerLevel(UsercentricsLoggerLevel loggerLevel) {
        mLoggerLevel = loggerLevel;
    }

    public UsercentricsLoggerLevel getLoggerLevel() {
        return mLoggerLevel;
    }
}
