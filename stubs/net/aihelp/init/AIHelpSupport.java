/*
 * Stand-in for the AIHelp customer service SDK (net.aihelp.init.AIHelpSupport): the help desk and
 * its screens can't be had here. Initialisation checks the domain and app id and answers the
 * INITIALIZATION listener; login answers USER_LOGIN; each show writes what it would open (for
 * which user, in which language) to the log under the tag "AIHelpSupport", and is refused before
 * a successful initialisation.
 */
package net.aihelp.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public class AIHelpSupport {
    private static final String TAG = "AIHelpSupport";
    private static final Map<EventType, AsyncEventListener> sListeners = new EnumMap<>(EventType.class);
    private static String sAppId;
    private static String sLanguage;
    private static LoginConfig sLogin;

    public static void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        sListeners.put(type, listener);
    }

    public static void initialize(Context context, String domain, String appId) {
        initialize(context, domain, appId, Locale.getDefault().getLanguage());
    }

    public static void initialize(Context context, String domain, String appId, String language) {
        String message = context == null ? "no context" : TextUtils.isEmpty(domain) ? "no domain"
                : TextUtils.isEmpty(appId) ? "no app id" : "initialized " + appId + " at " + domain;
        boolean success = message.startsWith("initialized");
        if (success) {
            sAppId = appId;
            sLanguage = language;
        }
        // The listener runs at once on the caller's thread, before initialize returns, whereas the
        // SDK reports back later, after its own setup. A listener registered after this call never
        // hears the result.
        send(EventType.INITIALIZATION, "isSuccess", success, "message", message);
    }

    public static void login(LoginConfig config) {
        sLogin = config;
        send(EventType.USER_LOGIN, "userId", config.getUserId(), "userConfig", String.valueOf(config.getUserConfig()));
    }

    public static void updateSDKLanguage(String language) {
        sLanguage = language;
    }

    public static void show(String entranceId) {
        open("entrance " + entranceId);
    }

    public static void showSingleFAQ(String faqId, ShowConversationMoment moment) {
        open("FAQ " + faqId + ", conversation " + moment);
    }

    public static void showAllFAQSections(FaqConfig config) {
        open("all FAQ sections, conversation " + config.getShowConversationMoment());
    }

    public static void showConversation(String welcomeMessage) {
        open("conversation, welcome " + welcomeMessage);
    }

    private static void open(String screen) {
        if (sAppId == null) {
            Log.w(TAG, "not initialized, can't show " + screen);
            return;
        }
        Log.i(TAG, "show " + screen + " for user " + (sLogin == null ? null : sLogin.getUserId()) + " in " + sLanguage);
    }

    private static void send(EventType type, String key1, Object value1, String key2, Object value2) {
        AsyncEventListener listener = sListeners.get(type);
        if (listener == null) {
            return;
        }
        try {
            // The acknowledgment is always null here, so a listener that calls into it gets a
            // NullPointerException.
            listener.onAsyncEventReceived(new JSONObject().put(key1, value1).put(key2, value2).toString(), null);
        } catch (JSONException e) {
            Log.e(TAG, "send " + type, e);
        }
    }
}
