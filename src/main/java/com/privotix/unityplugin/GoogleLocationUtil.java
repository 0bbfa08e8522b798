/*
 * Gets one device position through Google Play services' fused location API and sends it to a
 * Unity object as "latitude|longitude". InitGoogleLocation must run first: it stores the Unity
 * target and builds the client and request. requestLocation then connects, and onConnected leads
 * to startLocationUpdate, which either reports the last known fix or asks for fused updates. All
 * state is static, and LBSManager._bGetLocation is shared with LBSManager so that only the first
 * fix from either class reaches Unity. After a fix is reported, updates are removed and the client
 * is disconnected.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weltara.sdk.Utile;

public class GoogleLocationUtil
{
	private static String TAG = "GoogleLocationUtil";
	/**
	 * Unity object and method names, set by InitGoogleLocation and used for every message this
	 * class sends.
	 */
	private static String UnityGameObjectName = "";
	private static String UnityFunctionName = "";
	private static GoogleApiClient mGoogleApiClient;
	private static LocationRequest mLocationRequest;
	private static Activity mActivity;

	/**
	 * Only SERVICE_MISSING is logged; no failure here sends anything to Unity.
	 */
	private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
	{
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
			if(connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING)
			{
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Google Play Service is Missing");
			}
		}
	};

	private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
	{
		@Override
		public void onConnected(Bundle bundle)
		{
			if(Utile.isDebug())
				Utile.LogWarn(TAG, "Google Play Service is Connected");

			// The connect() call in requestLocation ends here, so a location is only asked for
			// once the client is connected.
			startLocationUpdate();
		}

		@Override
		public void onConnectionSuspended(int cause)
		{

		}
	};

	private static LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (Utile.isDebug())
				Utile.LogWarn(TAG, "locationListener ,onLocationChanged ,Google location is: latitude = " + location.getLatitude() + ",longitude = " + location.getLongitude());

			String pos = "";
			if(location != null)
			{
				// For example, latitude 12.5 and longitude -3.25 give "12.5|-3.25".
				pos = location.getLatitude() + "|" + location.getLongitude();
			}

			// The flag is shared with LBSManager, so a fix that arrives after another source has
			// already answered is dropped.
			if(LBSManager._bGetLocation == false)
			{
				UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, pos);
				LBSManager._bGetLocation = true;
			}

			// Updates are removed first because stopUpdate only acts while the client is still
			// connected.
			GoogleLocationUtil.stopUpdate();
			GoogleLocationUtil.stopLocation();
		}
	};

	static public void InitGoogleLocation(Activity activity, String gameObjectName, String functionName)
	{
		mActivity = activity;
		UnityGameObjectName = gameObjectName;
		UnityFunctionName = functionName;

		// Both the client and the request must exist before requestLocation, which returns quietly
		// while either is null.
		initGoogleApiClient(activity);
		createLocationRequest();
	}

	private static void initGoogleApiClient(Activity activity)
	{
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addOnConnectionFailedListener(connectionFailedListener)
				.addConnectionCallbacks(connectionCallbacks)
				.addApi(LocationServices.API)
				.build();
	}

	private static void createLocationRequest()
	{
		mLocationRequest = LocationRequest.create();
		// Intervals are in milliseconds: an update about every 2 s, and never faster than every 1
		// s.
		mLocationRequest.setInterval(2000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	private static void startLocationUpdate()
	{
		if(mGoogleApiClient.isConnected() == false)
		{
			return;
		}

		// LBSManager.GetLocation sets this flag; when it is false, fresh updates are always
		// requested.
		if(LBSManager._bGetLastKnownLocation)
		{
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (lastLocation != null)
			{
				if (Utile.isDebug())
					Utile.LogWarn(TAG, "startLocationUpdate ,the Last Google location is: latitude = " + lastLocation.getLatitude() + ",longitude = " + lastLocation.getLongitude());


				String pos = lastLocation.getLatitude() + "|" + lastLocation.getLongitude();

				if(LBSManager._bGetLocation == false)
				{
					UnityHelper.SafeUnitySendMessage(UnityGameObjectName, UnityFunctionName, pos);
					LBSManager._bGetLocation = true;
				}

				// A cached fix ends the request: the client disconnects and no updates are
				// registered.
				stopLocation();

				return;
			}
		}

		// Runs when cached fixes are off or none exists.
		requestLocationUpdate();
	}

	private static void requestLocationUpdate()
	{
		if(mGoogleApiClient.isConnected() == false)
			return;

		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
	}

	static public void requestLocation()
	{
		try
		{
			if(mGoogleApiClient == null || mLocationRequest == null || locationListener == null)
				return;

			// Three cases: already connected, so request now; idle, so connect and let onConnected
			// continue; still connecting, so log and do nothing.
			if(mGoogleApiClient.isConnected())
			{
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Google Play Service is connected,request Location updates");

				startLocationUpdate();
			}
			else if(mGoogleApiClient.isConnecting() == false)
			{
				mGoogleApiClient.connect();
			}
			else
			{
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Google Play Service is connecting,please try again later");
			}
		}catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogWarn(TAG , "requestLocation,Exception : " + e);
		}

	}

	static public void stopUpdate()
	{
		if(mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
	}

	static public void stopLocation()
	{
		try
		{
			// Disconnecting also cancels a connection that is still pending.
			if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
				mGoogleApiClient.disconnect();
		}
		catch (Exception e)
		{
			if(Utile.isDebug())
				Utile.LogWarn(TAG , "stopLocation,Exception : " + e);
		}
	}

	private static boolean isConnected()
	{
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
			return true;

		return false;
	}
}
