/*
 * Checks, on a Robolectric activity, what MufSDKManager.initApp sends to the Unity side and what
 * getRemoteConfig returns. Each sent message is read from the text that GameLog.capture gives back
 * for the call it wraps.
 */
package com.weltara.sdk.mufsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weltara.sdk.deviceutils.DeviceEnvironment;

import com.unity3d.player.GameLog;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MufSDKManagerTest {
    @Test
    public void initAppPassesItsConfigToTheNativeSideOnceAndAnswersRemoteConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MufSDKManager sdk = MufSDKManager.getInstance();

        // An empty config must produce only the read/write path line, because the whole trimmed
        // output is compared.
        String out = GameLog.capture(() -> sdk.initApp(activity, new HashMap<>(), false));
        assertEquals("UnitySendMessage NativeMufSDK.nativeSetReadWritePath("
                + DeviceEnvironment.GetPersistentDataPath(activity) + ")", out.trim());

        HashMap<String, String> config = new HashMap<>();
        config.put("appId", "1001");
        out = GameLog.capture(() -> sdk.initApp(activity, config, false));
        assertTrue(out, out.contains("UnitySendMessage NativeMufSDK.nativeInitApp({\"appId\":\"1001\"})"));
        // Sending the same config a second time must not produce nativeInitApp again, so initApp
        // remembers the earlier call on the shared instance.
        out = GameLog.capture(() -> sdk.initApp(activity, config, false));
        assertFalse(out, out.contains("nativeInitApp"));

        // This passes whenever the value parses as a JSON object, and a JSONException fails the
        // test. An unknown key gives an empty string, not null.
        new JSONObject(sdk.getRemoteConfig("CustomerService_Config"));
        assertEquals("", sdk.getRemoteConfig("NoSuchKey"));
    }

}
