/*
 * Checks the start-up path the game calls. unityInitInstance passes the game's JSON config to
 * native with the app's private files path added, reports network type and received-byte counts,
 * stores the application context, and tracks foreground and background through AppStatusManager. A
 * second test checks how NetworkUtils.getNetworkType maps transports and missing input to its
 * constants.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.net.NetworkCapabilities;

import com.norvaren.downloader.AppStatusManager.AppStatus;

import com.unity3d.player.GameLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Init from the game (G1) and the network type reported to native (G4). The only test that calls
 * unityInitInstance: NetworkUtils registers its network watch once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class MGRPServiceImplTest {
    @Test
    public void initWiresTheAppAndHandsTheArgumentsToNative() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is set before init so that the first network type reported is 1.
        GameLog.network(app, NetworkCapabilities.TRANSPORT_WIFI);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        try (GameLog game = new GameLog()) {
            MGRPServiceImpl.unityInitInstance(activity.get(), "{\"channel\":\"gp\"}");
            // The expected JSON is the game's argument plus mgrpPrivateBasePath. The path's
            // slashes are written as \/ to match the escaped form in the logged string.
            game.await("NativeMgrp.nativeInitService({\"channel\":\"gp\",\"mgrpPrivateBasePath\":\""
                    + app.getFilesDir().getAbsolutePath().replace("/", "\\/") + "\"})");
            game.await("NativeMgrp.nativeOnNetworkTypeChanged(1)");
            // Only the prefix is matched because the byte count depends on the host.
            game.await("NativeMgrp.nativeOnTotalRxBytesUpdate(");
            assertSame(app, AppContextHolder.get());

            List<AppStatus> told = new ArrayList<>();
            AppStatusManager.AppSwitchListener listener = told::add;
            AppStatusManager.getInstance().addListener(listener);
            // The listener is added twice but receives one entry per change, so a repeated
            // registration does not double notifications.
            AppStatusManager.getInstance().addListener(listener);
            assertEquals(AppStatus.FOREGROUND, AppStatusManager.getInstance().getStatus());
            // Pausing and stopping the only activity switches the status to BACKGROUND. Starting
            // and resuming it switches the status back.
            activity.pause().stop();
            assertEquals(AppStatus.BACKGROUND, AppStatusManager.getInstance().getStatus());
            activity.start().resume();
            // Removed before the check so that later status changes in this process cannot add
            // entries.
            AppStatusManager.getInstance().removeListener(listener);
            assertEquals(List.of(AppStatus.BACKGROUND, AppStatus.FOREGROUND), told);

            GameLog.network(app, NetworkCapabilities.TRANSPORT_CELLULAR);
            // A switch to cellular is pushed to native as 2 without another init.
            game.await("NativeMgrp.nativeOnNetworkTypeChanged(2)");
        }
    }

    @Test
    public void networkTypeKeepsNoneApartFromUnknown() {
        Application app = RuntimeEnvironment.getApplication();
        // Ethernet is neither Wi-Fi nor cellular, so it maps to OTHER.
        GameLog.network(app, NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals(NetworkUtils.NETWORK_TYPE_OTHER, NetworkUtils.getNetworkType(app));
        // A null context yields UNKNOWN, while a known-inactive default network below yields NONE.
        // The two cases stay distinct.
        assertEquals(NetworkUtils.NETWORK_TYPE_UNKNOWN, NetworkUtils.getNetworkType(null));
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class))
                .setDefaultNetworkActive(false);
        assertEquals(NetworkUtils.NETWORK_TYPE_NONE, NetworkUtils.getNetworkType(app));
    }
}
