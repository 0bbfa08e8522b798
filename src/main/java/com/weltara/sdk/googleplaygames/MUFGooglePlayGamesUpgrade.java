/*
 * Runs a staged Google sign-in for the Unity activity and wraps Play Games achievements, events
 * and game-stats calls. Each sign-in call opens a numbered attempt. Stage one picks an account
 * through Credential Manager, falling back to One Tap. Stage two asks the Identity authorization
 * client for scoped access and a server auth code. Stage three stores the identity and notifies
 * the SignInListener. Every asynchronous callback carries its attempt number and is dropped unless
 * that number is still the active one, so signOut or a newer attempt retires older callbacks. The
 * host must forward activity results to onActivityResult, which routes them by the request codes
 * this class hands out.
 */
package com.weltara.sdk.googleplaygames;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

public class MUFGooglePlayGamesUpgrade implements IOnActivityResult {
    private static final String TAG = "MUFGooglePlayGamesUpgrade";
    /**
     * This scope is requested in stage two and must also appear among the granted scopes before
     * sign-in completes.
     */
    private static final String GAMES_LITE_SCOPE = "https://www.googleapis.com/auth/games_lite";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Lies below the external request-code range, so onActivityResult never mistakes the
     * achievements screen's result for a sign-in result.
     */
    private static final int RC_ACHIEVEMENT_UI = 9007;
    /**
     * Covers the One Tap begin step and the authorization request. It is cancelled before any
     * system UI is launched, so time the user spends in a picker or consent screen is not counted.
     */
    private static final long OPEN_ID_STAGE_TIMEOUT_MS = 15_000L;
    /**
     * Codes for launched sign-in intents come from this inclusive range, which leaves 53,001
     * usable values.
     */
    private static final int EXTERNAL_REQUEST_CODE_MIN = 12_000;
    private static final int EXTERNAL_REQUEST_CODE_MAX = 65_000;
    /**
     * Static, so every instance shares it. It only grows and is never reset, so after 65000 has
     * been handed out nextExternalRequestCode returns 0 for the rest of the process.
     */
    private static int sNextExternalRequestCode = EXTERNAL_REQUEST_CODE_MIN;

    /**
     * Passed as the server client id to Credential Manager, One Tap, the offline-access
     * authorization request and requestServerSideAccess.
     */
    private String mClientId = "";

    /**
     * Captured once in the constructor and used for every client, intent launch and executor
     * lookup.
     */
    private Activity mActivity;

    /**
     * Stays null until a successful sign-in creates it; every achievement method checks it and
     * returns early while it is null.
     */
    private AchievementsClient mAchievementsClient;

    private SignInListener mSignInListener = null;
    private boolean mIsSignInSilently = false;
    private boolean mIsSignedIn = false;
    private String mEmail = "", mId = "", mIdToken = "", mOpenId = "";
    /**
     * Set when stage one starts and cleared by handleSignIn, stage-three completion,
     * beginNewSignInAttempt and signOut; One Tap results arriving while it is false are dropped.
     */
    private volatile boolean mIsFetchingGoogleId = false; // 是否正在获取 Google ID
    /**
     * Counts attempts and skips 0, because 0 is reserved to mean no attempt.
     */
    private int mSignInAttemptGeneration = 0;
    /**
     * Number of the attempt that is allowed to act, or 0 for none; isCurrentAttempt compares every
     * callback's number against it.
     */
    private volatile int mActiveSignInAttemptId = 0;
    /**
     * The attempt and request code behind a launched One Tap intent, or behind the consent intent
     * below. A nonzero attempt here counts as a sign-in in progress even after the active attempt
     * ends.
     */
    private volatile int mGoogleSignInIntentAttemptId = 0;
    private volatile int mAuthorizationIntentAttemptId = 0;
    private volatile int mGoogleSignInIntentRequestCode = 0;
    private volatile int mAuthorizationIntentRequestCode = 0;
    /**
     * Account chosen in stage one, held until stage three checks that both are still non-empty.
     */
    private volatile String mPendingGoogleEmail = "";
    private volatile String mPendingGoogleOpenId = "";
    /**
     * Kept so that a new attempt or signOut can cancel a Credential Manager request that is still
     * open.
     */
    private volatile CancellationSignal mCredentialCancellationSignal;
    /**
     * Bound to the main looper, so timeout runnables run on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Runnable mOpenIdStageTimeoutRunnable;

    /**
     * elapsedRealtime of the last upload request; 0 means no upload has been requested yet.
     */
    private long mLastGameStatsUploadTime = 0L;

    private static final long GAME_STATS_UPLOAD_INTERVAL_MS = 60_000L;

