/*
 * Names each crash reporter by a package segment and a class name.
 */
package com.weltara.sdk.crashlytics.base;

/**
 * The crash reporters by type name. CrashlyticsManager loads each one as
 * com.weltara.sdk.crashlytics.<name>.<clazzName>.
 */
public enum CrashlyticsType {
    /**
     * The pair gives com.weltara.sdk.crashlytics.firebase.ShareCrashlyticsFirebase as the class
     * path.
     */
    firebase("firebase", "ShareCrashlyticsFirebase");

    private final String mName;
    private final String mClazzName;

    CrashlyticsType(String name, String clazzName) {
        mName = name;
        mClazzName = clazzName;
    }

    public String getName() {
        return mName;
    }

    public String getClazzName() {
        return mClazzName;
    }
}
