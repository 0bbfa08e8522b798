/*
 * Built with a target game object and method; on each notification it reads the three connection
 * flags from NetworkStateReceiver, encodes them as a JSON object and sends the text through
 * UnityHelper.
 */
package com.privotix.unityplugin;

import org.json.JSONObject;

/** Tells one game object's method the network state each time it changes. */
public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback {
    private final String mGameObjectName;
    private final String mMethodName;

    public NetworkStateChangedCallback(String gameObjectName, String methodName) {
        mGameObjectName = gameObjectName;
        mMethodName = methodName;
    }

    public String GetGameObjectName() {
        return mGameObjectName;
    }

    public String GetMethodName() {
        return mMethodName;
    }

    /** Sends {"wifi":..,"mobile":..,"vpn":..}. */
    @Override
    public void OnNotify() {
        String state;
        try {
            state = new JSONObject()
                    .put("wifi", NetworkStateReceiver.isWIFIConnected())
                    .put("mobile", NetworkStateReceiver.isMobileConnected())
                    .put("vpn", NetworkStateReceiver.isVPNConnected())
                    .toString();
        } catch (Exception e) {
            // If building the JSON fails, the game is still called, with an empty string in place
            // of the JSON text.
            state = "";
        }
        UnityHelper.SafeUnitySendMessage(mGameObjectName, mMethodName, state);
    }
}
