/*
 * Exercises SocialShareManager's static share calls on a Robolectric activity. The started intents
 * are checked through ShadowActivity, and results are fed back through onActivityResult as the
 * game activity would. The calls need Init, Setup and SetCallback first; before Init, ShareText
 * starts nothing. Image and video shares first start an ACTION_OPEN_DOCUMENT picker, and only a
 * RESULT_OK carrying the picked URIs leads to a share chooser. Every result is reported to the
 * callback object's OnShareResult as JSON with requestCode and resultCode.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.GameLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialShareManagerTest {
    /**
     * Collects the game's stdout for the whole test; text() reads it and take() also clears it.
     */
    private GameLog game;

    @Before
    public void captureStdout() {
        game = new GameLog();
    }

    @After
    public void restoreStdout() {
        // Runs in @After so stdout is restored even when an assertion fails.
        game.close();
    }

    /** What the game activity (MobaGameUnityActivity.onActivityResult) does with a result. */
    private static void deliver(int requestCode, int resultCode, Intent data) {
        SocialShareManager.onActivityResult(requestCode, resultCode, data);
    }

    @Test
    public void sharesTextAndPickedImagesAndReportsResults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialShareManager.ShareText("Title", "Subject", "hello");
        // No activity has been given to the manager yet, so the share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SocialShareManager.Init(activity);
        SocialShareManager.Setup();
        SocialShareManager.SetCallback("Share");
        SocialShareManager.ShareText("Title", "Subject", "hello");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("hello", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Handing the chooser's result back reports requestCode 35 and resultCode -1, the value of
        // RESULT_OK, to Share.OnShareResult.
        deliver(chooser.requestCode, Activity.RESULT_OK, null);
        String sent = game.text();
        assertTrue(sent, sent.contains("UnitySendMessage Share.OnShareResult(") && sent.contains("\"requestCode\":35") && sent.contains("\"resultCode\":-1"));

        Uri image = Uri.parse("content://media/image/1");
        SocialShareManager.ShareSingleImage("Title", "Subject", "look", null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A single picked image arrives as the intent's data. The manager then starts a chooser
        // whose inner intent carries that URI as EXTRA_STREAM, with the message as EXTRA_TEXT.
        deliver(picker.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));

        // Several images without a title get the default title.
        SocialShareManager.ShareMultipleImage(null, "Subject", "look", null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent picked = new Intent();
        // Several picks arrive as ClipData items (here two URIs), which become a two-element
        // EXTRA_STREAM list.
        picked.setClipData(ClipData.newRawUri("", image));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/image/2")));
        deliver(picker.requestCode, Activity.RESULT_OK, picked);
        Intent images = shadowOf(activity).getNextStartedActivity();
        // A null title falls back to "Share Images".
        assertEquals("Share Images", images.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(2, ((Intent) images.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A cancelled picker shares nothing and reaches the game as a result.
        game.take();
        SocialShareManager.ShareVideo("Title", "Subject", "clip", null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // Drops any queued intents so the null check proves the cancelled picker started nothing
        // new.
        shadowOf(activity).clearNextStartedActivities();
        deliver(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The cancel is still reported to the game, with the video picker's request code 9011.
        assertTrue(game.text().contains("\"requestCode\":9011"));
    }
}
