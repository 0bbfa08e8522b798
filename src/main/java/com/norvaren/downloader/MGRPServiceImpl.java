package com.norvaren.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/** Unity bridge entry point for service initialization. */
public final class MGRPServiceImpl {
    private static final String TAG = "MGRP";

    private MGRPServiceImpl() {}

    /**
     * Loads the native library, wires context, lifecycle and network detection, then hands the
     * init JSON (with the private files path added) to native code. Wiring failures are logged and
     * native init still runs.
     */
    public static void unityInitInstance(Activity activity, String initArgsJson) {
        // Load the native library before any native call below.
        MgrpNative.ensureLoaded();

        // Wire the application context holder, foreground/background detection
        // and network-change detection. With an Application all three are wired;
        // otherwise only the context holder and network detection, from the
        // context already held.
        Context ctx = null;
        try {
            final Application app = resolveApplication(activity);
            if (app != null) {
                ctx = app;
                AppContextHolder.set(app);
                // The second argument records whether the call came with an Activity.
                AppStatusManager.getInstance().init(app, activity != null);
                NetworkUtils.registerNetworkChangeListener(app);
            } else {
                final Context held = AppContextHolder.get();
                if (held != null) {
                    ctx = held;
                    // Re-sets the context already held so the holder and network detection use one
                    // context.
                    AppContextHolder.set(held);
                    NetworkUtils.registerNetworkChangeListener(held);
                }
                Log.w(TAG, "MGRPServiceImpl: no Application for lifecycle init");
            }
        } catch (Throwable t) {
            Log.e(TAG, "MGRPServiceImpl.unityInitInstance lifecycle wiring failed", t);
        }

        // Pass the app's private files directory to the native side.
        nativeInitService(injectPlatformPrivateBase(ctx, initArgsJson));
    }

    private static String injectPlatformPrivateBase(Context ctx, String initArgsJson) {
        // Null or empty arguments, or no context, pass through unchanged.
        if (ctx == null || initArgsJson == null || initArgsJson.isEmpty()) return initArgsJson;
        try {
            final File files = ctx.getFilesDir();
            if (files == null) return initArgsJson;
            final JSONObject root = new JSONObject(initArgsJson);
            // put replaces any mgrpPrivateBasePath already in the JSON.
            root.put("mgrpPrivateBasePath", files.getAbsolutePath());
            return root.toString();
        } catch (Throwable t) {
            Log.e(TAG, "MGRPServiceImpl: private-path injection failed", t);
            // On a parse or put failure the original string is sent unchanged.
            return initArgsJson;
        }
    }

    private static Application resolveApplication(Activity activity) {
        // With an Activity, its Application is used without falling back to the held context.
        if (activity != null) return activity.getApplication();
        final Context c = AppContextHolder.get();
        return c instanceof Application ? (Application) c : null;
    }

    private static native void nativeInitService(String initArgsJson);
}
