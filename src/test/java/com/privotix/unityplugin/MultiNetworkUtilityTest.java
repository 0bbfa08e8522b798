/*
 * Checks that MultiNetworkUtility follows Wi-Fi and cellular network callbacks and passes both
 * network handles to the native side through the function pointer it is given. deliver plays the
 * system's part: it reads the callbacks registered with Robolectric and calls each one whose
 * request asks for the transport.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.unity3d.player.GameLog;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MultiNetworkUtilityTest {
    /** What the system does: tells each callback whose request wants this transport. */
    private static void deliver(int transport, Network network, boolean available) {
        // networkCallbacks is a private static map in ShadowConnectivityManager from each callback
        // to its registration record, and that record's request field names the transport wanted.
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : callbacks.entrySet()) {
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            if (request.hasTransport(transport)) {
                if (available) {
                    entry.getKey().onAvailable(network);
                } else {
                    entry.getKey().onLost(network);
                }
            }
        }
    }

    @Test
    public void networkHandlesReachTheNativeCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Network wifi = ShadowNetwork.newInstance(77);
        Network cellular = ShadowNetwork.newInstance(78);
        MultiNetworkUtility.init(activity);
        try (GameLog game = new GameLog()) {
            deliver(NetworkCapabilities.TRANSPORT_WIFI, wifi, true);
            // With no pointer set, Wi-Fi's arrival is kept but nothing is sent. The next call
            // shows the handle was kept.
            assertEquals("", game.text());

            MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(4242);
            deliver(NetworkCapabilities.TRANSPORT_CELLULAR, cellular, true);
            String call = "UnitySendMessage NativeMultiNetwork.invokeFunctionPointerLongLong(4242|";
            // The call carries pointer|wifi|cellular, so the Wi-Fi handle from before the pointer
            // was set is included.
            assertTrue(game.text(), game.text().contains(call + wifi.getNetworkHandle() + "|" + cellular.getNetworkHandle() + ")"));
            deliver(NetworkCapabilities.TRANSPORT_WIFI, wifi, false);
            // Losing Wi-Fi sends 0 in its slot while cellular stays.
            assertTrue(game.text(), game.text().contains(call + "0|" + cellular.getNetworkHandle() + ")"));
        } finally {
            // Setting the static pointer back to 0 in finally keeps it from reaching other tests.
            MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(0);
        }
        assertTrue(MultiNetworkUtility.isMobileDataEnabled(activity));
    }
}
