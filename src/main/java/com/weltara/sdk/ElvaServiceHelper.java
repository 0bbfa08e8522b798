/*
 * Wraps the AIHelp support SDK for a Unity game. It parses a JSON config, registers event
 * listeners, initializes the SDK, logs the player in with profile and tag data, and opens FAQ or
 * chat screens. Results go back to a Unity GameObject whose name is kept in the static
 * mGameObjectName and delivered through UnitySendMessage, called by reflection. A lazily created
 * singleton holds the user id and name plus the three listener objects, which are inner classes
 * and so need that instance. Overloads that take user or tag data call updateUserInfo first, so
 * the screen opens after a login call carrying that data.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.event.Acknowledgment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvaServiceHelper {
    private static final String TAG = "ElvaServiceHelper";
    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static ElvaServiceHelper instance = null;

    public static ElvaServiceHelper getInstance() {
        if (instance == null) {
            instance = new ElvaServiceHelper();
        }
        return instance;
    }

    /**
     * Target GameObject for SendUnityMessage; set by setElvaCallback, which both internalInit
     * overloads call.
     */
    public static String mGameObjectName;

    /**
     * Kept across calls so that setUserName can send the id stored earlier by setUserId.
     */
    private String userId;
    private String userName;

    public ElvaServiceHelper() {

    }

    /**
     * Returns quietly when either name is empty, turns a null message into an empty string, and
     * swallows any failure, so a missing Unity player class or a bad target never reaches the
     * caller. UnitySendMessage is static, so the class object passed to invoke as the receiver is
     * ignored.
     */
    private static void SendUnityMessage(String gameObj, String methodName, String msg) {
        if (TextUtils.isEmpty(gameObj) || TextUtils.isEmpty(methodName)) {
            return;
        }
        try {
            if (null == msg) {
                msg = "";
            }
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayerClass.getDeclaredMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            method.invoke(unityPlayerClass, gameObj, methodName, msg);
        } catch (Throwable e) {

        }
    }


    /**
     * Expects a JSON object with the keys sandbox, app_secret, domain2, appid_android, language
     * and gameObjectName; missing keys read as false or empty. Initialization runs only when
     * app_secret, domain2 and appid_android are all non-empty. The error logs below appear only
     * when sandbox is true.
     */
    public static void init(String dat) {
        if (TextUtils.isEmpty(dat)) {
            Log.e(TAG, "init, parameters is null or Empty");
            return;
        }
        boolean isDebug = false;
        String domain = "";
        String key = "";
        String appid = "";

        String language = "";
        String gameObjectName = "";
        try {
            JSONObject obj = new JSONObject(dat);
            isDebug = obj.optBoolean("sandbox");
            key = obj.optString("app_secret");
            domain = obj.optString("domain2");
            appid = obj.optString("appid_android");
            language = obj.optString("language");
            gameObjectName = obj.optString("gameObjectName");
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
            return;
        }
        if (TextUtils.isEmpty(key)) {
            if (isDebug) {
                Log.e(TAG, "init, app_secret is null or Empty");
            }
            return;
        }

        if (TextUtils.isEmpty(domain)) {
            if (isDebug) {
                Log.e(TAG, "init, domain2 is null or Empty");
            }
            return;
        }

        if (TextUtils.isEmpty(appid)) {
            if (isDebug) {
                Log.e(TAG, "init, appid_android is null or Empty");
            }
            return;
        }


        // The SDK is initialized with Unity's current activity. The language may be empty, in
        // which case the overload without a language is used.
        Activity activity = UnityPlayer.currentActivity;
        internalInit(activity, gameObjectName, key, domain, appid, language);

    }

    /**
     * Entrance id opened by showElvaChatServiceFrom2dx. Only showElvaChatServiceOPFrom2dx sets it,
     * so those calls open nothing until that one has run.
     */
    private static String defaultEntranceId;

    public static void setElvaCallback(String gameObject) {
        mGameObjectName = gameObject;
    }


    public static void showFAQ(String faqId) {
        // Shown with ShowConversationMoment.ALWAYS, unlike the FAQ list, which uses
        // AFTER_MARKING_UNHELPFUL.
        AIHelpSupport.showSingleFAQ(faqId, ShowConversationMoment.ALWAYS);
    }

    public static void showFAQ(String faqId, HashMap tags) {
        // Logs in with a null id, name and server id, carrying only the tags.
        updateUserInfo(null, null, null, tags);
        showFAQ(faqId);
    }

    public static void showFAQList() {
        FaqConfig.Builder fcb = new FaqConfig.Builder();
        fcb.setShowConversationMoment(ShowConversationMoment.AFTER_MARKING_UNHELPFUL);
        AIHelpSupport.showAllFAQSections(fcb.build());
    }


    public static void setServerId(int serverId) {
        updateUserInfo(null, null, String.valueOf(serverId), null);
    }

    public static void setUserId(String userId) {

        // Only stored here; setUserName is the one method that sends it, so the id must be set
        // before the name.
        ElvaServiceHelper.getInstance().userId = userId;

    }

    public static void setUserName(String userName) {
        ElvaServiceHelper.getInstance().userName = userName;
        updateUserInfo(ElvaServiceHelper.getInstance().userId, ElvaServiceHelper.getInstance().userName, null, null);
    }

    public static void showFAQList(HashMap tags) {
        updateUserInfo(null, null, null, tags);
        showFAQList();
    }

    public static void setSDKLanguage(String language) {
        if (!TextUtils.isEmpty(language)) {
            AIHelpSupport.updateSDKLanguage(language);
        }
    }


    /**
     * Sends the whole tag map as JSON custom data, and the value under the key custom-tag-game, if
     * present, as the user tag. With tags null, the custom data is "{}" and the user tag is empty.
     * Keys and values are cast to String, so a non-String entry throws, the catch returns, and no
     * login call is made.
     */
    public static void updateUserInfo(String userId, String userName, String serverId, HashMap tags) {
        try {
            JSONObject jsonObject = tags == null ? new JSONObject() : new JSONObject(tags);
            // Elva에서 필요한 태그들을 미리 정해진 형식으로 변경하여 저장
            String usertag = "";
            if (tags != null) {
                Iterator iterator = tags.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    if (key.equals("custom-tag-game")) {
                        usertag = value;
                        // Stops at the first match; the keys of a map are unique, so iteration
                        // order does not change the result.
                        break;
                    }
                }
            }

            updateUserInfo(userId, userName, serverId, usertag, jsonObject.toString());
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Each call builds a fresh UserConfig from exactly these arguments and logs in with userId
     * through AIHelpSupport.login. SDK exceptions are logged, not rethrown.
     */
    public static void updateUserInfo(String userId, String userName, String serverId, String userTags, String customData) {
        try {
            UserConfig.Builder builder = new UserConfig.Builder();
            builder.setUserName(userName);
            builder.setServerId(serverId);
            builder.setUserTags(userTags);
            builder.setCustomData(customData);
            UserConfig config = builder.build();

            LoginConfig.Builder lbuilder = new LoginConfig.Builder();
            lbuilder.setUserId(userId);
            lbuilder.setUserConfig(config);
            AIHelpSupport.login(lbuilder.build());
        } catch (Exception e) {
            Log.e(TAG, "updateUserInfo Error:" + e);
        }
    }

    public static void showElvaChatServiceFrom2dx(String key1, String name, String value, String startId, int serverId, String itemId) {
        // The value argument is sent as the user id and name as the user name; serverId is sent as
        // its decimal string.
        updateUserInfo(value, name, String.valueOf(serverId), null);

        try {
            // Opens the entrance saved by the last showElvaChatServiceOPFrom2dx call; if none has
            // been saved yet, only the login happens.
            if (!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx1 Error:" + e);
        }
    }

    public static void showElvaChatServiceFrom2dx(String key1, String name, String value, String startId, int serverId, String itemId, HashMap tags) {
        updateUserInfo(value, name, String.valueOf(serverId), tags);
        try {
            if (!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx2 Error:" + e);
        }
    }

    public static void showElvaChatServiceOPFrom2dx(String key1, String name, String value, String startId, int serverId, String itemId, HashMap<String, Object> tags) {
        // Delegates with Integer.MAX_VALUE as the service type.
        showElvaChatServiceOPFrom2dx(key1, name, value, startId, serverId, itemId, tags, Integer.MAX_VALUE);
    }

    public static void showElvaChatServiceOPFrom2dx(String key1, String name, String value, String startId, int serverId, String itemId, HashMap<String, Object> tags, int servicetype) {
        updateUserInfo(value, name, String.valueOf(serverId), tags);

        String anotherWelcomeText = "";
        try {
            // A null tags map throws here; the catch logs it, and the text stays empty.
            if (tags.containsKey("anotherWelcomeText")) {
                anotherWelcomeText = tags.get("anotherWelcomeText").toString();
                Log.e(TAG, "WelcomeText:" + anotherWelcomeText);

            }
        } catch (Exception e) {
            Log.e(TAG, "WelcomeTextError:" + e);
        }


        try {
            // The welcome-text tag doubles as the entrance id. It is saved for later
            // showElvaChatServiceFrom2dx calls and passed to AIHelpSupport.show right away,
            // whether or not the tag was found.
            defaultEntranceId = anotherWelcomeText;
        } catch (Exception e) {
            Log.e(TAG, "SetEntranceIdError:" + e);
        }
        try {
            AIHelpSupport.show(anotherWelcomeText);
        } catch (Exception e) {
            Log.e(TAG, "AIHelpSupportShowError:" + e);
        }
    }

    public static void setAppId(String appId) {

    }

    public static void setAllowUpload() {

    }


    public static void registerDeviceToken(String deviceToken, boolean isDevelopment) {

    }


    public static void showFAQSection(String sectionId) {

    }

    public static void showFAQSection(String sectionId, HashMap tags) {

    }

    public static void showConversation(String welcomeText, int channelSkillId) {
        AIHelpSupport.showConversation(welcomeText);
    }

    public static void showConversation(String welcomeText, int channelSkillId, HashMap tags) {
        updateUserInfo(null, null, null, tags);
        showConversation(welcomeText, channelSkillId);
    }

    public static void setEvaluateStar(int evaluateStar) {

    }

    public static void setName(String userName) {

    }


    /**
     * An inner class, so it can be created as a field of the singleton; it reports the SDK's
     * initialization result to Unity.
     */
    public class InitListenerClass implements AsyncEventListener {
        public InitListenerClass() {
        }

        @Override
        public void onAsyncEventReceived(String eventReceived, Acknowledgment acknowledgment) {

            // Fallback values used when the event is not valid JSON or lacks isSuccess or message:
            // the result is false and the message is the exception text.
            String msg = "";
            boolean result = false;
            try {

                Log.d(TAG, "OnInitResult:" + eventReceived);
                JSONObject obj = new JSONObject(eventReceived);
                result = obj.getBoolean("isSuccess");
                msg = obj.getString("message");
            } catch (JSONException e) {
                Log.e(TAG, "internalInitError:" + e);
                msg = e.toString();
                result = false;
            }

            Map<String, Object> dat = new HashMap<String, Object>();
            dat.put("result", result);
            dat.put("message", msg);

            JSONObject obj = new JSONObject(dat);

            // Unity receives an object with result and message under OnInitSuccess whether
            // initialization succeeded or failed, so the receiver has to check result.
            SendUnityMessage(mGameObjectName, "OnInitSuccess", obj.toString());
        }
    }

    public class LoginListenerClass implements AsyncEventListener {
        public LoginListenerClass() {
        }

        @Override
        public void onAsyncEventReceived(String eventReceived, Acknowledgment acknowledgment) {
            // Login events are only logged; Unity is not told about them.
            Log.d(TAG, "OnLoginReceived:" + eventReceived);
        }
    }

    /**
     * Created together with the singleton and registered by internalInit through getInstance, so
     * the registered listeners all belong to that one object.
     */
    public InitListenerClass initListener = new InitListenerClass();
    public LoginListenerClass loginListener = new LoginListenerClass();
    public AuthListenerClass authListener = new AuthListenerClass();

    public static void setHostActivity(Activity activity) {

    }


    /**
     * Takes the game object last, reorders the arguments for the private overload, and initializes
     * without a language.
     */
    public static void internalInit(Activity activity, String appKey, String domain, String appId, String gameObject) {
        setElvaCallback(gameObject);
        internalInit(activity, gameObject, appKey, domain, appId, "");
    }

    private static void internalInit(Activity activity, String gameObject, String appKey, String domain, String appId, String language) {
        setElvaCallback(gameObject);

        // Listeners are registered before initialize is called, so the initialization event has a
        // receiver when it arrives.
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, getInstance().initListener);
        AIHelpSupport.registerAsyncEventListener(EventType.USER_LOGIN, getInstance().loginListener);
        AIHelpSupport.registerAsyncEventListener(EventType.ENTERPRISE_AUTH, getInstance().authListener);

        // An empty language selects the overload without a language; otherwise the language is
        // passed through.
        if (TextUtils.isEmpty(language))
            AIHelpSupport.initialize(activity, domain, appId);
        else
            AIHelpSupport.initialize(activity, domain, appId, language);
    }


    public static void useDevice() {

    }

    /**
     * Enterprise-authentication events are only logged; nothing is sent to Unity.
     */
    public class AuthListenerClass implements AsyncEventListener {
        public AuthListenerClass() {
        }

        @Override
        public void onAsyncEventReceived(String eventReceived, Acknowledgment acknowledgment) {
            Log.d(TAG, "OnAuthReceived:" + eventReceived);
        }
    }
}
