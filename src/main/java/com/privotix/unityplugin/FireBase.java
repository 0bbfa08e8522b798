/*
 * Wraps Firebase Analytics for the Unity side and serves config values from a local map.
 * FireBaseInit must run first, and it only succeeds when Google Play services report success.
 * Until then, the id and event calls log in debug builds and return. The app instance id is
 * fetched asynchronously, cached in a static field and sent to a named Unity object, and a flag
 * stops a second fetch while one is pending. The remote-config getters read only pairs stored
 * through InitDefaultKeyValue, returning them as text, boolean or long.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FireBase{
    final static String TAG = "FireBase";
    /**
     * Every remote-config getter reads only this map, which InitDefaultKeyValue fills.
     */
    private static HashMap<String,String> mInitParameters= new HashMap<String,String>();
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * The flag and the cached id are plain statics shared between callers and the completion
     * callback, with no locking.
     */
    private static boolean  mAppInstanceIdGetting = false;
    private static String   mAppInstanceId = null;

    protected static HashMap<String,Object> mRemoteConfigDefaults = new HashMap<String,Object>();

    public static void FireBaseInit(Context context){
        if( Utile.isDebug() )
            Utile.LogDebug(TAG, "FireBaseInit, context: " + context);

        // Without Play services, init stops here and mFirebaseAnalytics stays null, which turns
        // the later id and event calls into logged returns.
        if ( !checkGooglePlayServicesAvailable( context) ) {
            return;
        }

        FirebaseApp.initializeApp(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
    }

    public static void FireBaseGetAppInstanceId(final String gameObjectName){

        if( mFirebaseAnalytics == null ) {
            if( Utile.isDebug() )
                Utile.LogError( TAG, "FireBaseGetAppInstanceId, FirebaseAnalytics is null" );
            return;
        }

        if( UnityPlayer.currentActivity == null ) {
            if( Utile.isDebug() )
                Utile.LogWarn( TAG, "FireBaseGetAppInstanceId: Unity not ready" );
            return;
        }

        // A cached id is answered at once without calling Firebase again; the send is skipped
        // while the activity is finishing or destroyed.
        if( mAppInstanceId != null) {
            if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed()) {
                UnityPlayer.UnitySendMessage(gameObjectName, "OnFireBaseGetAppInstanceIdSuccess", mAppInstanceId);
            }
            return;
        }

        // Only the first call starts a fetch. Calls made while it is pending are logged and
        // dropped, and the eventual reply goes to the gameObjectName of the call that started it.
        if( mAppInstanceIdGetting == false ) {
            mAppInstanceIdGetting = true;

            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener( new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure the cache stays null and the flag is cleared, so a later call
                    // retries the fetch.
                    mAppInstanceId = task.isSuccessful() ? task.getResult() : null;

                    if( Utile.isDebug() ) {
                        if( mAppInstanceId != null )
                            Utile.LogDebug(TAG, "FireBaseGetAppInstanceId, AppInstanceId is:" + mAppInstanceId);
                        else
                            Utile.LogDebug(TAG, "FireBaseGetAppInstanceId, AppInstanceId is null");
                    }

                    if( mAppInstanceId != null ) {
                        if (UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing() && !UnityPlayer.currentActivity.isDestroyed()) {
                            UnityPlayer.UnitySendMessage(gameObjectName, "OnFireBaseGetAppInstanceIdSuccess", mAppInstanceId);
                        }
                    }

                    mAppInstanceIdGetting = false;
                }
            });
        } else {
            if( Utile.isDebug() )
                Utile.LogWarn( TAG, "FireBaseGetAppInstanceId, AppInstanceId is getting" );
        }
    }

    public static void FirebaseSetlogEvent(HashMap<String,Object> parameters){
        if( mFirebaseAnalytics == null ) {
            if( Utile.isDebug() )
                Utile.LogError( TAG, "FirebaseSetlogEvent, FirebaseAnalytics is null" );
            return;
        }

        // The event name comes from "body", and "type" and "value" become its parameters; missing
        // keys give empty strings. For example, {body:"level_up", type:"hero", value:"3"} logs
        // "level_up" with type "hero" and value "3". A non-String value or a null map throws into
        // the catch, and nothing is logged to Firebase.
        try {
            String keyBody = "body";
            String keyType = "type";
            String keyValue = "value";
            String body = "";
            String type = "";
            String value = "";

            if( parameters.containsKey(keyBody)) {
                body = (String) parameters.get(keyBody);
            }

            if( parameters.containsKey(keyType)) {
                type = (String) parameters.get(keyType);
            }

            if( parameters.containsKey(keyValue)) {
                value = (String) parameters.get(keyValue);
            }

            Bundle bundle = new Bundle();
            bundle.putString(keyType,type);
            bundle.putString(keyValue,value);

            mFirebaseAnalytics.logEvent(body,bundle);

            if( Utile.isDebug() )
                Utile.LogDebug(TAG, "FirebaseSetlogEvent, parameters: " + parameters.toString());
        }
        catch( Throwable t ) {
            if( Utile.isDebug() )
                Utile.LogError(TAG, "FirebaseSetlogEvent, Throwable: " + t.toString());
        }
    }

    public static  void InitDefaultKeyValue(String key, String value) { mInitParameters.put(key, value); }

    public static  void InitRemoteConfig(final Activity activity, final String updateFunction) {}

    public static String GetValue(String key){
        // A null, empty or unknown key returns "" rather than null.
        if (key!=null && !key.isEmpty() &&mInitParameters!=null&&mInitParameters.containsKey(key)) {
            return mInitParameters.get(key);
        }
        return "";
    }

    public static String GetRemoteConfigStringValueByKey(String key) {
        return GetValue(key);
    }

    public static boolean checkGooglePlayServicesAvailable(Context context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean GetRemoteConfigBoolValueByKey(String key) {
        // Only the text "true", in any case, gives true; a missing key or any other text gives
        // false.
        return Boolean.parseBoolean(GetValue(key));
    }

    public static long GetRemoteConfigLongValueByKey(String key) {
        String value = GetValue(key);
        // Only an optional minus sign followed by digits is parsed, so "42" gives 42, "-7" gives
        // -7, and "3.5" or "" gives 0.
        return value.matches("-?\\d+") ? Long.parseLong(value) : 0;
    }
}
