/*
 * Tracks the current Wi-Fi and cellular networks through ConnectivityManager callbacks and reports
 * their handles to native code. init requests a cellular network with internet capability and
 * registers listeners for cellular and Wi-Fi. Each availability or loss event updates a static
 * field and calls updateMultinetorkState. That method sends both handles, with 0 for an absent
 * network, to the native function pointer set by setUpdateMultinetorkStateFunctionPointer. Nothing
 * is sent while that pointer is 0.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.lang.reflect.Method;

public class MultiNetworkUtility
{
    public static final String TAG = "MultiNetworkUtility";

    /**
     * Null while no network of that transport is available; read by updateMultinetorkState.
     */
    private static Network wifiNetwork;
    private static Network cellularNetwork;

    // native function pointer invoked when the network state changes
    private static long stateUpdateCallback;

    static {
        // A load failure is only logged, so the class itself still loads and the Java-side
        // tracking can run.
        try {
            System.loadLibrary("multinetwork");
        } catch (Throwable e) {
            Log.e(TAG, "static, loadLibrary, Throwable: " + e.toString());
        }
    }

    public static int getSdkVersionSupportMultiNetwork() {
        return 1;
    }

    public static void init(Activity activity)
    {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder cellularRequestBuilder = new NetworkRequest.Builder();
            cellularRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // Unlike registerNetworkCallback, requestNetwork asks the system to bring up a
            // cellular network even when Wi-Fi is the default, so a cellular handle can exist
            // alongside the Wi-Fi one.
            connectivityManager.requestNetwork(cellularRequestBuilder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    cellularNetwork = network;
                    updateMultinetorkState();
                }
            });

            NetworkRequest.Builder defaultRequestBuilder = new NetworkRequest.Builder();
            defaultRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // This listener also clears cellularNetwork on loss, which the request callback above
            // does not handle.
            connectivityManager.registerNetworkCallback(defaultRequestBuilder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    cellularNetwork = network;
                    updateMultinetorkState();
                }

                @Override
                public void onLost(Network network) {
                    cellularNetwork = null;
                    updateMultinetorkState();
                }
            });

            NetworkRequest.Builder wifiRequestBuilder = new NetworkRequest.Builder();
            wifiRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The Wi-Fi listener sets and clears wifiNetwork in the same way.
            connectivityManager.registerNetworkCallback(wifiRequestBuilder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    wifiNetwork = network;
                    updateMultinetorkState();
                }

                @Override
                public void onLost(Network network) {
                    wifiNetwork = null;
                    updateMultinetorkState();
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "init, Throwable: " + e.toString());
        }
    }


    /**
     * 获取数据网络使能状态，便于判断是否打开了蜂窝流量
     *
     * @param activity
     * @return 数据网络是否打开了蜂窝流量
     */
    public static boolean isMobileDataEnabled(Activity activity)
    {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getMobileDataEnabled is called by reflection. Any failure, such as the method being
            // absent or inaccessible, is logged and reported as true, so callers assume data is on
            // when it cannot be read.
            Class cmClass = Class.forName("android.net.ConnectivityManager");
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return Boolean.parseBoolean(method.invoke(connectivityManager).toString());
        } catch (Throwable e) {
            Log.e(TAG, "isMobileDataEnabled, Throwable: " + e.toString());
            return true;
        }
    }

    /**
     * Stores the native callback address; while it is 0, updateMultinetorkState reports nothing.
     */
    public static void setUpdateMultinetorkStateFunctionPointer(long callback) {
        stateUpdateCallback = callback;
        Log.d(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: " + stateUpdateCallback);
    }

    public static void updateMultinetorkState() {
        try {
            // A missing network is sent as handle 0; for example, with Wi-Fi only, the call
            // receives (wifiHandle, 0).
            long wifiHandle = wifiNetwork == null ? 0 : wifiNetwork.getNetworkHandle();
            long cellularHandle = cellularNetwork == null ? 0 : cellularNetwork.getNetworkHandle();
            if (stateUpdateCallback != 0) {
                NativeUtility.invokeFunctionPointerLongLong(stateUpdateCallback, wifiHandle, cellularHandle);
            }
        } catch (Throwable e) {
            Log.e(TAG, "updateMultinetorkState, Throwable: " + e.toString());
        }
    }
}
