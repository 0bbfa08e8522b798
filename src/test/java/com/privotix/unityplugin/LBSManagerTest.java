/*
 * Drives LBSManager and GoogleLocationUtil against Robolectric's shadow LocationManager and checks
 * what reaches the game log as UnitySendMessage LBS.OnLocation(lat|lng). Each test first sets
 * permissions and provider states, then registers the receiving object and method with
 * SetLBSManager, then calls GetLocation. In these tests, passing true answers from the last known
 * location at once, while false registers an update listener that a simulated fix answers later.
 * The main looper must be idled for listeners and callbacks to run.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.GameLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LBSManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));

    /**
     * Location starts with time 0, so each fix is stamped with the current wall-clock time.
     */
    private static Location at(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theLastKnownLocationIsSent() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 48.5, 2.25));
        LBSManager.SetLBSManager("LBS", "OnLocation");
        try (GameLog game = new GameLog()) {
            LBSManager.GetLocation(activity, true);
            // The fix is sent as latitude|longitude, so 48.5 and 2.25 appear as (48.5|2.25).
            assertTrue(game.text().contains("UnitySendMessage LBS.OnLocation(48.5|2.25)"));
        }
    }

    @Test
    public void aFixRemovesEveryListenerThatAskedForIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LBSManager.SetLBSManager("LBS", "OnLocation");
        try (GameLog game = new GameLog()) {
            // asked twice before any fix
            LBSManager.GetLocation(activity, false);
            LBSManager.GetLocation(activity, false);
            // Registration can finish asynchronously, so this polls up to 100 rounds of 50 ms
            // (about 5 s), idling the main looper each round, until both listeners exist.
            for (int i = 0; i < 100 && locations.getLocationUpdateListeners().size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Two requests made before any fix give two separate listeners, not one shared
            // listener.
            assertEquals(2, locations.getLocationUpdateListeners().size());
            locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 1.5, 3.0));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(game.text().contains("UnitySendMessage LBS.OnLocation(1.5|3.0)"));
            // One fix answers both requests and removes both listeners, so none stay registered.
            assertTrue(locations.getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void withoutProvidersTheGameHearsEmpty() {
        // With all four providers off, including fused and passive, there is no source at all, and
        // the game receives an empty argument list: OnLocation().
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            locations.setProviderEnabled(provider, false);
        }
        LBSManager.SetLBSManager("LBS", "OnLocation");
        try (GameLog game = new GameLog()) {
            LBSManager.GetLocation(activity, true);
            assertTrue(game.text().contains("UnitySendMessage LBS.OnLocation()"));
        }
    }

    @Test
    public void googleLocationAnswersFromTheFusedProvider() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both static flags are cleared first, so the final assertion shows that requestLocation
        // set _bGetLocation itself.
        LBSManager._bGetLocation = false;
        LBSManager._bGetLastKnownLocation = false;
        try (GameLog game = new GameLog()) {
            // without Play services the connection fails and nothing is sent
            GoogleLocationUtil.InitGoogleLocation(activity, "LBS", "OnGoogleLocation");
            GoogleLocationUtil.requestLocation();
            shadowOf(Looper.getMainLooper()).idle();
            locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 1.5, 3.0));
            shadowOf(Looper.getMainLooper()).idle();
            // The GPS fix simulated before Play services is installed must not produce any
            // OnGoogleLocation message.
            assertFalse(game.text().contains("OnGoogleLocation"));

            // Installing a package under the Play services package name is what lets the second
            // request get through, as the assertions after it show.
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
            shadowOf(activity.getPackageManager()).installPackage(playServices);
            GoogleLocationUtil.requestLocation();
            shadowOf(Looper.getMainLooper()).idle();
            locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 10.5, 20.25));
            shadowOf(Looper.getMainLooper()).idle();
            locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 11.5, 21.25));
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first fix after the request is sent. The 10.5|20.25 fix reaches the game
            // while the later 11.5 fix does not, so a request is answered once.
            assertTrue(game.text().contains("UnitySendMessage LBS.OnGoogleLocation(10.5|20.25)"));
            assertFalse(game.text().contains("11.5"));
            assertTrue(LBSManager._bGetLocation);
        }
    }
}
