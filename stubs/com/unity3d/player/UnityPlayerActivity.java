/*
 * Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity): a plain
 * Activity that creates the player view, shows it and asks the subclass for the engine's command
 * line, as the engine does at start.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's activity passes lifecycle and input events on to the player, but this stub passes none.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        String commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        System.out.println("Unity command line: " + commandLine);
    }
}
