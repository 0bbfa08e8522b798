/*
 * Names each analytics provider by a package segment and a class name.
 */
package com.weltara.sdk.analytics.base;

/**
 * The analytics providers by type name. AnalyticsManager loads each one as
 * com.weltara.sdk.analytics.<name>.<clazzName>.
 */
public enum AnalyticsType {
    /**
     * The pair forms the class path, e.g. the first constant gives
     * com.weltara.sdk.analytics.adjust.ShareAdjust.
     */
    adjust("adjust", "ShareAdjust"),
    facebookads("facebookads", "ShareFacebookAds");

    private final String mName;
    private final String mClazzName;

    AnalyticsType(String name, String clazzName) {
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
