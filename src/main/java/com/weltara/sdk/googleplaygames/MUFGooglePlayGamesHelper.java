/*
 * Signs a user in with a Google ID token and reports the outcome to one SignInListener. Unless
 * cached credentials are reused, signIn and signInSilently both start a Credential Manager
 * request. If that request fails, throws, or yields no token or no subject, the code falls back to
 * the One Tap flow, whose result must be delivered back through onActivityResult with the matching
 * request code. Both paths end in handleSignIn, which caches the email, subject ID and token, and
 * isSignedIn is derived from the cached ID and token. The activity is captured from UnityPlayer at
 * construction, and Credential Manager callbacks run on its main thread.
 */
package com.weltara.sdk.googleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.unity3d.player.UnityPlayer;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class MUFGooglePlayGamesHelper implements IOnActivityResult {
    private static final String TAG = "MUFGooglePlayGamesHelper";
    /**
     * Request code passed to startIntentSenderForResult for One Tap; onActivityResult handles only
     * results that carry this value.
     */
    private static final int RC_SIGN_IN = 9006;

    private String mClientId = "";

    private SignInListener mSignInListener = null;
    /**
     * Set by the latest entry point: true after signInSilently and false after signIn. signIn
     * reuses cached credentials only while it is false.
     */
    private boolean mIsSignInSilently = false;
    /**
     * Set by onSignInSucceeded and cleared on failure or when a new attempt starts; isSignedIn
     * does not read it.
     */
    private boolean mIsSignedIn = false;
    private String mEmail = "";
    private String mId = "";
    private String mIdToken = "";
    /**
     * Captured once in the constructor and used by every sign-in flow.
     */
    private Activity mActivity = null;

    public interface SignInListener {
        void onSignInSucceeded(String email, String id, String idToken);
        void onSignInFailed(String failedType);
    }
    public MUFGooglePlayGamesHelper(String clientId) {
        mActivity = UnityPlayer.currentActivity;
        mClientId = clientId;
    }

    public void setSignInListener(SignInListener signInListener) {
        mSignInListener = signInListener;
    }

    public void signInSilently() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "signInSilently");
        }

        // When already signed in, the cached values are reported directly without a new request,
        // however they were obtained.
        if (isSignedIn()) {
            if (mSignInListener != null) {
                mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
            }
        } else {
            // Marks the attempt as silent and clears the signed-in flag before the shared
            // credential flow starts.
            mIsSignInSilently = true;
            mIsSignedIn = false;
            signInSilentlyCredential();
        }
    }

    private void signInSilentlyCredential(){
        try {

            CredentialManager credentialManager = CredentialManager.create(mActivity);
            // Passing false to setFilterByAuthorizedAccounts lets any Google account on the device
            // be offered, not only accounts that have already authorized this app.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setServerClientId(mClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();
            CancellationSignal cancellationSignal = new CancellationSignal();
            // Asynchronous: this method returns at once, and the callback below runs on the main
            // executor.
            credentialManager.getCredentialAsync(
                    mActivity,
                    request,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(mActivity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            try {
                                // Any exception in this block, including a payload decoding error
                                // thrown by getIdByIdToken, is caught below and leads to One Tap.
                                GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
                                String idToken = credential.getIdToken();
                                String openId = getIdByIdToken(idToken);
                                String email = credential.getId();
                                Log.e(TAG, "Id:" +openId +",email:"+ email+",Name:"+credential.getGivenName());
                                // A credential without a token or a subject claim is not treated
                                // as a sign-in; the One Tap flow is tried instead.
                                if(TextUtils.isEmpty(idToken) || TextUtils.isEmpty(openId)) {
                                    showGoogleOneTap();
                                    return;
                                }
                                handleSignIn(true,"", email, openId, idToken);
                            }catch (Exception e){
                                Log.e(TAG, "Google.getCredentialAsyncException:"+e.toString());
                                showGoogleOneTap();
                            }
                        }

                        @Override
                        public void onError(@NonNull GetCredentialException e) {
                            Log.e(TAG,"Google.getCredentialAsyncFailed.onError:"+e.toString());
                            // Any Credential Manager error, including the user dismissing the
                            // prompt, falls back to One Tap rather than being reported as a
                            // failure.
                            showGoogleOneTap();
                        }
                    }
            );
        }catch (Exception e){
            Log.e(TAG,"signInSilentlyCredential.Failed:"+e.toString());
            showGoogleOneTap();
        }
    }

    private void showGoogleOneTap() {
        // On success, the pending intent is launched from the captured activity, and the outcome
        // comes back through onActivityResult with RC_SIGN_IN. Errors here go straight to the
        // listener with a prefixed message.
        Identity.getSignInClient(mActivity)
            .beginSignIn(
                BeginSignInRequest
                    .builder()
                    .setGoogleIdTokenRequestOptions(
                        BeginSignInRequest
                            .GoogleIdTokenRequestOptions
                            .builder()
                            .setSupported(true)
                            .setServerClientId(mClientId)
                            .setFilterByAuthorizedAccounts(false) // true =仅授权的帐号
                            .build()
                    )
                    .build()
            )
            .addOnSuccessListener(result -> {
                try {
                    mActivity.startIntentSenderForResult(
                        result.getPendingIntent().getIntentSender(),
                            RC_SIGN_IN, null, 0, 0, 0
                    );
                } catch (Exception e) {
                    mSignInListener.onSignInFailed("OneTapException:"+e.getMessage());
                }
            })
            .addOnFailureListener(e -> mSignInListener.onSignInFailed("OneTapFailed:"+e.getMessage()));
    }

    /**
     * Returns the sub claim of a JWT, or null when the token does not split into exactly three
     * dot-separated parts or the payload JSON has no sub. Example: for header.payload.signature,
     * only the middle part is Base64url-decoded and parsed. A decoding error propagates to the
     * caller.
     */
    private String getIdByIdToken(String idToken) {
        // 解析 id_token 的有效载荷
        // 分割JWT为三部分
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            // 解码有效载荷部
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]));

            // 使用JSONObject解析有效载荷
            try {
                JSONObject jsonObject = new JSONObject(payload);
                String userId = jsonObject.getString("sub"); // 获取用户ID

                Log.d(TAG, "UserID: " + userId);
                return userId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void signIn() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "signIn");
        }

        // Cached credentials are reused only if the last attempt was not silent; after
        // signInSilently, signIn always runs the flow again.
        if (isSignedIn() && !mIsSignInSilently) {
            // Unlike the shortcut in signInSilently, this goes through onSignInSucceeded, which
            // also sets mIsSignedIn.
            onSignInSucceeded();
        } else {
            mIsSignInSilently = false;
            mIsSignedIn = false;
            signInSilentlyCredential();
        }
    }

    public void signOut() {
        if (!isSignedIn()) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "signOut, isSignedIn: false");
            }
            return;
        }

    }

    public boolean isSignedIn() {
        // True only when both a non-empty subject ID and a non-empty token are cached.
        // handleSignIn stores empty strings for nulls, so a success without a subject leaves this
        // false and the next request runs the flow again.
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mIdToken);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", responseCode: " + responseCode + ", data: " + data);
        }
        // Results with other request codes are ignored, so one host can forward results meant for
        // other components.
        if (requestCode == RC_SIGN_IN){
            // Any code other than RESULT_OK is reported as user_cancel.
            if (responseCode != Activity.RESULT_OK) {
                mSignInListener.onSignInFailed("user_cancel");
                return;
            }
            try {
                SignInCredential credential = Identity.getSignInClient(mActivity).getSignInCredentialFromIntent(data);
                String idToken = credential.getGoogleIdToken();
                // A null token is reported as a failure. A token whose subject cannot be read
                // still counts as a success, with an empty ID.
                if (idToken != null) {
                    String openId = getIdByIdToken(idToken);
                    String email = credential.getId();
                    Log.e(TAG, "Id:" +openId +",email:"+ email+",Name:"+ credential.getDisplayName());
                    handleSignIn(true,"", email, openId, idToken);
                } else {
                    handleSignIn(false, "id_token_null", null, null, null);
                }
            }catch (Exception e){
                // Exceptions from reading the credential or decoding the token become failures,
                // with the exception text appended.
                handleSignIn(false,"ActivityCallbackError:"+e, null, null, null);
            }
        }
    }

    /**
     * On success, nulls become empty strings before caching, so the listener never receives null.
     * On failure, the cached values are left as they were.
     */
    private void handleSignIn(boolean success, String errorMsg, String email, String id, String idToken) {
        if (success) {
            if (email == null) {
                email = "";
            }
            if (id == null) {
                id = "";
            }

            if (idToken == null) {
                idToken = "";
            }
            mEmail = email;
            mId = id;
            mIdToken = idToken;

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "handleSignIn, email: " + email + ", id: " + id);
            }
            onSignInSucceeded();
        }
        else {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "handleSignIn, Throwable: ");
            }
            onSignInFailed(errorMsg);
        }
    }

    private void onSignInSucceeded() {
        mIsSignedIn = true;
        if (mSignInListener != null) {
            mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
        }
    }

    /**
     * A null message becomes a fixed fallback text before it is logged and passed on.
     */
    private void onSignInFailed(String errorMsg) {
        if (errorMsg == null) {
            errorMsg = "Unkhown Error";
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + errorMsg);
        }

        mIsSignedIn = false;
        if (mSignInListener != null) {
            mSignInListener.onSignInFailed(errorMsg);
        }
    }
}
