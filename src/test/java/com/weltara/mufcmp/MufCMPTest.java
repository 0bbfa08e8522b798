/*
 * Tests the MufCMP consent flow against Usercentrics test services seeded in setUp. Game callbacks
 * are read as UnitySendMessage lines through GameLog, and measurement consent is read from the
 * last message under the "Adjust" log tag. Init reports to the object named by its second
 * argument. The flag in __OnMufCMPInitSuccess shows whether consent still has to be asked, and
 * consent changes send two flags separated by ";". A failed Init leaves TryAcceptAll and
 * ShowDetailPanel doing nothing.
 */
package com.weltara.mufcmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;
import com.usercentrics.sdk.Usercentrics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MufCMPTest {
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeds the two service ids that the consent flags are reported for.
        Usercentrics.setServicesForTest("Jy6PlrM3", "diWdt4yLB");
    }

    @Test
    public void firstInitAsksThenAcceptAllGrantsBothAndIsRemembered() {
        // The first Init reports 1 because no consent is stored. After accept-all sends 1;1, a
        // later Init reports 0, and TryAcceptAll sends nothing because consent is already given.
        assertEquals("UnitySendMessage CMP.__OnMufCMPInitSuccess(1)", GameLog.capture(() -> MufCMP.Init("settings", "CMP", true)));
        assertEquals("UnitySendMessage CMP.__OnMufCMPConsentChange(1;1)", GameLog.capture(MufCMP::TryAcceptAll));
        assertEquals("UnitySendMessage CMP.__OnMufCMPInitSuccess(0)", GameLog.capture(() -> MufCMP.Init("settings", "CMP", false)));
        assertEquals("", GameLog.capture(MufCMP::TryAcceptAll));
        assertEquals("trackMeasurementConsent true", lastAdjustLog());
    }

    @Test
    public void detailPanelDenyAllReachesTheGameAndAdjust() {
        GameLog.capture(() -> MufCMP.Init("settings", "CMP", false));
        MufCMP.ShowDetailPanel();
        // The detail panel is shown as an AlertDialog, and its negative button denies all
        // services.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String out = GameLog.capture(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idles the main looper so the consent callback posted by the click runs before the
            // capture ends.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("UnitySendMessage CMP.__OnMufCMPConsentChange(0;0)", out);
        assertEquals("trackMeasurementConsent false", lastAdjustLog());
    }

    @Test
    public void failedInitLeavesAcceptAllAndPanelIdle() {
        // An empty settings id fails Init, and afterwards neither call sends anything or shows a
        // dialog.
        assertEquals("UnitySendMessage CMP.__OnMufCMPInitFailed(Unknown settings id)", GameLog.capture(() -> MufCMP.Init("", "CMP", false)));
        assertEquals("", GameLog.capture(() -> {
            MufCMP.TryAcceptAll();
            MufCMP.ShowDetailPanel();
        }));
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    /**
     * Returns the newest message logged under the "Adjust" tag; it throws if nothing was logged,
     * so callers must run after a consent change.
     */
    private static String lastAdjustLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Adjust");
        return logs.get(logs.size() - 1).msg;
    }

}
