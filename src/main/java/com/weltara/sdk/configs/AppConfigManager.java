/*
 * Reads one top-level value from the bundled app_config.json, opened through the current
 * activity's assets. Any failure ends in an empty string, so callers can't tell a missing key from
 * a missing file.
 */
package com.weltara.sdk.configs;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the app's config asset app_config.json through the current activity (set by
 * MufSDKManager.initApp).
 */
public class AppConfigManager {
    private static final String TAG = "AppConfigManager";

    /**
     * Returns the top-level value under key as text (an object as its JSON), or "" when the key,
     * the file or the activity is missing.
     */
    public static String getRemoteConfig(String key) {
        Activity activity = ActivityUtil.getInstance().getCurrentActivity();
        if (activity == null || key == null) {
            return "";
        }

        // The asset is read and parsed again on every call; no parsed copy is kept.
        try (InputStream input = activity.getAssets().open("app_config.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            // Only the top level is searched: a key such as "a.b" is looked up literally, not as a
            // path.
            return new JSONObject(output.toString("UTF-8")).optString(key, "");
        } catch (Throwable e) {
            Log.e(TAG, "getRemoteConfig, Throwable: " + e.toString());
            return "";
        }
    }
}
