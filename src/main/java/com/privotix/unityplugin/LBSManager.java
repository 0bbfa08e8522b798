/*
 * Gets one device position for a Unity object, which receives "latitude|longitude" through
 * UnityHelper.SafeUnitySendMessage. SetLBSManager must set the target first. GetLocation picks the
 * network provider over GPS among the enabled ones and reports the last known fix if allowed.
 * Otherwise it registers a platform listener on the main thread and, from a worker thread, checks
 * whether play.google.com is reachable before starting GoogleLocationUtil. _bGetLocation is shared
 * by both paths, so only the first fix is sent for each GetLocation call.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weltara.sdk.Utile;

import java.util.List;

public class LBSManager
{
    private static String TAG = "LBSManager";
    private static String UnityGameObjectName = "";
    private static String UnityFunctionName = "";
    private static LocationManager m_LocationManager;
    private static List<String> listProvider;
    private static String provider;
    private static LocationListener m_LocationListener;
    private static Activity mActivity;
    /**
     * Also read by GoogleLocationUtil, so it controls cached fixes on both paths.
     */
    public static boolean _bGetLastKnownLocation = true;
    /**
     * Reset by each GetLocation call and set by whichever source reports first; later fixes are
     * dropped while it is true.
     */
    static public boolean _bGetLocation = false;

    static public void SetLBSManager(String gameObjectName, String functionName)
    {
        UnityGameObjectName = gameObjectName;
        UnityFunctionName = functionName;
    }

    static public void GetLocation(Activity activity, boolean bGetLastKnownLocation)
    {
        mActivity = activity;
        _bGetLocation = false;
        _bGetLastKnownLocation = bGetLastKnownLocation;

        m_LocationManager = getLocationManager(activity.getApplicationContext());
        // Only enabled providers are listed.
        listProvider = m_LocationManager.getProviders(true);
        if (listProvider.size() == 0)
        {
            // No enabled provider sends an empty string.
            UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
            return;
        }

        // The network provider wins when both are enabled.
        if (listProvider.contains(LocationManager.NETWORK_PROVIDER))
        {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        else if (listProvider.contains(LocationManager.GPS_PROVIDER))
        {
            provider = LocationManager.GPS_PROVIDER;
        }
        else
        {
            // Providers are enabled but neither is network nor GPS, for example only the passive
            // provider, so Unity gets "NoProvider".
            UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
            return;
        }

        if (provider != null)
        {
            if (Utile.isDebug())
                Utile.LogWarn(TAG, "GetLocation, provider: " + provider);

            if(_bGetLastKnownLocation)
            {
                Location location = m_LocationManager.getLastKnownLocation(provider);
                if (location != null)
                {
                    String pos  = location.getLatitude() + "|" + location.getLongitude();
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "GetLocation, Location Result : " + pos);
                    //Don't have multi-callback
                    if (_bGetLocation == false)
                    {
                        UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, pos);
                        _bGetLocation = true;
                    }

                    // A cached fix ends the call: no listener is registered and the Google
                    // fallback is not started.
                    return;
                }
            }
        }

        //If no last known location, start listener
        RegisterLocationListener();
    }

    private static void RegisterLocationListener()
    {
        // The worker thread posts listener registration to the main looper, because
        // requestLocationUpdates without a Looper argument needs a thread that has one.
        new Thread(new Runnable() {

            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try
                        {
                            m_LocationListener = new LocationListener() {

                                @Override
                                public void onStatusChanged(String providerName, int status, Bundle extras) {
                                    if (Utile.isDebug())
                                        Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onStatusChanged: arg0 :" + providerName + ",arg1 :" + status + ",arg2 :" + extras);
                                }

                                @Override
                                public void onProviderEnabled(String providerName) {
                                    if (Utile.isDebug())
                                        Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderEnabled :" + providerName);
                                }

                                @Override
                                public void onProviderDisabled(String providerName) {
                                    if (Utile.isDebug())
                                        Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderDisabled :" + providerName);
                                }

                                @Override
                                public void onLocationChanged(Location location) {
                                    if (Utile.isDebug())
                                        Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onLocationChanged : latitude = " + location.getLatitude() + "  longitude = " + location.getLongitude());
                                    String pos = "";
                                    if(location != null)
                                    {
                                        pos = location.getLatitude() + "|" + location.getLongitude();
                                    }
                                    //Don't have multi-callback
                                    if(_bGetLocation == false)
                                    {
                                        UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, pos);
                                        _bGetLocation = true;
                                    }
                                    // The listener removes itself after its first fix, so it
                                    // reports at most once.
                                    if(m_LocationManager != null)
                                        m_LocationManager.removeUpdates(this);
                                }
                            };
                        // Updates at most every 2000 ms, or after a move of at least 5 m.
                        m_LocationManager.requestLocationUpdates(provider, 2000,5,m_LocationListener);
                        }
                        catch(Exception e)
                        {
                            if(Utile.isDebug())
                                Utile.LogWarn(TAG, "RegiestLocationListenner,requestLocationUpdates, Exception :  " + e);

                            // The failure is only logged; the Google fallback below runs
                            // regardless, because it does not wait for this posted work.
                            return;
                        }
                    }
                });

                InetAddressChecker checker = null;
                // post() returns at once, so this check usually runs while the platform listener
                // is still pending; both sources may then run, and only the first fix gets
                // through.
                if(_bGetLocation == false && mActivity != null)
                {
                    // A timeout of 4500 gives each reachability probe 2250 ms.
                    checker = new InetAddressChecker(mActivity, "https://play.google.com", 4500);
                    checker.SetJavaCallback(new InetAddressChecker.InetAddressCheckerCallback() {
                        @Override
                        public void onNotify(boolean isReachable) {
                            // If the host is unreachable, only the platform listener can still
                            // answer.
                            if (isReachable) {
                                GoogleLocationUtil.InitGoogleLocation(mActivity, UnityGameObjectName,UnityFunctionName);
                                GoogleLocationUtil.requestLocation();
                            }
                        }
                    });

                    checker.check();
                }
            }
        }).start();

    }

    private static LocationManager getLocationManager(Context context)
    {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
