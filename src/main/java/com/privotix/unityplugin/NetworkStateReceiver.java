/*
 * Recomputes three static connectivity flags, for Wi-Fi, mobile and VPN, each time a broadcast
 * arrives. It does this by scanning every network the ConnectivityManager reports, then notifies
 * registered listeners. The static getters return the result of the latest scan and read false
 * until the first broadcast has been handled. Listeners are held in a static list filled through
 * AddListener and RemoveListener.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";
    private static boolean mIsWIFIConnected;
    private static boolean mIsMobileConnected;
    private static boolean mIsVPNConnected;
    /**
     * Shared by every receiver instance; callbacks stay registered until removed.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new ArrayList<>();

    public static boolean isWIFIConnected(){ return mIsWIFIConnected; }
    public static boolean isMobileConnected(){ return mIsMobileConnected; }
    public static boolean isVPNConnected(){ return mIsVPNConnected; }

    public static void AddListener(IStateChangedCallback callback){
        // Null and already registered callbacks (compared with equals) are ignored, so each
        // listener is notified at most once per broadcast.
        if(callback != null && !mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.add(callback);
        }
    }
    public static void RemoveListener(IStateChangedCallback callback){
        if(callback != null && mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first so a network that has since dropped is no longer reported. If anything
        // below throws, listeners are not notified and the flags keep whatever was set so far.
        mIsWIFIConnected = false;
        mIsMobileConnected = false;
        mIsVPNConnected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connManager.getAllNetworks();
            // Several networks can be up at once, so Wi-Fi plus a VPN sets both flags. Connected
            // networks of any other type set none.
            for (Network network : networks) {
                NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    int networkType = networkInfo.getType();
                    String networkInfoStr = networkInfo.toString();
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        mIsWIFIConnected = true;
                        if(Utile.isDebug()){ Utile.LogWarn(TAG, "onReceive, WIFI: " + networkInfoStr + " is connected"); }
                    }
                    else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                        mIsMobileConnected = true;
                        if(Utile.isDebug()){ Utile.LogWarn(TAG, "onReceive, Mobile: " + networkInfoStr + " is connected"); }
                    }
                    else if (networkType == ConnectivityManager.TYPE_VPN) {
                        mIsVPNConnected = true;
                        if(Utile.isDebug()){ Utile.LogWarn(TAG, "onReceive, VPN: " + networkInfoStr + " is connected"); }
                    }
                }
            }
            // Called after the whole scan so listeners see all three flags updated together.
            OnStateChanged();
        }
        catch (Throwable e) {}
    }

    private void OnStateChanged(){
        for (int i = 0; i < mNetWorkStateChangedCallbackList.size(); i++) {
            IStateChangedCallback callback = mNetWorkStateChangedCallbackList.get(i);
            if (callback != null) {
                callback.OnNotify();
            }
        }
    }

    public interface IStateChangedCallback{
        void OnNotify();
    }
}
