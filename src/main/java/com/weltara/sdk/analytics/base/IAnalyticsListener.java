/*
 * Callbacks through which a provider reports outcomes, each naming the reporter by its
 * AnalyticsType so one listener can serve all providers.
 */
package com.weltara.sdk.analytics.base;

/** Session, event and attribution results of a provider; parameters is JSON text. */
public interface IAnalyticsListener {
    void onSessionTrackingSucceeded(AnalyticsType analyticsType, String parameters);

    void onSessionTrackingFailed(AnalyticsType analyticsType, String parameters);

    void onEventTrackingSucceeded(AnalyticsType analyticsType, String parameters);

    void onEventTrackingFailed(AnalyticsType analyticsType, String parameters);

    void onAttributionChanged(AnalyticsType analyticsType, String parameters);
}
