/*
 * Forwards every broadcast it receives, together with its context, to
 * AndroidUtile.OnReceiveBatteryInfo, with no filtering here.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the battery broadcasts that OnRegiesterBatteryInfoReceiver asks for and hands them to the game. */
public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUtile.OnReceiveBatteryInfo(context, intent);
    }
}
