/*
 * Adapts the Elva service helper to the CustomerServiceBase contract as a lazily created
 * singleton. init requires string entries app_secret, domain2 and appid_android, takes
 * gameObjectName as optional, and passes all four to ElvaServiceHelper.internalInit. show chooses
 * one of three helper screens from the Show entry and hands each the CustomData entry parsed into
 * a map, or null when it cannot be parsed.
 */
package com.weltara.sdk.customerservice.elva;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.ElvaServiceHelper;
import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;
import com.weltara.sdk.tools.MapUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class Elva extends CustomerServiceBase {
    private static Elva mInstance = null;
    private final String TAG = "Elva";

    private Elva() {

    }

    public static Elva getInstance() {
        if (mInstance == null) {
            // The second null check under the class lock keeps a thread that waited on the lock
            // from building another instance.
            synchronized (Elva.class) {
                if (mInstance == null) {
                    mInstance = new Elva();
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    @Override
    public boolean init(Activity activity, HashMap<String, Object> parameters) {
        if (null == parameters) {
            if (this.isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }

            return false;
        }

        try {
            // Keys are checked in the order app_secret, domain2, appid_android; the first one
            // missing ends init with false before the helper is called. A value that is not a
            // String fails its cast and also ends in false through the catch.
            String signSecret = "";
            if (parameters.containsKey("app_secret")) {
                signSecret = (String) parameters.get("app_secret");
            } else {
                if (this.isDebug()) {
                    Log.e(TAG, "init, app_secret is null");
                }

                return false;
            }

            String domainName = "";
            if (parameters.containsKey("domain2")) {
                domainName = (String) parameters.get("domain2");
            } else {
                if (this.isDebug()) {
                    Log.e(TAG, "init, domain2 is null");
                }

                return false;
            }

            String appId = "";
            if (parameters.containsKey("appid_android")) {
                appId = (String) parameters.get("appid_android");
            } else {
                if (this.isDebug()) {
                    Log.e(TAG, "init, appid_android is null");
                }

                return false;
            }

            // Unlike the three keys above, gameObjectName is optional and stays an empty string
            // when absent.
            String gameObjectName = "";
            if (parameters.containsKey("gameObjectName")) {
                gameObjectName = (String) parameters.get("gameObjectName");
            }

            // init reports success as soon as the helper returns without throwing.
            ElvaServiceHelper.internalInit(activity, signSecret, domainName, appId, gameObjectName);
            return true;
        } catch (Throwable tr) {
            if (this.isDebug()) {
                Log.e(TAG, "init, Throwable: " + tr.toString());
            }
        }

        return false;
    }

    @Override
    public boolean show(Activity activity, HashMap<String, Object> info) {
        // Show is required; without it no helper screen is opened and false is returned.
        if (null == info || !info.containsKey("Show")) {
            if (this.isDebug()) {
                Log.e(TAG, "show, parameters is null or Show not found in parameters ");
            }

            return false;
        }

        try {
            String showType = (String) info.get("Show");

            HashMap<String, Object> jCustomData = null;
            // If CustomData does not parse as a JSON object, the failure is only logged and show
            // goes on with a null map, so bad custom data never blocks a screen.
            try {
                String customData = (String) info.get("CustomData");
                jCustomData = JsonUtil.jsonToHashMap(new JSONObject(customData));
            } catch (Throwable tr) {
                if (this.isDebug()) {
                    Log.w(TAG, "show, CustomData, Throwable: " + tr.toString());
                }

                jCustomData = null;
            }

            // Show is matched case-sensitively against FAQList, Conversation and OPList; any other
            // value returns false without calling the helper.
            if ("FAQList".equals(showType)) {
                ElvaServiceHelper.showFAQList(jCustomData);
            } else if ("Conversation".equals(showType)) {
                // The conversation screen takes the uid and serverId entries from the same info
                // map, read through MapUtil, together with the parsed custom data.
                ElvaServiceHelper.showConversation(
                        MapUtil.getStringValue(info, "uid"),
                        MapUtil.getIntValue(info, "serverId"),
                        jCustomData);

            } else if ("OPList".equals(showType)) {
                // The OPList screen takes eight values from info, in this order, ending with the
                // custom data and defaultTabIndex.
                ElvaServiceHelper.showElvaChatServiceOPFrom2dx(
                        MapUtil.getStringValue(info, "npcName"),
                        MapUtil.getStringValue(info, "userName"),
                        MapUtil.getStringValue(info, "uid"),
                        MapUtil.getStringValue(info, "parseId"),
                        MapUtil.getIntValue(info, "serverId"),
                        MapUtil.getStringValue(info, "showConversationFlag"),
                        jCustomData,
                        MapUtil.getIntValue(info, "defaultTabIndex"));
            } else {
                return false;
            }

            // Reached only after one of the three helper calls returned without throwing.
            return true;
        } catch (Throwable tr) {
            if (this.isDebug()) {
                Log.e(TAG, "show, Throwable: " + tr.toString());
            }
        }

        return false;
    }

}
