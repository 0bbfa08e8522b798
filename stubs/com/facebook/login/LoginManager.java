/*
 * Stand-in for Facebook login (com.facebook.login.LoginManager): a login opens Facebook's screen
 * (FacebookActivity) for a result; when that result reaches the registered CallbackManager, an
 * accepted login makes a token for the local test account the current one, and a cancelled one
 * is reported as cancelled. Nothing goes to a network.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String TEST_USER_ID = "100000000000001";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance;

    private Collection<String> mPermissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (sInstance == null)
            sInstance = new LoginManager();
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return true;
                }
                // Every requested permission is granted here; on Facebook the user may decline
                // some.
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), TEST_USER_ID, mPermissions,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                return true;
            }
        });
    }

    /**
     * The behaviour is ignored here; the Facebook SDK keeps it for later logins.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    /**
     * The audience is ignored here; the Facebook SDK keeps it for later publish logins.
     */
    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mPermissions = permissions;
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