    /**
     * @param clientId web 授權 id
     */
    public MUFGooglePlayGamesUpgrade(String clientId) {
        // The current Unity activity is read here once, so later activity changes are not picked
        // up.
        mActivity = UnityPlayer.currentActivity;
        mClientId = clientId;
    }

    public void setSignInListener(SignInListener listener) {
        mSignInListener = listener;
    }
    public String getOpenId() {
        return mOpenId;
    }

    /**
     * Only codes handed out by nextExternalRequestCode can match, and 0 is excluded because both
     * stored codes are 0 when no intent is pending.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        Log.d(TAG, "onActivityResult:"+requestCode+","+responseCode);
        if (requestCode != 0 && requestCode == mGoogleSignInIntentRequestCode) {
            handleGoogleSignInResult(requestCode, responseCode, data);
        } else if (requestCode != 0 && requestCode == mAuthorizationIntentRequestCode) {
            handleGoogleAuthorizationResult(requestCode, responseCode, data);
        }
    }

    /**
     * Does not restore a session from storage. If the in-memory identity is complete it reports
     * success with an empty token argument. Otherwise it opens a fresh attempt and immediately
     * fails it with SilentSignInUnavailable, which also clears any partial identity.
     */
    public synchronized void signInSilently() {
        Log.d(TAG, "signInSilently");
        if (Utile.isDebug()) Utile.LogDebug(TAG, "signInSilently");

        // Check if Google ID is already available
        if (isSignedIn()) {
            if (null != mSignInListener) {
                mSignInListener.onSignInSucceeded(mEmail, mId, "", mOpenId);
            }
            return;
        }
        // A silent call during an interactive sign-in is answered with a failure and leaves the
        // running attempt untouched.
        if (hasSignInInProgress()) {
            Log.w(TAG, "signInSilently ignored because a sign-in is already in progress");
            onSignInFailed("LoginInProgress");
            return;
        }

        Log.d(TAG, "signInSilently unavailable without a cached credential");
        handleSignIn(beginNewSignInAttempt(), false, "SilentSignInUnavailable", null, null, null, null);
    }



    /**
     * Gets a server-side authorization code for the current Games Sign-In user.
     */
    public interface AuthCodeListener {
        /**
         * Receives the server auth code, or an empty string when it could not be obtained.
         */
        void onComplete(String authCode);
    }
    /**
     * Independent of the attempt machinery. It uses the Play Games sign-in client, requests server
     * access directly when already authenticated, and otherwise tries a Play Games sign-in first.
     * Each failure branch passes an empty string to the listener.
     */
    public void requestGameStatsAuthCode(AuthCodeListener authCodeListener) {
        if (authCodeListener == null) return;
        try {
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

            gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().isAuthenticated()) {
                    // Already signed in, request server access
                    requestGameStatsServerSideAccess(gamesSignInClient, authCodeListener);
                } else {
                    // Try to sign in
                    try {
                        gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                            if (signInTask.isSuccessful() && signInTask.getResult() != null && signInTask.getResult().isAuthenticated()) {
                                requestGameStatsServerSideAccess(gamesSignInClient, authCodeListener);
                            } else {
                                authCodeListener.onComplete("");
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "requestGameStatsAuthCode.Failed:" + e);
                        authCodeListener.onComplete("");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "requestGameStatsAuthCode.Failed:" + e);
            authCodeListener.onComplete("");
        }
    }

    /**
     * forceRefreshToken is true and the extra-scope list is empty, so the code grants only the
     * default Play Games access. A successful task with an empty code still yields "".
     */
    private void requestGameStatsServerSideAccess(GamesSignInClient gamesSignInClient, AuthCodeListener authCodeListener) {
        try {
            // Request a server-side auth code without extra scopes.
            gamesSignInClient.requestServerSideAccess(mClientId, true /* forceRefreshToken */, new ArrayList<>()).addOnCompleteListener(task -> {
                String authCode = "";
                if (task.isSuccessful() && task.getResult() != null) {
                    if (!TextUtils.isEmpty(task.getResult().getAuthCode())) {
                        authCode = task.getResult().getAuthCode();
                    }
                }
                authCodeListener.onComplete(authCode);
            });
        } catch (Exception e) {
            Log.e(TAG, "requestGameStatsAuthCode.Failed:" + e);
            authCodeListener.onComplete("");
        }
    }

