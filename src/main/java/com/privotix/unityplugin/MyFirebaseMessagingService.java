/*
 * Receives Firebase Cloud Messaging events and passes them to listeners kept in two static lists,
 * one for token refreshes and one for incoming messages. Other code registers listeners through
 * the static add and remove methods, which ignore null. The add methods also skip a listener
 * already present. onNewToken and onMessageReceived walk the matching list and call onNotify on
 * each entry; the remaining callbacks only log when Utile.isDebug() is true. CopyOnWriteArrayList
 * lets listeners be added or removed from other threads while a notification loop runs.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltara.sdk.Utile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Static, so listeners registered from anywhere in the process reach whichever service
     * instance Firebase creates.
     */
    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new CopyOnWriteArrayList<IFirebaseTokenRefreshedCallback>();
    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new CopyOnWriteArrayList<IFirebaseMessageReceivedCallback>();

    public static void addTokenListener(IFirebaseTokenRefreshedCallback tokenRefreshed)
    {
        if(tokenRefreshed == null) return;
        // A listener already in the list is not added a second time.
        if(mTokenRefreshedCallbackList.contains(tokenRefreshed)) return;

        mTokenRefreshedCallbackList.add(tokenRefreshed);
    }

    public static void removeTokenListener(IFirebaseTokenRefreshedCallback tokenRefreshed)
    {
        if(tokenRefreshed == null) return;
        if(!mTokenRefreshedCallbackList.contains(tokenRefreshed)) return;

        mTokenRefreshedCallbackList.remove(tokenRefreshed);
    }

    public static void addMessageListener(IFirebaseMessageReceivedCallback messageReceived)
    {
        if(messageReceived == null) return;
        if(mFirebaseMessageReceivedCallbackList.contains(messageReceived)) return;

        mFirebaseMessageReceivedCallbackList.add(messageReceived);
    }

    public static void removeMessageListener(IFirebaseMessageReceivedCallback messageReceived)
    {
        if(messageReceived == null) return;
        if(!mFirebaseMessageReceivedCallbackList.contains(messageReceived)) return;

        mFirebaseMessageReceivedCallbackList.remove(messageReceived);
    }

    @Override
    public void onNewToken(String newToken)
    {
        // Every token listener receives the new token. The action label passed here is used only
        // in the debug log.
        onTokenRefreshedNotify("onNewToken", newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    	// Message metadata is written through Utile.LogError, and only when debug logging is on.
    	if(Utile.isDebug()) Utile.LogError(TAG,
    			"onMessageReceived, messageType: " + remoteMessage.getMessageType() + 
    			", messageId: " + remoteMessage.getMessageId() + 
    			", sentTime: " + remoteMessage.getSentTime() +
    			", from: " + remoteMessage.getFrom() +
    			", to: " + remoteMessage.getTo() +
    			", ttl: " + remoteMessage.getTtl());
		
        try
        {
        	Map<String, String> datas =  remoteMessage.getData();
        	
        	if(datas != null && Utile.isDebug())
        	{
        		Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
        	}
        	
        	RemoteMessage.Notification notification = remoteMessage.getNotification();
        	
        	// The notification fields are only logged; listeners receive the whole RemoteMessage
        	// either way.
        	if(notification != null)
        	{
        		if(Utile.isDebug())
        		{
	                String stringTitle 	= ", title: " 		+ notification.getTitle();
	                String stringBody 	= ", body: " 		+ notification.getBody();
	                String stringIcon 	= ", icon: " 		+ notification.getIcon();
	                String stringSound 	= ", sound: " 		+ notification.getSound();
	                String stringTag 	= ", tag: " 		+ notification.getTag();
	                String stringColor 	= ", color: " 		+ notification.getColor();
	                String stringAction = ", clickAction: " + notification.getClickAction();
	                String stringLink 	= ", link: " 		+ notification.getLink();
	                
	                String stringNotification = stringTitle + stringBody + stringIcon + stringSound + stringTag + stringColor + stringAction + stringLink; 
	                
	                Utile.LogError(TAG, "onMessageReceived, " + "notification" + stringNotification);
        		}
        	}
        	
            // Listeners are notified whether or not the message carries a notification part.
            onMessageReceivedNotify(remoteMessage);
        }
        catch (Throwable ex)
        {
            // A listener that throws ends the loop, so listeners after it miss this message. The
            // error is printed and, in debug, also logged.
            ex.printStackTrace();
            if(Utile.isDebug()) Utile.LogError(TAG, "onMessageReceived, Throwable: " + ex.toString());
            return;
        }
    }

    @Override
    public void onDeletedMessages()
    {
        if(Utile.isDebug()) Utile.LogDebug(TAG, "onDeletedMessages");
    }
	
	@Override
	public void onMessageSent(String msgId) 
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG, "onMessageSent, msgId: " + msgId);
	}
	
	@Override
	public void onSendError(String msgId, Exception exception)
	{
		if(Utile.isDebug()) Utile.LogDebug(TAG, "onSendError, msgId: " + msgId + ", exception: " + exception.toString());
	}

    private void onTokenRefreshedNotify(String actionStr, String tokenStr)
    {
        if(Utile.isDebug()) Utile.LogDebug(TAG, "onTokenRefreshedNotify: " + actionStr + "," + tokenStr);

        // Each listener receives the literal action "onNewToken" and the token, in registration
        // order.
        for(int i = 0; i < mTokenRefreshedCallbackList.size(); i++)
        {
            IFirebaseTokenRefreshedCallback tokenRefreshed = mTokenRefreshedCallbackList.get(i);

            if(tokenRefreshed != null)
            {
                tokenRefreshed.onNotify("onNewToken", tokenStr);
            }
        }
    }

    private void onMessageReceivedNotify(RemoteMessage remoteMessage)
    {
        // Listeners are called in registration order on the same thread that ran
        // onMessageReceived.
        for(int i = 0; i < mFirebaseMessageReceivedCallbackList.size(); i++)
        {
            IFirebaseMessageReceivedCallback messageReceived = mFirebaseMessageReceivedCallbackList.get(i);

            if(messageReceived != null)
            {
                messageReceived.onNotify(remoteMessage);
            }
        }
    }
}
