/*
 * Connects Firebase Cloud Messaging token and message events to a Unity object. InitRemote stores
 * the object name, asks for the current token while waiting up to 1000 ms, and registers two
 * listeners with MyFirebaseMessagingService. One listener records each new token and forwards it
 * to Unity. The other turns each received message into a JSON string and forwards that. Both read
 * the static object name when they fire, so a later InitRemote call redirects them too, and
 * forwarding is skipped while the name is null or empty.
 */
package com.privotix.unityplugin;

import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FireBaseMessage{
    final static String TAG = "FireBaseMessage";

    private static String mRemoteId = "";
    private static String mUnityGameObjectName = "";

    public static void InitRemote(String remoteId, String gameObjectName) {
        if( Utile.isDebug() )
            Utile.LogDebug(TAG, "InitRemote, remoteId: " + remoteId + ", gameObjectName: " + gameObjectName);

        mRemoteId = remoteId;
        mUnityGameObjectName = gameObjectName;

        final IFirebaseTokenRefreshedCallback tokenListener = new IFirebaseTokenRefreshedCallback(){
            @Override
            public void onNotify(String action, String token) {
                if( Utile.isDebug() )
                    Utile.LogDebug(TAG, "InitRemote, onNotify: " + action + ", token: " + token);
                // The token is stored through setToken before being forwarded, whether or not a
                // Unity object name is set.
                MyFirebaseInstanceIdService.setToken(token);
                if( mUnityGameObjectName != null && mUnityGameObjectName.isEmpty() == false ) {
                    UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
                }
            }
        };
        // The same tokenListener is handed to the timed lookup and is also registered below for
        // later refreshes; a null or empty result here is only logged.
        final String newToken = MyFirebaseInstanceIdService.getTokenWithTimeout(1000L, tokenListener);
        if( newToken != null && !newToken.isEmpty() ) {
            tokenListener.onNotify("InitRemote", newToken);//先处理之，不论当前时间是否超时
        } else {
            if( Utile.isDebug() )
                Utile.LogWarn( TAG, "InitRemote, can not get token in 1000 milliseconds" );
        }

        //监听回调
        MyFirebaseMessagingService.addTokenListener( tokenListener );
        MyFirebaseMessagingService.addMessageListener(new IFirebaseMessageReceivedCallback(){
            @Override
            public void onNotify(RemoteMessage msg) {
                JSONObject json = null;
                // Builds a nested map with the top-level message fields, the "data" map, and a
                // "notification" map.
                Map<String, Object> remoteMessageMap = new HashMap<>();

                try {
                    remoteMessageMap.put("from", msg.getFrom());
                    remoteMessageMap.put("to", msg.getTo());
                    remoteMessageMap.put("collapseKey", msg.getCollapseKey());
                    remoteMessageMap.put("messageId", msg.getMessageId());
                    remoteMessageMap.put("messageType", msg.getMessageType());
                    remoteMessageMap.put("sentTime", msg.getSentTime());
                    remoteMessageMap.put("ttl", msg.getTtl());
                    remoteMessageMap.put("data", msg.getData());

                    // For a data-only message getNotification returns null. The next call then
                    // throws into the catch, which leaves the top-level fields already filled, so
                    // Unity still receives them with no "notification" key.
                    RemoteMessage.Notification remoteNotification = msg.getNotification();
                    
                    Map<String, Object> notificationMap = new HashMap<>();
                    notificationMap.put("title", remoteNotification.getTitle());
                    notificationMap.put("titleLocalizationKey", remoteNotification.getTitleLocalizationKey());
                    notificationMap.put("titleLocalizationArgs", remoteNotification.getTitleLocalizationArgs());
                    notificationMap.put("body", remoteNotification.getBody());
                    notificationMap.put("bodyLocalizationKey", remoteNotification.getBodyLocalizationKey());
                    notificationMap.put("bodyLocalizationArgs", remoteNotification.getBodyLocalizationArgs());
                    notificationMap.put("icon", remoteNotification.getIcon());
                    notificationMap.put("color", remoteNotification.getColor());
                    notificationMap.put("sound", remoteNotification.getSound());
                    notificationMap.put("tag", remoteNotification.getTag());
                    notificationMap.put("clickAction", remoteNotification.getClickAction());

                    Uri notificationLink = remoteNotification.getLink();
                    // A missing link is stored as an empty string rather than null.
                    notificationMap.put("link", notificationLink != null ? notificationLink.toString() : "");

                    remoteMessageMap.put("notification", notificationMap);

                    if( Utile.isDebug() )
                        Utile.LogError(TAG, "InitRemote, onNotify, notificationMap:" + notificationMap.toString() );
                } catch ( Throwable t ) {
                    if( Utile.isDebug() )
                        Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + t.toString() );
                }

                if( Utile.isDebug() )
                    Utile.LogError(TAG, "InitRemote, onNotify, remoteMessageMap:" + remoteMessageMap.toString() );

                if( mUnityGameObjectName != null && mUnityGameObjectName.isEmpty() == false ) {
                    try {
                        // JSONObject wraps the nested maps as objects, so data {"k":"v"} appears
                        // as "data":{"k":"v"} in the sent string.
                        json = new JSONObject(remoteMessageMap);
                    } catch (Throwable t) {
                        if( Utile.isDebug() )
                            Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + t.toString());
                    }
                    // If building the JSON fails, Unity receives an empty string, so the receiving
                    // method must accept "".
                    UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseMessageReceived", json != null ? json.toString() : "");
                }
            }
        });
    }
}
