/*
 * Checks that DownloadScheduler.enqueueBackgroundDownload hands a background download either to a
 * WorkManager job or to a foreground DownloadService, and that the service posts progress and
 * completion notifications. In these tests a third argument of true leads to the worker, and false
 * leads to the service when foreground-service permissions are granted. setUp wires the native
 * bridge, the application context and a Wi-Fi network. It then takes any background-download state
 * left by earlier tests in the same process, so each test starts from nothing. Native calls are
 * observed through the GameLog text, and tearDown closes it.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.unity3d.player.GameLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Background download routing (G5) to the worker and to the service with its notifications (G6). */
@RunWith(RobolectricTestRunner.class)
public class DownloadSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the text logged for native calls. await is used to block until a given call appears
     * in it.
     */
    private GameLog game;

    @Before
    public void setUp() {
        game = new GameLog();
        // As MGRPServiceImpl.unityInitInstance wires the downloader.
        MgrpNative.ensureLoaded();
        AppContextHolder.set(app);
        // Sets the simulated network to Wi-Fi before anything is queued.
        GameLog.network(app, NetworkCapabilities.TRANSPORT_WIFI);
        // The episode left by earlier transfers in this process is taken.
        MgrpNative.nativeTakeBackgroundDownloadState();
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void workerTierRunsTheWorker() throws Exception {
        // Android starts the manifest's start-up provider, which initialises WorkManager.
        // Robolectric leaves the process name unset once the application has meta-data, and
        // WorkManager then takes this for a secondary process and schedules nothing.
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class);
        // A sticky battery intent at level 80 of scale 100 gives WorkManager a battery level to
        // read when it checks constraints on the work.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        DownloadScheduler.enqueueBackgroundDownload("/data/mgrp/root", false, true);
        WorkInfo info = null;
        // Polls up to 200 times, 50 ms apart (about 10 s), until the unique work reaches a
        // finished state. Idling the main looper lets WorkManager's main-thread steps run between
        // checks.
        for (int i = 0; i < 200 && (info == null || !info.getState().isFinished()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance()
                    .getWorkInfosForUniqueWork(DownloadScheduler.UNIQUE_WORK_NAME).get();
            info = infos.isEmpty() ? null : infos.get(0);
            Thread.sleep(50);
        }
        // If the work never appeared, info is still null here and the test fails with an exception
        // instead of an assertion message.
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // A successful worker passes the same root path to the native resume call.
        game.await("NativeMgrp.nativeResumeUnfinishedDownloads(/data/mgrp/root)");
    }

    @Test
    public void serviceTierHostsTheDownloadWithItsNotifications() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        // The one-second body delay keeps this transfer running while the service is started, so
        // there is a live download for it to report on.
        server.enqueue(new MockResponse().setBody("0123456789").setBodyDelay(1, TimeUnit.SECONDS));
        new OkHttpNetworkClient(201, 0).start(server.url("/p").toString(), "GET", null, null, 0);
        // Waiting for headers makes sure transfer 201 is under way before the download is
        // enqueued.
        game.await("NativeMgrp.nativeOnHeaders(201|200|");

        // Without these grants no service is started, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        // Initialised exactly as in the no-permission test, so the grant is the only difference
        // between the two.
        AppStatusManager.getInstance().init(app, false);
        DownloadScheduler.enqueueBackgroundDownload("/data/mgrp/root", false, false);
        // Robolectric records the start request instead of running the service, so the service is
        // built below from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // create followed by startCommand with flags 0 and start id 1 runs the service lifecycle
        // the system would.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // The service must have called startForeground while handling the start command.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // startForeground posted the initial notification under the same id.
        Notification progress = null;
        // Polls for up to 2 s (100 tries, 20 ms apart) until the progress notification carries a
        // custom content view.
        for (int i = 0; i < 100 && (progress == null || progress.contentView == null); i++, Thread.sleep(20)) {
            progress = nm.getNotification(DownloadNotifier.NOTIFICATION_ID);
        }
        // Inflating the RemoteViews into a throwaway FrameLayout makes their text readable through
        // ordinary views.
        View view = progress.contentView.apply(app, new FrameLayout(app));
        assertEquals("Moba Game", text(view, R.id.mgrp_download_desc));
        // No bytes have arrived yet because the body is delayed, so the count is 0 against the
        // 10-byte body.
        assertEquals("0 B/10 B", text(view, R.id.mgrp_download_size));
        assertEquals("Downloading", text(view, R.id.mgrp_download_status));

        Notification completed = null;
        // Waits up to 6 s (300 tries, 20 ms apart) for the completion notification, which is
        // posted under its own id.
        for (int i = 0; i < 300 && completed == null; i++, Thread.sleep(20)) {
            completed = nm.getNotification(DownloadNotifier.COMPLETED_NOTIFICATION_ID);
        }
        view = completed.contentView.apply(app, new FrameLayout(app));
        assertEquals("Download complete", text(view, R.id.mgrp_download_result));
        assertEquals(View.GONE, view.findViewById(R.id.mgrp_download_progress).getVisibility());
        // When the download completes, the progress notification is removed.
        assertNull(nm.getNotification(DownloadNotifier.NOTIFICATION_ID));
        // Idles the main looper between checks so a stop posted to the main thread can run. The
        // loop gives up after about 2 s.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        server.shutdown();
    }

    @Test
    public void backgroundStartWithoutTheForegroundPermissionStartsNoService() {
        AppStatusManager.getInstance().init(app, false);
        DownloadScheduler.enqueueBackgroundDownload("/data/mgrp/root", false, false);
        // With no foreground-service grant, the same call starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Reads a TextView's text by id. It throws if the id is missing or names a view that is not a
     * TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