    /**
     * Stage one. setFilterByAuthorizedAccounts(false) offers every Google account on the device,
     * not only ones that authorized this app before. The callbacks run on the main executor and
     * check the attempt number first, so results from a cancelled or superseded request do
     * nothing.
     */
    private void fetchGoogleCredential(int attemptId) {
        Log.d(TAG, "fetchGoogleCredential");
        if (!isCurrentAttempt(attemptId)) return;
        mIsFetchingGoogleId = true;
        try {
            CredentialManager credentialManager = CredentialManager.create(mActivity);

            // 配置 Google ID Token 请求
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setServerClientId(mClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build();

            GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();
            // The signal is stored before the request starts so that beginNewSignInAttempt or
            // signOut can cancel it. The cancelled request then reports an error that the
            // stale-attempt check ignores.
            CancellationSignal cancellationSignal = new CancellationSignal();
            mCredentialCancellationSignal = cancellationSignal;

            // 启动异步请求
            credentialManager.getCredentialAsync(
                    mActivity,
                    credentialRequest,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(mActivity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // Clears the field only if it still holds this request's signal, so a
                            // newer request's signal is never dropped.
                            clearCredentialCancellationSignal(cancellationSignal);
                            if (!isCurrentAttempt(attemptId)) return;
                            // 处理成功获取的凭证
                            try {
                                // The token's sub claim becomes the id, and the credential's id
                                // string is used as the email.
                                GoogleIdTokenCredential googleIdCredential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
                                String idToken = googleIdCredential.getIdToken();
                                String gId = getIdByIdToken(idToken);
                                String email = googleIdCredential.getId();

                                Log.d(TAG, "fetchGoogleCredential succeeded");

                                // A credential missing either value falls through to One Tap
                                // instead of failing the attempt.
                                if (!TextUtils.isEmpty(gId) && !TextUtils.isEmpty(email)) {
                                    // Stage 1 is only account selection. Formal login
                                    // still requires stage 2 below to obtain serverAuthCode.
                                    authorizeSelectedGoogleAccount(attemptId, email, gId);
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "fetchGoogleId.Failed:" + e.toString());
                                showGoogleOneTap(attemptId); // 显示 One Tap UI
                                return;
                            }

                            // 如果失败，尝试使用 One Tap UI
                            showGoogleOneTap(attemptId); // 显示 One Tap UI
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            clearCredentialCancellationSignal(cancellationSignal);
                            if (!isCurrentAttempt(attemptId)) return;
                            Log.e(TAG, "fetchGoogleId.Error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                            // Cancellation ends the attempt at once. NoCredentialException moves
                            // on to One Tap, and any other provider error fails with
                            // EnvironmentError.
                            if (e instanceof GetCredentialCancellationException){
                                Log.w(TAG, "fetchGoogleId.UserCancelled");
                                handleSignIn(attemptId, false, "UserCancelled", null, null, null, null);
                                // User intentionally cancelled, should not show UI.
                                return;
                            }
                            // Use the OneTap fallback only when Credential Manager cannot
                            // provide any credential. All other provider errors fail.
                            if (e instanceof NoCredentialException)
                            {
                                Log.w(TAG, "fetchGoogleId.NoCredential, trying OneTap");
                                showGoogleOneTap(attemptId); // 显示 One Tap UI
                            }else{
                                Log.e(TAG, "fetchGoogleCredential.EnvironmentError");
                                handleSignIn(attemptId, false, "EnvironmentError", null, null, null, null);
                            }

                        }
                    }
            );
        } catch (Exception e) {
            // Setup itself threw, so no callback will clear the signal; it is dropped here before
            // falling back.
            mCredentialCancellationSignal = null;
            Log.e(TAG, "fetchGoogleId.Exception:" + e.toString());
            showGoogleOneTap(attemptId);
        }
    }


    /**
     * Fallback account picker, reached only from fetchGoogleCredential, so mIsFetchingGoogleId is
     * already true when its result arrives in handleGoogleSignInResult. The stage timeout runs
     * from here until the picker intent is about to launch.
     */
    private void showGoogleOneTap(int attemptId) {
        Log.d(TAG, "showGoogleOneTap");
        if (!isCurrentAttempt(attemptId)) return;
        try {
            SignInClient oneTapClient = Identity.getSignInClient(mActivity);

            // 构建 One Tap 请求
            BeginSignInRequest beginSignInRequest = BeginSignInRequest.builder()
                    .setGoogleIdTokenRequestOptions(
                            BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                    .setSupported(true)
                                    .setServerClientId(mClientId)
                                    .setFilterByAuthorizedAccounts(false)
                                    .build()
                    )
                    .build();

            startOpenIdStageTimeout(attemptId);

            oneTapClient.beginSignIn(beginSignInRequest)
                    .addOnSuccessListener(result -> {
                        if (!isCurrentAttempt(attemptId)) return;

                        Log.d(TAG, "showGoogleOneTap.beginSignIn success, launching intent");
                        try {
                            // Cancelled before launching the picker so a slow user is not failed
                            // with OpenIdTimeout.
                            cancelOpenIdStageTimeout();

                            int requestCode = nextExternalRequestCode();
                            // 0 means the request-code range is used up; launching with it would
                            // make the result unroutable, so the attempt fails instead.
                            if (requestCode == 0) {
                                handleSignIn(attemptId, false, "ExternalRequestCodeExhausted", null, null, null, null);
                                return;
                            }
                            // Recorded before the launch so onActivityResult can route the result
                            // and hasSignInInProgress treats the open picker as busy.
                            mGoogleSignInIntentAttemptId = attemptId;
                            mGoogleSignInIntentRequestCode = requestCode;

                            mActivity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(),
                                    requestCode,
                                    null,
                                    0,
                                    0,
                                    0
                            );
                        } catch (Exception e) {
                            // Cleared only when the ids still belong to this attempt, so state
                            // already taken over by another attempt is left alone.
                            if (mGoogleSignInIntentAttemptId == attemptId) {
                                mGoogleSignInIntentAttemptId = 0;
                                mGoogleSignInIntentRequestCode = 0;
                            }
                            Log.e(TAG, "showGoogleOneTap.startIntent.Exception:" + e.getMessage());
                            handleSignIn(attemptId, false, "OneTapStartIntentFailed", null, null, null, null);
                        }
                    })
                    .addOnFailureListener(e -> {
                        if (!isCurrentAttempt(attemptId)) return;
                        Log.e(TAG, "showGoogleOneTap.beginSignIn.Failed:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                        handleSignIn(attemptId, false, "OneTapBeginSignInFailed", null, null, null, null);
                    });
        } catch (Exception e) {
            Log.e(TAG, "showGoogleOneTap.Setup.Exception:" + e);
            if (isCurrentAttempt(attemptId)) {
                handleSignIn(attemptId, false, "OneTapSetupFailed", null, null, null, null);
            }
        }
    }



    /**
     * The stored attempt and code are taken and zeroed before the staleness check, so even an
     * ignored result releases the in-progress state. Any non-OK response counts as UserCancelled,
     * and a missing token or id ends in OpenIdInvalid.
     */
    private void handleGoogleSignInResult(int requestCode, int responseCode, Intent data) {
        Log.d(TAG, "handleGoogleSignInResult responseCode:" + responseCode + ", isFetching:" + mIsFetchingGoogleId);
        if (requestCode != mGoogleSignInIntentRequestCode) {
            return;
        }
        int attemptId = mGoogleSignInIntentAttemptId;
        mGoogleSignInIntentAttemptId = 0;
        mGoogleSignInIntentRequestCode = 0;
        if (!mIsFetchingGoogleId || !isCurrentAttempt(attemptId)) return;

        if (responseCode != Activity.RESULT_OK) {
            Log.w(TAG, "handleGoogleSignInResult.NotOK, code:" + responseCode);
            handleSignIn(attemptId, false, "UserCancelled", null, null, null, null);
            return;
        }

        try {
            SignInCredential credential = Identity.getSignInClient(mActivity).getSignInCredentialFromIntent(data);
            String idToken = credential.getGoogleIdToken();

            if (idToken != null) {
                String gId = getIdByIdToken(idToken);
                String email = credential.getId();

                Log.d(TAG, "handleGoogleSignInResult succeeded");

                if (!TextUtils.isEmpty(gId) && !TextUtils.isEmpty(email)) {
                    authorizeSelectedGoogleAccount(attemptId, email, gId);
                    return;
                }
            } else {
                Log.e(TAG, "handleGoogleSignInResult.IdTokenNull");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleGoogleSignInResult.Error:" + e);
        }
        handleSignIn(attemptId, false, "OpenIdInvalid", null, null, null, null);
    }

    /**
     * Stage two. The chosen account is parked in the pending fields, a fresh stage timeout starts,
     * and authorization is requested for games_lite, openid, email and profile with offline access
     * for mClientId, which is what yields a server auth code.
     */
    private void authorizeSelectedGoogleAccount(int attemptId, String email, String gOpenId) {
        if (!isCurrentAttempt(attemptId)) return;
        mPendingGoogleEmail = email;
        mPendingGoogleOpenId = gOpenId;
        startOpenIdStageTimeout(attemptId);

        try {
            Account account = new Account(email, GOOGLE_ACCOUNT_TYPE);
            List<Scope> scopes = new ArrayList<>();
            scopes.add(new Scope(GAMES_LITE_SCOPE));
            scopes.add(new Scope("openid"));
            scopes.add(new Scope("email"));
            scopes.add(new Scope("profile"));

            // Stage 2: authorize the selected account and request a serverAuthCode.
            AuthorizationRequest authorizationRequest = new AuthorizationRequest.Builder()
                    .setRequestedScopes(scopes)
                    .setAccount(account)
                    .requestOfflineAccess(mClientId)
                    .build();

            Identity.getAuthorizationClient(mActivity)
                    .authorize(authorizationRequest)
                    .addOnSuccessListener(result -> handleSelectedAccountAuthorizationResult(attemptId, result))
                    .addOnFailureListener(e -> {
                        if (!isCurrentAttempt(attemptId)) return;
                        Log.e(TAG, "authorizeSelectedGoogleAccount.Failed:" + e);
                        handleSignIn(attemptId, false, "SelectedAccountAuthorizationFailed", null, null, null, null);
                    });
        } catch (Exception e) {
            Log.e(TAG, "authorizeSelectedGoogleAccount.Exception:" + e);
            handleSignIn(attemptId, false, "SelectedAccountAuthorizationException", null, null, null, null);
        }
    }

    /**
     * When consent is still needed, the result carries a pending intent, which is launched with a
     * new request code and finished later in handleGoogleAuthorizationResult. Without one, the
     * result already holds the grant and goes straight to stage three.
     */
    private void handleSelectedAccountAuthorizationResult(int attemptId, AuthorizationResult authorizationResult) {
        if (!isCurrentAttempt(attemptId)) return;
        if (authorizationResult == null) {
            handleSignIn(attemptId, false, "SelectedAccountAuthorizationEmpty", null, null, null, null);
            return;
        }

        if (authorizationResult.hasResolution() && authorizationResult.getPendingIntent() != null) {
            try {
                // The consent screen is user-paced, so the stage timeout is stopped before it
                // opens.
                cancelOpenIdStageTimeout();
                int requestCode = nextExternalRequestCode();
                if (requestCode == 0) {
                    handleSignIn(attemptId, false, "ExternalRequestCodeExhausted", null, null, null, null);
                    return;
                }
                mAuthorizationIntentAttemptId = attemptId;
                mAuthorizationIntentRequestCode = requestCode;
                mActivity.startIntentSenderForResult(
                        authorizationResult.getPendingIntent().getIntentSender(),
                        requestCode,
                        null,
                        0,
                        0,
                        0
                );
            } catch (Exception e) {
                if (mAuthorizationIntentAttemptId == attemptId) {
                    mAuthorizationIntentAttemptId = 0;
                    mAuthorizationIntentRequestCode = 0;
                }
                Log.e(TAG, "authorizeSelectedGoogleAccount.startIntent.Exception:" + e);
                handleSignIn(attemptId, false, "SelectedAccountAuthorizationStartFailed", null, null, null, null);
            }
            return;
        }

        completeSelectedAccountSignIn(attemptId, authorizationResult);
    }

    /**
     * Mirrors handleGoogleSignInResult for the consent screen: the tracking ids are cleared first,
     * then a non-OK response or missing data fails with SelectedAccountAuthorizationCancelled.
     */
    private void handleGoogleAuthorizationResult(int requestCode, int responseCode, Intent data) {
        if (requestCode != mAuthorizationIntentRequestCode) {
            return;
        }
        int attemptId = mAuthorizationIntentAttemptId;
        mAuthorizationIntentAttemptId = 0;
        mAuthorizationIntentRequestCode = 0;
        if (!isCurrentAttempt(attemptId)) return;

        if (responseCode != Activity.RESULT_OK || data == null) {
            handleSignIn(attemptId, false, "SelectedAccountAuthorizationCancelled", null, null, null, null);
            return;
        }

        try {
            AuthorizationResult authorizationResult =
                    Identity.getAuthorizationClient(mActivity).getAuthorizationResultFromIntent(data);
            completeSelectedAccountSignIn(attemptId, authorizationResult);
        } catch (Exception e) {
            Log.e(TAG, "handleGoogleAuthorizationResult.Failed:" + e);
            handleSignIn(attemptId, false, "SelectedAccountAuthorizationResultFailed", null, null, null, null);
        }
    }

    /**
     * Succeeds only when there is a non-empty auth code, the required scopes were granted, and
     * both pending values survive. Any gap fails with the same SelectedAccountAuthCodeEmpty
     * message.
     */
    private void completeSelectedAccountSignIn(int attemptId, AuthorizationResult authorizationResult) {
        if (!isCurrentAttempt(attemptId)) return;
        String authCode = authorizationResult == null ? null : authorizationResult.getServerAuthCode();
        if (TextUtils.isEmpty(authCode)
                || !hasRequiredAuthorizationScopes(authorizationResult)
                || TextUtils.isEmpty(mPendingGoogleEmail)
                || TextUtils.isEmpty(mPendingGoogleOpenId)) {
            handleSignIn(attemptId, false, "SelectedAccountAuthCodeEmpty", null, null, null, null);
            return;
        }

        // Stage 3 completes the formal sign-in. mOpenId is set equal to mId.
        String email = mPendingGoogleEmail;
        // The same sub value is passed as both id and openId, and the server auth code travels in
        // the idToken slot, so mIdToken ends up holding that code.
        String openId = mPendingGoogleOpenId;
        mIsFetchingGoogleId = false;
        cancelOpenIdStageTimeout();

        Log.d(TAG, "completeSelectedAccountSignIn succeeded");
        handleSignIn(
                attemptId,
                true,
                "",
                email,
                openId,
                authCode,
                openId
        );
    }

    /**
     * Checks games_lite, openid and email only; profile is requested but not required. A null
     * result or null scope list counts as not granted.
     */
    private boolean hasRequiredAuthorizationScopes(AuthorizationResult authorizationResult) {
        if (authorizationResult == null || authorizationResult.getGrantedScopes() == null) {
            return false;
        }
        List<String> grantedScopes = authorizationResult.getGrantedScopes();
        return grantedScopes.contains(GAMES_LITE_SCOPE)
                && grantedScopes.contains("openid")
                && grantedScopes.contains("email");
    }

    /**
     * Reads the sub claim from the middle, base64url-encoded segment of a three-part JWT. Returns
     * null for a null token, a wrong segment count, or any decode or JSON error.
     */
    private String getIdByIdToken(String idToken) {
        if (idToken == null) return null;

        // 分割 JWT 的三个部分
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) return null;

        try {
            // 解码 payload（第二部分）
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]));

