/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer). The engine itself is not
 * rebuilt here: this view only keeps the activity the plug-in runs in and prints every message the
 * plug-in sends to the game's scripts, one line each, so that what the game receives can be seen.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity runs the named method on the named GameObject's scripts, but here nothing reaches
        // a script.
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
