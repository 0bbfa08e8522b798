/*
 * Tests MUFGooglePlayGames' static API, whose callbacks reach the object named in Init ("PG") as
 * UnitySendMessage lines and whose Play Games actions are printed as "PlayGames ..." lines, all
 * read through GameLog. Login needs a device Google account. Achievements are dropped before
 * Login, and achievement views open as ACTION_VIEW_ACHIEVEMENTS intents. The last test drives the
 * two achievement activities directly.
 */
package com.weltara.sdk.googleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.AchievementsClient;
import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MUFGooglePlayGamesTest {
    /**
     * Collects stdout for the whole test; take() returns and clears it, so each check sees only
     * the latest calls.
     */
    private GameLog game;

    @Before
    public void startGame() {
        // No framework credential service (Android 14's): Credential Manager asks the Play services provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new GameLog();
    }

    @After
    public void restoreStdout() {
        game.close();
    }

    @Test
    public void logsInThenRecordsAchievementsEventsAndGameStats() {
        shadowOf(AccountManager.get(UnityPlayer.currentActivity)).addAccount(new Account("ann@example.com", "com.google"));
        MUFGooglePlayGames.Init("server-client-id", "PG");
        MUFGooglePlayGames.UnlockAchievement("first_win");
        // Before Login, unlocking is silently dropped.
        assertFalse(game.take().contains("first_win"));

        MUFGooglePlayGames.Login();
        String login = game.take();
        // The \1 backreference requires OnSetOpenId to repeat the numeric account id, and the
        // token has the form "local-" followed by hex digits and dashes.
        assertTrue(login, login.matches("(?s)UnitySendMessage PG.OnSetEmail\\(ann@example.com\\)\n"
                + "UnitySendMessage PG.OnSetAccount\\((\\d+)\\)\nUnitySendMessage PG.OnSetToken\\(local-[-0-9a-f]+\\)\n"
                + "UnitySendMessage PG.OnSetOpenId\\(\\1\\)\nUnitySendMessage PG.OnSignInSucceeded\\(\\)\n"));

        MUFGooglePlayGames.UnlockAchievement("first_win");
        MUFGooglePlayGames.IncrementAchievement("ten_wins", 3);
        MUFGooglePlayGames.SetAchievementSteps("ten_wins", 2);
        MUFGooglePlayGames.ShowAchievements();
        // Steps rise to 3 and setting 2 afterwards still leaves 3, so steps never go down.
        // ShowAchievements prints nothing and starts the achievements view instead.
        assertEquals("PlayGames achievement first_win unlocked\nPlayGames achievement ten_wins steps 3\n"
                + "PlayGames achievement ten_wins steps 3\n", game.take());
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getAction());

        MUFGooglePlayGames.IncrementPlayGamesEvent("boss_killed", 2);
        // An empty event id is ignored, so only one event line appears.
        MUFGooglePlayGames.IncrementPlayGamesEvent("", 2);
        MUFGooglePlayGames.RecordGameStatsEvent("kills", 5);
        MUFGooglePlayGames.RecordGameStatsProgress(40);
        MUFGooglePlayGames.RequestGameStatsAuthCode();
        String stats = game.take();
        // Only the prefix is compared because the auth code after "local-" varies; the first stats
        // event is uploaded alone ("1 events").
        assertTrue(stats, stats.startsWith("PlayGames event boss_killed +2 = 2\n"
                + "PlayGames game stats recorded: kills {amount=5}\nPlayGames game stats uploaded: 1 events\n"
                + "PlayGames game stats recorded: progressUpdate {currentProgress=40}\n"
                + "UnitySendMessage PG.OnGameStatsAuthCode(local-"));

        MUFGooglePlayGames.LoginWithoutToken();
        // LoginWithoutToken sends an empty token.
        assertTrue(game.take().contains("UnitySendMessage PG.OnSetToken()\n"));
    }

    @Test
    public void failsWithoutAGoogleAccount() {
        MUFGooglePlayGames.Init("server-client-id", "PG");
        MUFGooglePlayGames.LoginWithoutToken();
        // Without an account, silent sign-in and One Tap fail with distinct reasons, and the auth
        // code request sends an empty code.
        assertEquals("UnitySendMessage PG.OnSignInFailed(SilentSignInUnavailable)\n", game.take());
        MUFGooglePlayGames.Login();
        assertEquals("UnitySendMessage PG.OnSignInFailed(OneTapBeginSignInFailed)\n", game.take());
        MUFGooglePlayGames.RequestGameStatsAuthCode();
        assertEquals("UnitySendMessage PG.OnGameStatsAuthCode()\n", game.take());
    }

    @Test
    public void activitiesShowAndRecordTheGamesAchievements() {
        // The achievements activity starts the view for a result.
        MUFGooglePlayGamesActivity achievements = Robolectric.buildActivity(MUFGooglePlayGamesActivity.class).setup().get();
        achievements.showAchievements();
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, shadowOf(achievements).getNextStartedActivityForResult().intent.getAction());

        GooglePlayGamesUpgradeActivity upgrade = Robolectric.buildActivity(GooglePlayGamesUpgradeActivity.class).setup().get();
        // The upgrade activity uses fixed achievement ids; setting 1 step after incrementing by 2
        // still reports 2.
        upgrade.unlockAchievement();
        upgrade.incrementAchievementImmediate(2);
        upgrade.setStepsAchievement(1);
        upgrade.showAchievements();
        assertEquals("PlayGames achievement achievementCampaignForerunner unlocked\n"
                + "PlayGames achievement achievementCampaignConqueror steps 2\n"
                + "PlayGames achievement achievementCampaignConqueror steps 2\n", game.take());
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, shadowOf(upgrade).getNextStartedActivityForResult().intent.getAction());
    }
}
