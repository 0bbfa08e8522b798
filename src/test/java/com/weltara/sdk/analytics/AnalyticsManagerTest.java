/*
 * Checks that the shared AnalyticsManager singleton picks a provider by its type name regardless
 * of case. Provider events are observed as messages under the AppEventsLogger log tag, and generic
 * events go to NativeAnalytics.nativeTrackEvent as name|params. Because the singleton lives for
 * the process, state from one test can reach the next.
 */
package com.weltara.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.GameLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private final AnalyticsManager manager = AnalyticsManager.getInstance();

    /**
     * Joins every message under the tag, one per line, so an empty string means nothing was
     * logged.
     */
    private static String facebookLog() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void providerInitialisedByTypeNameTracksEvents() {
        manager.init("FacebookAds", "{\"app_id\":\"1234\"}");
        // init used "FacebookAds" and the query uses upper case, so provider lookup ignores case.
        assertTrue(manager.isAvailable("FACEBOOKADS"));

        manager.trackEvent("facebookads", "level_up", "{\"level\":3}");
        // A "type" of "Purchase" turns the event into logPurchase with its value and currency
        // code, instead of a plain logEvent.
        manager.trackEvent("facebookads", "buy", "{\"type\":\"Purchase\",\"value\":\"1.5\",\"currencyCode\":\"EUR\"}");
        String log = facebookLog();
        assertTrue(log, log.contains("logEvent level_up Bundle[{level=3}]"));
        assertTrue(log, log.contains("logPurchase 1.5 EUR"));
    }

    @Test
    public void unknownTypesAndEmptyParametersAreNotInitialised() {
        manager.init("nosuch", "{\"app_id\":\"1\"}");
        manager.init("adjust", "{\"app_token\":\"1\"}");
        // Empty parameters leave the provider uninitialised; the "adjust" init with app_token is
        // also reported unavailable.
        manager.init("facebookads", "");
        assertFalse(manager.isAvailable("nosuch"));
        assertFalse(manager.isAvailable("adjust"));
        manager.trackEvent("nosuch", "e", "{}");
        // An event for an unknown provider is dropped, so no provider message is logged.
        assertEquals("", facebookLog());
    }

    @Test
    public void genericEventsGoToTheNativeSide() {
        String seen = GameLog.capture(() -> {
            manager.trackEvent("open_shop");
            // An empty event name sends nothing; the one-argument form sends "{}" as its
            // parameters.
            manager.trackEvent("", "{}");
        });
        assertEquals("UnitySendMessage NativeAnalytics.nativeTrackEvent(open_shop|{})", seen);
    }
}
