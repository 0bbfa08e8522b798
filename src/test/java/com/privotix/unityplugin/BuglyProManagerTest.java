/*
 * Runs BuglyProManager through setup, user and scene updates and test crashes, then reads the
 * resulting reports from the log under the Bugly tag and under BuglyProManager.TAG. The user id,
 * user data and scene set beforehand shape the report, and the test sets
 * UnityPlayer.currentActivity before calling init.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BuglyProManagerTest {
    @Test
    public void crashesAreReportedWithUserAndSceneWhileEnabled() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty key makes init answer false; only the second call turns reporting on.
        assertFalse(BuglyProManager.init("app", "", "player-1", "1.0", "play"));
        assertTrue(BuglyProManager.init("app", "key", "player-1", "1.0", "play"));
        BuglyProManager.setUserId("player-2");
        BuglyProManager.putUserData("guild", "red");
        BuglyProManager.setScene("lobby");
        // Only the scene set last appears in the report.
        BuglyProManager.setScene("battle");
        BuglyProManager.testJavaCrash();

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Bugly");
        String report = reports.get(reports.size() - 1).msg;
        assertTrue(report, report.startsWith("JAVA_CRASH "));
        assertTrue(report, report.endsWith(" of player-2 in scene battle, custom {}, user data {guild=red}"));
        boolean started = false;
        // The crash-start line may sit among other entries under the tag, so every entry is
        // searched for the Java crash one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BuglyProManager.TAG)) {
            started |= item.msg.equals("onCrashHandleStart: isNativeCrashed=false, crashType=JAVA_CRASH");
        }
        assertTrue(started);

        // While disabled, testNativeCrash adds no report, so exactly one more report appears after
        // re-enabling.
        BuglyProManager.setEnabled(false);
        BuglyProManager.testNativeCrash();
        BuglyProManager.setEnabled(true);
        BuglyProManager.testNativeCrash();
        assertEquals(reports.size() + 1, ShadowLog.getLogsForTag("Bugly").size());
    }
}
