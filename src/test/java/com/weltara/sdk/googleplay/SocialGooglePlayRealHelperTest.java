/*
 * Tests SocialGooglePlayRealHelper's sign-in, sign-out and age-signals query on a Robolectric
 * activity. Each listener callback is recorded as one string in heard, so the assertions check
 * callbacks by position. Results are posted to the main looper, so every request is followed by
 * run() before checking. A device Google account added through the shadow AccountManager decides
 * whether sign-in succeeds.
 */
package com.weltara.sdk.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SocialGooglePlayRealHelperTest {
    /**
     * Callback results in arrival order; index 0 is sign-in, and the age-signals result follows.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private SocialGooglePlayRealHelper helper;

    @Before
    public void createHelper() {
        // This device has no framework credential service (Android 14's), so Credential Manager
        // asks the Play services provider that the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new SocialGooglePlayRealHelper(activity, "server-client-id");
        helper.setSignInListener(new SocialGooglePlayRealHelper.SignInListener() {
            @Override
            public void onSignInSucceeded(String userName, String userId, String userToken) {
                heard.add("signed in " + userName + " " + userId + " " + userToken.split("\\.").length);
            }

            @Override
            public void onSignInFailed(String error) {
                heard.add("failed " + error);
            }
        });
        helper.setAgeSignalsListener(new SocialGooglePlayRealHelper.AgeSignalsListener() {
            @Override
            public void onAgeSignalsSucceeded(String ageSignalsJson) {
                heard.add(ageSignalsJson);
            }

            @Override
            public void onAgeSignalsFailed(String errorJson) {
                heard.add(errorJson);
            }
        });
    }

    /**
     * Runs the tasks queued on the main looper, where the helper delivers its callbacks.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsInWithTheDevicesGoogleAccountAndReadsAgeSignals() throws Exception {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        helper.signIn();
        run();
        // Exactly one callback must arrive for one signIn call.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).matches("signed in ann@example.com \\d+ 3"));
        assertTrue(helper.isSignedIn());

        helper.queryAgeSignals();
        run();
        JSONObject signals = new JSONObject(heard.get(1));
        // Status 1 is reported with the name "SHARED", ageLower is JSON null, and installId is
        // non-empty.
        assertEquals(1, signals.getInt("ageSignalsStatus"));
        assertEquals("SHARED", signals.getString("ageSignalsStatusName"));
        assertTrue(signals.isNull("ageLower"));
        assertTrue(!signals.getString("installId").isEmpty());

        helper.signOut();
        assertFalse(helper.isSignedIn());
    }

    @Test
    public void failsWithoutAnAccountAndWhenTheUserCancels() throws Exception {
        helper.signIn();
        run();
        // Without a Google account, sign-in fails with the prefix "OneTapFailed:16: ".
        assertTrue(heard.get(0), heard.get(0).startsWith("failed OneTapFailed:16: "));

        // One Tap's result, handed on by the game activity to every registered listener.
        for (IOnActivityResult listener : ActivityEventListener.GetOnActivityResults())
            if (listener == helper)
                listener.onActivityResult(9005, Activity.RESULT_CANCELED, null);
        // Result code RESULT_CANCELED for request 9005 is reported as "user_cancel".
        assertEquals("failed user_cancel", heard.get(1));

        helper.queryAgeSignals();
        run();
        // After the failed sign-in, the age query fails with errorCode -3.
        assertEquals(-3, new JSONObject(heard.get(2)).getInt("errorCode"));
    }
}
