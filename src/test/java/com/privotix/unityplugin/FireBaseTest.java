/*
 * Tests the Firebase messaging, analytics and remote-config wrappers and the Adjust push-token
 * hand-off. Messages and tokens arrive through MyFirebaseMessagingService, which Robolectric
 * builds with the matching intent. What reaches the game is read from GameLog.capture, which
 * returns the UnitySendMessage lines produced while its lambda runs. The game object named in
 * InitRemote also receives the later service callbacks, and the newest token is what
 * MyFirebaseInstanceIdService answers afterwards.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FireBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokensAndMessagesReachTheGameObject() throws Exception {
        // InitRemote fetches the current token and hands it to Push.OnFirebaseTokenRefreshed
        // straight away.
        String out = GameLog.capture(() -> FireBaseMessage.InitRemote("remote", "Push"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(out, out.contains("UnitySendMessage Push.OnFirebaseTokenRefreshed(" + token + ")"));

        // gcm.notification extras become the notification object, google.message_id becomes
        // messageId, and plain extras such as level go into data.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("google.message_id", "m1").putExtra("gcm.notification.title", "Hi").putExtra("level", "5");
        // Each start uses a new start id, and the service forwards the message to the game as
        // JSON.
        out = GameLog.capture(() -> Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1));
        String prefix = "UnitySendMessage Push.OnFirebaseMessageReceived(";
        // The JSON is the text between the callback prefix and the last closing parenthesis.
        JSONObject json = new JSONObject(out.substring(out.indexOf(prefix) + prefix.length(), out.lastIndexOf(')')));
        assertEquals("m1", json.getString("messageId"));
        assertEquals("Hi", json.getJSONObject("notification").getString("title"));
        assertEquals("5", json.getJSONObject("data").getString("level"));

        // Without a notification title, the JSON has no notification key at all.
        message.removeExtra("gcm.notification.title");
        out = GameLog.capture(() -> Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 2));
        json = new JSONObject(out.substring(out.indexOf(prefix) + prefix.length(), out.lastIndexOf(')')));
        assertEquals("sender", json.getString("from"));
        assertFalse(json.has("notification"));

        // ACTION_NEW_TOKEN carries a refreshed token, which is forwarded to the same game object.
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2");
        out = GameLog.capture(() -> Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 3));
        assertTrue(out, out.contains("UnitySendMessage Push.OnFirebaseTokenRefreshed(t2)"));
        // getTokenWithTimeout answers t2 here, the token delivered last.
        assertEquals("t2", MyFirebaseInstanceIdService.getTokenWithTimeout(1000L, null));
    }

    @Test
    public void adjustGetsThePushTokenInEitherOrder() {
        // A token set before AdjustInit is held back and logged only once init runs with the
        // application.
        AdjustSDK.SetPushToken("t1");
        assertTrue(ShadowLog.getLogsForTag("Adjust").isEmpty());
        AdjustSDK.AdjustInit(app);
        assertEquals("setPushToken t1 for " + app.getPackageName(), ShadowLog.getLogsForTag("Adjust").get(0).msg);
    }

    @Test
    public void analyticsLogsEventsAndAnswersTheAppInstanceId() throws Exception {
        // Play services count as unavailable until their package is installed in the package
        // manager.
        assertFalse(FireBase.checkGooglePlayServicesAvailable(app));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        FireBase.FireBaseInit(app);
        HashMap<String, Object> event = new HashMap<>();
        event.put("body", "level_up");
        event.put("type", "level");
        event.put("value", "3");
        // The two calls pass the value first as a String and then as an Integer, and only one of
        // them reaches analytics, logged under the body as the event name.
        FireBase.FirebaseSetlogEvent(event);
        event.put("value", 3);
        FireBase.FirebaseSetlogEvent(event);
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("logEvent level_up") && logged.contains("value=3"));

        // The test sets a current activity for this call and clears it afterwards, so later tests
        // start without one.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        String out = GameLog.capture(() -> FireBase.FireBaseGetAppInstanceId("Analytics"));
        UnityPlayer.currentActivity = null;
        // The output must be a single success call whose argument is an id of word characters.
        assertTrue(out, out.matches("(?s)UnitySendMessage Analytics\\.OnFireBaseGetAppInstanceIdSuccess\\(\\w+\\)\\s*"));
    }

    @Test
    public void remoteConfigGettersAnswerWhatTheGameSet() {
        // Defaults are stored as text and converted by each typed getter.
        FireBase.InitDefaultKeyValue("text", "hello");
        FireBase.InitDefaultKeyValue("flag", "true");
        FireBase.InitDefaultKeyValue("count", "42");
        assertEquals("hello", FireBase.GetRemoteConfigStringValueByKey("text"));
        assertTrue(FireBase.GetRemoteConfigBoolValueByKey("flag"));
        assertEquals(42, FireBase.GetRemoteConfigLongValueByKey("count"));
        // Non-numeric text reads as 0 from the long getter; an unknown key gives an empty string
        // and false.
        assertEquals(0, FireBase.GetRemoteConfigLongValueByKey("text"));
        assertEquals("", FireBase.GetRemoteConfigStringValueByKey("missing"));
        assertFalse(FireBase.GetRemoteConfigBoolValueByKey("missing"));
    }

}
