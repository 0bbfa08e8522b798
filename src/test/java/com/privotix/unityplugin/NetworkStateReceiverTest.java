package com.privotix.unityplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    @Test
    public void aNetworkChangeReachesTheGame() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        NetworkStateChangedCallback callback = new NetworkStateChangedCallback("Net", "OnNetworkStateChanged");
        NetworkStateReceiver.AddListener(callback);
        try (GameMessages game = new GameMessages()) {
            connectivity.clearAllNetworks();
            connectivity.addNetwork(ShadowNetwork.newInstance(5), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            new NetworkStateReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(game.text(), game.text().contains("Net.OnNetworkStateChanged({\"wifi\":true,\"mobile\":false,\"vpn\":false})"));
            assertTrue(NetworkStateReceiver.isWIFIConnected());

            connectivity.clearAllNetworks();
            connectivity.addNetwork(ShadowNetwork.newInstance(6), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            connectivity.addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            new NetworkStateReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(game.text().contains("Net.OnNetworkStateChanged({\"wifi\":false,\"mobile\":true,\"vpn\":true})"));

            NetworkStateReceiver.RemoveListener(callback);
            connectivity.clearAllNetworks();
            new NetworkStateReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertFalse(NetworkStateReceiver.isMobileConnected());
            assertFalse(game.text().contains("false,\"mobile\":false"));
        }
    }
}