            // 解析 JSON payload
            JSONObject jsonPayload = new JSONObject(payload);

            // 提取 sub（subject）
            return jsonPayload.getString("sub");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /********************************
     * Game services
     ********************************/

    public synchronized void signIn() {
        // Any attempt or launched intent still open blocks a new one with LoginInProgress, even
        // one whose launched UI is still showing.
        if(Utile.isDebug()) Utile.LogDebug(TAG, "signIn");
        if (hasSignInInProgress()) {
            Log.w(TAG, "signIn ignored because a sign-in is already in progress");
            onSignInFailed("LoginInProgress");
            return;
        }
        // Start the Credential Manager flow
        mIsSignInSilently = false; // Mark as user initiated
        mIsSignedIn = false; // Reset status
        fetchGoogleCredential(beginNewSignInAttempt());
    }

    /**
     * Cancels the timeout and any open credential request, then zeroes every attempt id and
     * request code. Callbacks still in flight fail isCurrentAttempt and do nothing. No listener is
     * notified.
     */
    public synchronized void signOut() {
        cancelOpenIdStageTimeout();
        cancelPendingCredentialRequest();
        mActiveSignInAttemptId = 0;
        mGoogleSignInIntentAttemptId = 0;
        mAuthorizationIntentAttemptId = 0;
        mGoogleSignInIntentRequestCode = 0;
        mAuthorizationIntentRequestCode = 0;
        mIsFetchingGoogleId = false;
        mIsSignedIn = false;
        mEmail = "";
        mId = "";
        mIdToken = "";
        mOpenId = "";
        resetPendingSignInState();
    }

