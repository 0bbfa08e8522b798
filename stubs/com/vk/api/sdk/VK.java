/*
 * Stand-in for the VK SDK (com.vk.api.sdk.VK): VK can't be had here and nothing goes to a network.
 * A login opens VK's screen (VKWebViewAuthActivity) for a result; an accepted result gives a token
 * for the local test account, a cancelled one a cancelled login. Commands run on the main thread
 * through the local VKApiManager.
 */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;
import com.vk.api.sdk.ui.VKWebViewAuthActivity;
import com.vk.dto.common.id.UserId;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VK {
    public static final int AUTH_REQUEST_CODE = 282;
    private static final long TEST_USER_ID = 100000001L;
    private static final List<VKTokenExpiredHandler> sTokenExpiredHandlers = new CopyOnWriteArrayList<>();
    private static final VKApiManager sApiManager = new VKApiManager();
    private static Integer sAppId;
    static VKAccessToken sToken;

    private VK() {
    }

    /** Reads the app id from the integer resource com_vk_sdk_AppId, as VK does. */
    public static void initialize(Context context) {
        int id = context.getResources().getIdentifier("com_vk_sdk_AppId", "integer", context.getPackageName());
        if (id == 0)
            throw new RuntimeException("<integer name=\"com_vk_sdk_AppId\">your_app_id</integer> is not provided in your resources");
        sAppId = context.getResources().getInteger(id);
    }

    /**
     * The handlers are only stored and nothing here calls them, whereas VK calls them when a
     * request fails because the token has expired.
     */
    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        sTokenExpiredHandlers.add(handler);
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        if (sAppId == null)
            throw new IllegalStateException("VK is not initialized");
        activity.startActivityForResult(new Intent(activity, VKWebViewAuthActivity.class), AUTH_REQUEST_CODE);
    }

    /** Takes the result of VK's screen: true when it was one. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE)
            return false;
        if (resultCode == Activity.RESULT_OK) {
            sToken = new VKAccessToken(new UserId(TEST_USER_ID), UUID.randomUUID().toString());
            callback.onLogin(sToken);
        } else {
            callback.onLoginFailed(new VKAuthException(null));
        }
        return true;
    }

    public static void logout() {
        sToken = null;
    }

    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<T> callback) {
        // VK runs the command on a background thread and hands the result to the main thread, but
        // here the command itself runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = command.execute(sApiManager);
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.success(result);
            }
        });
    }
}
