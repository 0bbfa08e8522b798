/*
 * Tests the CustomerServiceManager singleton with the "Elva" provider, matched by type name
 * regardless of case. init reports to ElvaCallback.OnInitSuccess, and each show request is a JSON
 * object whose "Show" field picks a view. The views actually opened are read back as messages
 * under the AIHelpSupport log tag, which also record the language in effect. Unknown types,
 * unknown views and unparseable parameters make init or show return false.
 */
package com.weltara.sdk.customerservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weltara.sdk.ElvaServiceHelper;

import com.unity3d.player.GameLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceManagerTest {
    /**
     * Concatenates every AIHelpSupport message, one per line, for substring checks.
     */
    private static String aiHelpLog() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AIHelpSupport")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void initialisedFromAppConfigAndShown() {
        CustomerServiceManager manager = CustomerServiceManager.getInstance();
        manager.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // An empty parameter string still initialises the provider, and the success callback's
        // JSON carries "result":true.
        String game = GameLog.capture(() -> assertTrue(manager.init("Elva", "")));
        assertTrue(game, game.startsWith("UnitySendMessage ElvaCallback.OnInitSuccess("));
        assertTrue(game, game.contains("\"result\":true"));
        assertTrue(manager.isAvailable("ELVA"));

        assertTrue(manager.show("elva", "{\"Show\":\"FAQList\"}"));
        assertTrue(manager.show("elva", "{\"Show\":\"Conversation\",\"uid\":\"hello\",\"serverId\":\"7\"}"));
        // The language set here applies only to later views: the earlier shows log "in en", and
        // the FAQ shown next logs "in de".
        ElvaServiceHelper.setSDKLanguage("de");
        ElvaServiceHelper.showFAQ("faq-9");
        String log = aiHelpLog();
        // "FAQList" opens all FAQ sections with conversation AFTER_MARKING_UNHELPFUL. The
        // "Conversation" request's uid "hello" appears as the welcome text.
        assertTrue(log, log.contains("show all FAQ sections, conversation AFTER_MARKING_UNHELPFUL for user null in en"));
        assertTrue(log, log.contains("show conversation, welcome hello for user null in en"));
        assertTrue(log, log.contains("show FAQ faq-9, conversation ALWAYS for user null in de"));
    }

    @Test
    public void unknownTypesAndShowsAreRefused() {
        CustomerServiceManager manager = CustomerServiceManager.getInstance();
        assertFalse(manager.init("nosuch", "{\"app_secret\":\"s\"}"));
        assertFalse(manager.show("nosuch", "{\"Show\":\"FAQList\"}"));
        // A "Show" value with no matching view, and parameters that are not JSON, both return
        // false rather than throwing.
        assertFalse(manager.show("elva", "{\"Show\":\"Nothing\"}"));
        assertFalse(manager.show("elva", "not json"));
        // initWith takes the app id and channel directly and succeeds.
        assertTrue(manager.initWith("app", "channel"));
    }
}