    /**
     * All four fields must be non-empty. handleSignIn turns nulls into "", so a success with any
     * missing value still reads as signed out.
     */
    public synchronized boolean isSignedIn() {
        return !TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mIdToken) && !TextUtils.isEmpty(mOpenId);
    }

    /**
     * The single place an attempt ends. A stale attempt number returns at once, so only the first
     * caller among timeout, failure and success callbacks takes effect. Afterwards the active id
     * is 0, so later callbacks for the same attempt are ignored.
     */
    private synchronized void handleSignIn(
            int attemptId,
            boolean succeeded,
            String errorMsg,
            String email,
            String id,
            String idToken,
            String openId
    ) {
        if (!isCurrentAttempt(attemptId)) {
            return;
        }
        cancelOpenIdStageTimeout();
        mIsFetchingGoogleId = false;
        mActiveSignInAttemptId = 0;
        if (succeeded) {
            if(null == email) email="";
            if(null == id) id="";
            if(null == idToken) idToken="";
            if(null == openId) openId="";
            mEmail = email;
            mId = id;
            mIdToken = idToken;
            mOpenId = openId;
            Log.d(TAG, "handleSignIn succeeded");

            onSignInSucceeded();
        } else {
            // A failed attempt wipes any identity from an earlier success, so isSignedIn is false
            // after every failure.
            mEmail = "";
            mId = "";
            mIdToken = "";
            mOpenId = "";
            if(Utile.isDebug()) Utile.LogError(TAG, "handleSignIn, Throwable: ");
            onSignInFailed(errorMsg);
        }
        resetPendingSignInState();
    }

    /**
     * An error while creating the achievements client is logged and leaves it null; the listener
     * is still told of the success.
     */
    private void onSignInSucceeded() {
        mIsSignedIn = true;
        try {
            initAchievements();
        } catch (Exception e) {
            mAchievementsClient = null;
            Log.e(TAG, "initAchievements.Exception:" + e);
        }

        if (null != mSignInListener) {
            mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken, mOpenId);
        }
    }

    private void onSignInFailed(String errorMsg) {
        // A null message is replaced by the fixed default so the listener always receives a
        // string.
        if (null == errorMsg) errorMsg = "Unkhown Error";
        if(Utile.isDebug()) Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + errorMsg);

        mIsSignedIn = false;
        if (null != mSignInListener) {
            mSignInListener.onSignInFailed(errorMsg);
        }
    }

    /**
     * Cancels the previous attempt's timeout and credential request, clears identity and pending
     * fields, and bumps the generation. For example, going from 3 to 4 means any callback still
     * holding 3 is ignored.
     */
    private int beginNewSignInAttempt() {
        cancelOpenIdStageTimeout();
        cancelPendingCredentialRequest();
        mSignInAttemptGeneration++;
        // After int overflow the counter can reach 0, which would make isCurrentAttempt reject the
        // attempt's own callbacks, so it is stepped once more.
        if (mSignInAttemptGeneration == 0) {
            mSignInAttemptGeneration++;
        }
        mActiveSignInAttemptId = mSignInAttemptGeneration;
        mIsFetchingGoogleId = false;
        mEmail = "";
        mId = "";
        mIdToken = "";
        mOpenId = "";
        resetPendingSignInState();
        return mActiveSignInAttemptId;
    }

    private boolean hasSignInInProgress() {
        return mActiveSignInAttemptId != 0 ||
                mGoogleSignInIntentAttemptId != 0 ||
                mAuthorizationIntentAttemptId != 0;
    }

    /**
     * 0 is never current, so callbacks are inert after handleSignIn or signOut sets the active id
     * to 0.
     */
    private boolean isCurrentAttempt(int attemptId) {
        return attemptId != 0 && attemptId == mActiveSignInAttemptId;
    }

    /**
     * Locks on the class because the counter is static. The first call returns 12000 and each
     * later call returns one more. After 65000 every call logs and returns 0, which callers treat
     * as a failed attempt.
     */
    private static int nextExternalRequestCode() {
        synchronized (MUFGooglePlayGamesUpgrade.class) {
            if (sNextExternalRequestCode > EXTERNAL_REQUEST_CODE_MAX) {
                Log.e(TAG, "External Google activity request codes exhausted");
                return 0;
            }
            return sNextExternalRequestCode++;
        }
    }

    private void resetPendingSignInState() {
        mPendingGoogleEmail = "";
        mPendingGoogleOpenId = "";
    }

    /**
     * The identity check stops a finished old request from clearing the signal of a newer request.
     */
    private void clearCredentialCancellationSignal(CancellationSignal signal) {
        if (mCredentialCancellationSignal == signal) {
            mCredentialCancellationSignal = null;
        }
    }

    private void cancelPendingCredentialRequest() {
        if (mCredentialCancellationSignal != null) {
            mCredentialCancellationSignal.cancel();
            mCredentialCancellationSignal = null;
        }
    }

    /**
     * Replaces any pending timeout, so only one is ever scheduled. When it fires, it fails the
     * attempt with OpenIdTimeout only if that attempt is still the active one.
     */
    private void startOpenIdStageTimeout(int attemptId) {
        cancelOpenIdStageTimeout();
        // Fail the attempt if this OpenId stage does not finish in time.
        mOpenIdStageTimeoutRunnable = () -> {
            if (isCurrentAttempt(attemptId)) {
                Log.e(TAG, "OpenId stage timeout");
                handleSignIn(attemptId, false, "OpenIdTimeout", null, null, null, null);
            }
        };
        mMainHandler.postDelayed(mOpenIdStageTimeoutRunnable, OPEN_ID_STAGE_TIMEOUT_MS);
    }

    /**
     * Safe to call when nothing is scheduled; it also drops the reference so a later start does
     * not remove a stale runnable.
     */
    private void cancelOpenIdStageTimeout() {
        if (mOpenIdStageTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(mOpenIdStageTimeoutRunnable);
            mOpenIdStageTimeoutRunnable = null;
        }
    }

    // Called from OnSignInSucceeded()
    public void initAchievements() {
        // Called from onSignInSucceeded; it can also be called directly to create the client
        // without a sign-in.
        mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
        Log.d(TAG, "initAchievements");
    }

    /**
     * Unlock, increment and setSteps are fire-and-forget; their results are not observed.
     */
    public void unlockAchievement(String achievementId) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }
        Log.d(TAG, "unlockAchievement:" + achievementId);
        mAchievementsClient.unlock(achievementId);
    }

    public void incrementAchievement(String achievementId, int value) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }
        Log.d(TAG, "incrementAchievement.Immediate:" + achievementId + "," + value);
        mAchievementsClient.increment(achievementId, value);
    }

    /**
     * Unlike incrementAchievement, this waits on the returned task and logs its outcome; the
     * result is logged on success.
     */
    public void incrementAchievementImmediate(String achievementId, int value) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }
        Log.d(TAG, "incrementAchievementImmediate:" + achievementId + "," + value);
        mAchievementsClient.incrementImmediate(achievementId, value)
                .addOnSuccessListener(result -> Log.d(TAG, "incrementAchievementImmediate.Success:" + result))
                .addOnFailureListener(e -> Log.e(TAG, "incrementAchievementImmediate.Fail:" + e));
    }

    public void setAchievementSteps(String achievementId, int steps) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }
        Log.d(TAG, "setAchievementSteps:" + achievementId + "," + steps);
        mAchievementsClient.setSteps(achievementId, steps);
    }

    /**
     * The achievements screen's result returns to onActivityResult under 9007 and matches no
     * stored code, so it is ignored there.
     */
    public void showAchievements() {

        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener((intent) ->
                        mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI)
                )
                .addOnFailureListener((e) ->
                        Log.e(TAG, "showAchievements failed: " + e)
                );
    }

    /**
     * Each call fetches a client, records the value under the amount property, then asks for an
     * upload subject to the throttle.
     */
    public void recordGameStatsEvent(String eventName, long value) {
        GameStatsClient client = PlayGames.getGameStatsClient(mActivity);

        PlayerGameEvent event =
                new PlayerGameEvent.Builder(eventName)
                        .addProperty("amount", value)
                        .build();

        client.recordEvent(event);
        requestGameStatsUpload(client);
    }

    /**
     * Records the value under currentProgress on a fixed progressUpdate event.
     */
    public void recordGameStatsProgress(long value) {
        GameStatsClient client = PlayGames.getGameStatsClient(mActivity);

        PlayerGameEvent event =
                new PlayerGameEvent.Builder("progressUpdate")
                        .addProperty("currentProgress",value)
                        .build();

        client.recordEvent(event);
        requestGameStatsUpload(client);
    }

    /**
     * Uses elapsedRealtime, so clock changes do not affect it. For example, an upload at 10,000 ms
     * blocks a call at 50,000 ms (40,000 is under 60,000) but allows one at 71,000 ms. Recorded
     * events are still kept when an upload is skipped.
     */
    private void requestGameStatsUpload(GameStatsClient client) {
        long now = SystemClock.elapsedRealtime();
        // Throttle upload requests to at most one per interval.
        if (mLastGameStatsUploadTime != 0L &&
                now - mLastGameStatsUploadTime < GAME_STATS_UPLOAD_INTERVAL_MS) {
            return;
        }

        client.requestEventsUpload();
        mLastGameStatsUploadTime = now;
    }

    /**
     * Null or empty ids and zero or negative amounts are dropped without a call to the events
     * client.
     */
    public void incrementPlayGamesEvent(String eventId, int value) {
        if (eventId == null || eventId.isEmpty() || value <= 0) return;

        EventsClient eventsClient = PlayGames.getEventsClient(mActivity);
        eventsClient.increment(eventId, value);
    }


    /********************************
     * Listener Classes
     ********************************/

    public interface SignInListener {
        /**
         * Called with the stored email, id, idToken and openId. After a staged sign-in, idToken
         * holds the server auth code and openId equals id; from signInSilently, idToken is empty.
         */
        void onSignInSucceeded(String email, String id, String idToken, String openId);
        /**
         * Also receives LoginInProgress when a call arrives while another sign-in is in progress.
         */
        void onSignInFailed(String errorMsg);
    }
}
