/*
 * Walks FacebookManager through a whole session on a Robolectric activity: calls made before
 * InitFacebook, a cancelled and an accepted login, profile values, share dialog results, silent
 * shares and logout. Each Facebook screen that FacebookManager opens is answered by
 * answerFacebookScreen. Each outcome is read from the UnitySendMessage lines sent to the "FB"
 * callback object. The steps share the static FacebookManager state and the current AccessToken,
 * so their order matters: later steps rely on the login before them.
 */
package com.weltara.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import com.unity3d.player.GameLog;

import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    /**
     * A new GameLog is made before each test and closed after it. take() returns only what arrived
     * since the previous take, which is why the check at the token change sees no earlier share
     * lines.
     */
    private GameLog game;
    private Activity activity;

    @Before
    public void captureStdout() {
        game = new GameLog();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreStdout() {
        game.close();
    }

    /** Answers the screen FacebookManager opened as the host activity does: it hands the result on. */
    private void answerFacebookScreen(int resultCode) {
        // Takes the next screen started for a result and fails unless it is FacebookActivity. Its
        // request code is passed back unchanged, with no data intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        FacebookManager.onActivityResult(started.requestCode, resultCode, null);
        // Runs the main looper so that callbacks posted while handling the result reach the game
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInReadsTheProfileAndShares() {
        FacebookManager.FacebookLogin();
        // Before InitFacebook, a login opens no screen and the profile values read as empty.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", FacebookManager.GetFaceBookValue("id"));

        FacebookManager.InitFacebook(activity, "1234", "public_profile,email");
        FacebookManager.SetFacebookCallback("FB");
        HashMap<String, String> link = new HashMap<>();
        link.put("shareType", "1");
        link.put("url", "https://example.com/level.png");
        // A share before any login asks for one first: cancelling it fails the share, and a
        // login goes on to the share dialog. (Logout empties the map of the last share.)
        FacebookManager.Share(new HashMap<>(link));
        answerFacebookScreen(Activity.RESULT_CANCELED);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareFailed(2)"));
        FacebookManager.Share(new HashMap<>(link));
        // The first OK answers the login screen and the second answers the share dialog it leads
        // to; ShareSuccess arrives only after both.
        answerFacebookScreen(Activity.RESULT_OK);
        answerFacebookScreen(Activity.RESULT_OK);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareSuccess()"));
        FacebookManager.FacebookLogout();

        FacebookManager.FacebookLogin();
        answerFacebookScreen(Activity.RESULT_CANCELED);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_LoginFailed(user canceld)"));

        FacebookManager.FacebookLogin();
        answerFacebookScreen(Activity.RESULT_OK);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_LoginSuccess()"));
        String id = FacebookManager.GetFaceBookValue("id");
        // After the accepted login, the profile holds a numeric id, the name, an email containing
        // "@", an avatar URL asking for a 160 by 160 picture, and a non-empty token.
        assertTrue(id, id.matches("\\d+"));
        assertEquals("Facebook Test User", FacebookManager.GetFaceBookValue("name"));
        assertTrue(FacebookManager.GetFaceBookValue("email").contains("@"));
        assertTrue(FacebookManager.GetFaceBookValue("avatar").contains("picture.width(160).height(160)"));
        assertTrue(!FacebookManager.GetFaceBookValue("token").isEmpty());

        // Without isForceShowDialog the share dialog opens; cancelling it reaches the game as "2".
        FacebookManager.Share(link);
        answerFacebookScreen(Activity.RESULT_CANCELED);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareFailed(2)"));
        FacebookManager.Share(link);
        answerFacebookScreen(Activity.RESULT_OK);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareSuccess()"));

        // A silent share posts to the feed, or the photo, with the token; an unknown type fails.
        link.put("isSilence", "true");
        FacebookManager.Share(link);
        // No screen opens for a silent share, and its success arrives only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareSuccess()"));
        // a later token change shares nothing again
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Sets a new token for the same user, valid for one more hour (3 600 000 ms), then runs
        // the looper. No further share result may appear.
        AccessToken.setCurrentAccessToken(new AccessToken("refreshed", token.getUserId(), token.getPermissions(), new Date(System.currentTimeMillis() + 3600_000L)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.take().contains("__FB_Share"));
        link.put("shareType", "3");
        FacebookManager.Share(link);
        // This type reports success without the looper being run.
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareSuccess()"));
        link.put("shareType", "5");
        FacebookManager.Share(link);
        assertTrue(game.take().contains("UnitySendMessage FB.__FB_ShareFailed(shareSilence, ShareDialog can not show shareType: 5)"));

        FacebookManager.FacebookLogout();
        // After logout the profile values are empty again, as they were before login.
        assertEquals("", FacebookManager.GetFaceBookValue("id"));
    }
}
