/*
 * Checks MobaGameUnityActivity through what it sends to the game log. Before each test the
 * completion marker is created, so extraction counts as done, and a GameLog starts recording. The
 * tests cover the command line, screen size on a configuration change, the one-shot deep link, the
 * splash stop, share results, traceroute, the restart (3000) and kill (6000) tags, and
 * AndroidUtile exit and restart through GameProcessState. After each test the log is closed and
 * the static process state is forced back to RUNNING, because it outlives any one activity.
 */
package com.privotix.unityplugin;

import static com.privotix.unityplugin.MobaGameMainActivityWithExtractorTest.assets;
import static com.privotix.unityplugin.MobaGameMainActivityWithExtractorTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.weltara.sdk.SocialShareManager;

import com.unity3d.player.GameLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MobaGameUnityActivityTest {
    private GameLog game;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void extractedAndListening() throws Exception {
        assertTrue(assets().mkdirs());
        assertTrue(new File(assets(), "_extractor_2019_").createNewFile());
        game = new GameLog();
    }

    @After
    @SuppressWarnings("unchecked")
    public void freshProcess() throws Exception {
        game.close();
        // CURRENT_STATE is a private static AtomicReference, reset by reflection. Once it leaves
        // RUNNING, ExitGame and ReStart stop acting, as the last test shows.
        Field state = GameProcessState.class.getDeclaredField("CURRENT_STATE");
        state.setAccessible(true);
        ((AtomicReference<Object>) state.get(null)).set(GameProcessState.State.RUNNING);
    }

    /** Robolectric's activity manager drops startActivityIfNeeded (the splash's start): record it. */
    public static class RecordingUnityActivity extends MobaGameUnityActivity {
        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            startActivity(intent);
            return true;
        }
    }

    private static <T extends MobaGameUnityActivity> ActivityController<T> unity(Class<T> type, Intent intent) {
        // Every activity here starts with tag 400, the tag a plain launch passes on.
        return Robolectric.buildActivity(type, intent.putExtra("__ACTIVITY_TAG_", 400)).setup();
    }

    @Test
    public void passesItsCommandLineScreenSizeAndResultsToTheGame() throws Exception {
        ActivityController<MobaGameUnityActivity> controller = unity(MobaGameUnityActivity.class, new Intent()
                .putExtra("__SHOW_SPLASH_TAG", "SHOW_SPLASH").putExtra("__DEEP_LINK_TAG_", "game://open/shop"));
        MobaGameUnityActivity activity = controller.get();
        assertTrue(game.text(), game.text().contains("Unity command line: -force-gles30\n"));
        // The regex requires a nativeSend line holding a JSON object with methodName onCreate on a
        // single line. (?s) lets .* cross the other lines of the log.
        assertTrue(game.text(), game.text().matches("(?s).*NativeDataReport.nativeSend\\(Java\\|\\{[^\n]*\"methodName\":\"onCreate\"[^\n]*\\}\\).*"));
        assertEquals("game://open/shop", MobaGameUnityActivity.getDeepLinkURI());
        // The deep link is handed out once, and a second read gets an empty string.
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.screenWidthDp = 640;
        config.screenHeightDp = 360;
        controller.configurationChange(config);
        // The game receives pixels: dp times density, rounded. For example, 640 dp at density 1.5
        // would give 960.
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(game.text(), game.text().contains("UnitySendMessage MONOGameObject.RefreshScene("
                + Math.round(640 * density) + "," + Math.round(360 * density) + ")"));

        View splash = activity.findViewById(R.id.my_relative_layout_id);
        // The hide is posted to the main looper, so the looper must idle before visibility is
        // checked.
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, splash.getVisibility());

        SocialShareManager.SetCallback("Share");
        // Request code 35 with a null intent reaches the share callback set just above.
        activity.onActivityResult(35, 0, null);
        assertTrue(game.text(), game.text().contains("UnitySendMessage Share.OnShareResult("));

        MobaGameUnityActivity.TraceRt("127.0.0.1", 1, "Net");
        // Hop lines and the end line go to the Net object. The trace ends asynchronously, so
        // runUntil waits for OnTracRouteEnd before the order of lines is matched.
        runUntil(() -> game.text().contains("Net.OnTracRouteEnd"));
        assertTrue(game.text(), game.text().matches("(?s).*Net.OnTracRoute\\(1\\|127.0.0.1\\|[0-9.]+\\).*Net.OnTracRouteEnd\\(127.0.0.1\\|true\\).*"));
        MobaGameUnityActivity.TraceStop(true);
        controller.pause().stop().destroy();
    }

    @Test
    public void restartAndKillTags() throws Exception {
        ActivityController<RecordingUnityActivity> controller = unity(RecordingUnityActivity.class, new Intent());
        // Tag 3000 starts the splash with tag 2000, finishes the activity and kills the process.
        // 20 ms of looper time lets the posted start run.
        controller.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(MobaGameSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(2000, splash.getIntExtra("__ACTIVITY_TAG_", 0));
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clearing the kill record lets the second half check its own kill.
        ShadowProcess.clearKilledProcesses();
        controller = unity(RecordingUnityActivity.class, new Intent());
        // Tag 6000 finishes and kills without starting anything.
        controller.newIntent(new Intent().putExtra("__ACTIVITY_TAG_", 6000));
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitAndRestartGoThroughTheProcessState() throws Exception {
        MobaGameUnityActivity activity = unity(MobaGameUnityActivity.class, new Intent()).get();
        // ReStart moves the state to RESTARTING and starts the Unity activity with tag 3000.
        AndroidUtile.ReStart(activity, 0);
        assertEquals(GameProcessState.State.RESTARTING, GameProcessState.getState());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MobaGameUnityActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(3000, restart.getIntExtra("__ACTIVITY_TAG_", 0));
        // While the state is RESTARTING, ExitGame leaves the activity running.
        AndroidUtile.ExitGame(activity);
        assertFalse(activity.isFinishing());

        // Reset to RUNNING so that the exit can go ahead.
        freshProcess();
        AndroidUtile.ExitGame(activity);
        assertEquals(GameProcessState.State.EXITING, GameProcessState.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Once the state is EXITING, ReStart starts nothing.
        AndroidUtile.ReStart(activity, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
