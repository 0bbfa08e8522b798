/*
 * Tests VKManager's static login, profile values, wall sharing and logout, in one sequence whose
 * order matters. Before Init, Login does nothing and every value is empty. After Init and
 * SetCallback, Login opens VKWebViewAuthActivity for a result. The host activity must pass each
 * activity result to VKManager.onActivityResult, which returns true only for VKManager's own
 * request code. The game receives __VK_ messages on the object named in SetCallback, and GameLog
 * captures them for each test, from setup until teardown.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.vk.api.sdk.ui.VKWebViewAuthActivity;

import com.unity3d.player.GameLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VKManagerTest {
    private GameLog game;

    @Before
    public void captureStdout() {
        game = new GameLog();
    }

    @After
    public void restoreStdout() {
        game.close();
    }

    @Test
    public void logsInReadsTheValuesAndPostsOnTheWall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Login before Init opens no screen, and GetValue returns "" instead of failing.
        VKManager.Login();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", VKManager.GetValue("id"));

        // Init takes the host activity and three strings.
        VKManager.Init(activity, "123", "5.131", "secret");
        VKManager.SetCallback("VK");
        VKManager.Login();
        ShadowActivity.IntentForResult vkScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKWebViewAuthActivity.class.getName(), vkScreen.intent.getComponent().getClassName());
        // The host activity hands every result to VKManager first; a cancelled screen reaches the game.
        assertFalse(VKManager.onActivityResult(1, Activity.RESULT_OK, null));
        assertTrue(VKManager.onActivityResult(vkScreen.requestCode, Activity.RESULT_CANCELED, null));
        // take() idles the main looper, so the posted message is in the log, and clears it for the
        // next check.
        assertTrue(game.take().contains("UnitySendMessage VK.__VK_LoginCanceled(VKError (Canceled))"));

        // An OK result with no data is accepted here, and the profile values below are read after
        // the success message.
        assertTrue(VKManager.onActivityResult(vkScreen.requestCode, Activity.RESULT_OK, null));
        // A login asked for while the profile is fetched uses the valid token: no second VK screen.
        VKManager.Login();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(game.take().contains("UnitySendMessage VK.__VK_LoginSuccess()"));
        assertEquals("100000001", VKManager.GetValue("id"));
        assertEquals("VK Test User", VKManager.GetValue("name"));
        assertTrue(VKManager.GetValue("photoURL").endsWith("/photo_big"));
        assertFalse(VKManager.GetValue("token").isEmpty());

        // The temp file holds three bytes; the test checks only that the share reports success.
        File image = File.createTempFile("level", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        HashMap<String, String> post = new HashMap<>();
        post.put("url", image.getPath());
        post.put("description", "Level up");
        post.put("link", "https://example.com/game");
        VKManager.Share(post);
        assertTrue(game.take().contains("UnitySendMessage VK.__VK_ShareSuccess()"));
        // The same post shared a second time succeeds again.
        VKManager.Share(post);
        assertTrue(game.take().contains("UnitySendMessage VK.__VK_ShareSuccess()"));
        HashMap<String, String> missing = new HashMap<>();
        missing.put("url", new File(image.getParent(), "missing.png").getPath());
        VKManager.Share(missing);
        // The message is kept so that it can be shown if the assertion fails.
        String m = game.take();
        assertTrue(m, m.contains("UnitySendMessage VK.__VK_ShareFailed(java.io.FileNotFoundException"));

        VKManager.Logout();
        // Logout clears the values, so "id" is "" again.
        assertEquals("", VKManager.GetValue("id"));
        // logged out, a login opens the VK screen again
        VKManager.Login();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
