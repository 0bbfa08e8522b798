/*
 * Signs a user in with a Google ID token. It tries Credential Manager first and falls back to a
 * One Tap sign-in, whose result comes back through onActivityResult because the constructor
 * registers this object for activity results. Both paths take the user id from the token payload's
 * "sub" claim, cache email, id and token, set the signed-in flag and notify the SignInListener.
 * Failure reports come only from the One Tap path. Separately, queryAgeSignals asks Play for
 * age-signal access, reads the signals only when access is shared, and hands the outcome to the
 * AgeSignalsListener as a JSON string with a fixed set of keys. The context given to the
 * constructor must be an Activity.
 */
package com.weltara.sdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;

import java.util.Base64;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialGooglePlayRealHelper implements IOnActivityResult {

	/**
	 * Set by casting the constructor's context, so a non-Activity context throws
	 * ClassCastException at construction.
	 */
	private Activity mActivity = null;
	private String mClientId = "";
	private SignInListener mSignInListener = null;
	private AgeSignalsListener mAgeSignalsListener = null;
	/**
	 * Set to true by both successful sign-in paths. While it is true, signIn replays the cached
	 * values instead of making a new request.
	 */
	private boolean mIsSignedIn = false;
	private GoogleSignInClient mGoogleSignInClient = null;
	private String mEmail = "";
	private String mId = "";
	private String mIdToken = "";

	private static final String TAG = "SocialGooglePlayRealHelper";
	/**
	 * Passed to startIntentSenderForResult and matched in onActivityResult to pick out the One Tap
	 * result.
	 */
	private static final int RC_SIGN_IN = 9005;

	public interface SignInListener {
		void onSignInSucceeded(String userName, String userId, String userToken);

		void onSignInFailed(String error);
	}

	public interface AgeSignalsListener {
		void onAgeSignalsSucceeded(String ageSignalsJson);

		void onAgeSignalsFailed(String errorJson);
	}

	public SocialGooglePlayRealHelper(Context context, String clientId) {
		mActivity = (Activity) context;
		mClientId = clientId;
		// Without this registration the One Tap result would never reach onActivityResult.
		ActivityEventListener.RegisterOnActivityResult(this);
	}

	public void setSignInListener(SignInListener listener) {
		mSignInListener = listener;
	}

	public void setAgeSignalsListener(AgeSignalsListener listener) {
		mAgeSignalsListener = listener;
	}

	/**
	 * When already signed in, replays the cached email, id and token to the listener without any
	 * new request.
	 */
	public void signIn() {
		if (isSignedIn()) {
			onSignInSucceeded();
			return;
		}

		mIsSignedIn = false;
		credentialSignIn();
	}

	/**
	 * Every failure on this path falls back to One Tap: an exception while building the request,
	 * onError, an empty token or an id that cannot be parsed. This path itself never calls
	 * onSignInFailed.
	 */
	public void credentialSignIn() {
		try {
			CredentialManager credentialManager = CredentialManager.create(mActivity);

			// With authorized-account filtering off, any Google account on the device is offered,
			// not only accounts that were approved before.
			GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
					.setServerClientId(mClientId)
					.setFilterByAuthorizedAccounts(false)
					.build();

			GetCredentialRequest request = new GetCredentialRequest.Builder()
					.addCredentialOption(googleIdOption)
					.build();

			// Callbacks run on the main executor, so the listener is called on the UI thread. The
			// CancellationSignal is not kept, so this request cannot be cancelled from here.
			credentialManager.getCredentialAsync(
					mActivity,
					request,
					new CancellationSignal(),
					ContextCompat.getMainExecutor(mActivity),
					new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
						@Override
						public void onResult(GetCredentialResponse result) {
							try {
								GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
								String idToken = googleIdTokenCredential.getIdToken();
								String id = SocialGooglePlayRealHelper.this.getIdByIdToken(idToken);
								String email = googleIdTokenCredential.getId();
								Log.e(TAG, "Id:" + id + ",email:" + email + ",Name:" + googleIdTokenCredential.getGivenName());
								// A token with no usable "sub" id is treated as a failure and
								// retried through One Tap rather than reported as success.
								if (TextUtils.isEmpty(idToken) || TextUtils.isEmpty(id)) {
									showGoogleOneTap();
									return;
								}

								mEmail = email;
								mId = id;
								mIdToken = idToken;
								mIsSignedIn = true;

								if (mSignInListener != null) {
									mSignInListener.onSignInSucceeded(email, id, idToken);
								}
							} catch (Exception e) {
								Log.e(TAG, "Google.getCredentialAsyncFailed:" + e.toString());
								showGoogleOneTap();
							}
						}

						@Override
						public void onError(GetCredentialException e) {
							showGoogleOneTap();
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "credentialSignIn.Failed:"+e.toString());
			showGoogleOneTap();
		}
	}

	/**
	 * Builds the One Tap equivalent of the credential request and launches its intent with
	 * RC_SIGN_IN, so the user's choice arrives in onActivityResult. A launch exception or a
	 * beginSignIn failure goes straight to the listener, prefixed OneTapException or OneTapFailed.
	 */
	private void showGoogleOneTap() {
		SignInClient oneTapClient = Identity.getSignInClient(mActivity);

		BeginSignInRequest request = BeginSignInRequest.builder()
				.setGoogleIdTokenRequestOptions(
						BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
								.setSupported(true)
								.setServerClientId(mClientId)
								.setFilterByAuthorizedAccounts(false)
								.build()
				)
				.build();

		oneTapClient.beginSignIn(request)
				.addOnSuccessListener(result -> {
					try {
						IntentSender intentSender = result.getPendingIntent().getIntentSender();
						mActivity.startIntentSenderForResult(
								intentSender,
								RC_SIGN_IN,
								null,
								0,
								0,
								0
						);
					} catch (Exception e) {
						if (mSignInListener != null) {
							mSignInListener.onSignInFailed("OneTapException:" + e.getMessage());
						}
					}
				})
				.addOnFailureListener(e -> {
					if (mSignInListener != null) {
						mSignInListener.onSignInFailed("OneTapFailed:" + e.getMessage());
					}
				});
	}

	/**
	 * Runs on the UI thread because the access request is tied to the activity. Status 1 (SHARED)
	 * goes on to checkAgeSignals. Any other status, including null, is reported as success with
	 * only the status fields filled.
	 */
	public void queryAgeSignals() {
		mActivity.runOnUiThread(() -> {
			try {
				AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(
						mActivity.getApplicationContext()
				);

				AgeSignalsAccessRequest ageSignalsAccessRequest = AgeSignalsAccessRequest.builder()
						.setActivity(mActivity)
						.build();

				ageSignalsManager.requestAgeSignalsAccess(ageSignalsAccessRequest)
						.addOnSuccessListener(requestResult -> {
							Integer status = requestResult.ageSignalsStatus();
							Log.d(TAG, "requestAgeSignalsAccess:" + getAgeSignalsStatusName(status));
							// status 1 (SHARED): the age signals can be read
							if (status != null && status == 1) {
								checkAgeSignals(ageSignalsManager);
								return;
							}

							handleAgeSignalsSuccess(status, null);
						})
						.addOnFailureListener(this::handleAgeSignalsFailure);
			} catch (Throwable t) {
				handleAgeSignalsFailure(t);
			}
		});
	}

	/**
	 * Reports status 1 with the result because this method is only reached after access came back
	 * as SHARED.
	 */
	private void checkAgeSignals(@NonNull AgeSignalsManager ageSignalsManager) {
		try {
			AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();
			ageSignalsManager.checkAgeSignals(ageSignalsRequest)
					.addOnSuccessListener(result -> handleAgeSignalsSuccess(1, result))
					.addOnFailureListener(this::handleAgeSignalsFailure);
		} catch (Throwable t) {
			handleAgeSignalsFailure(t);
		}
	}

	/**
	 * Always writes the same keys and stores absent values as JSON null. For example, status 2
	 * with no result gives source "googleplay", ageSignalsStatus 2, ageSignalsStatusName
	 * "NOT_SHARED" and null for every other key. Nothing is sent when no listener is set, and a
	 * JSON error is rerouted to the failure path.
	 */
	private void handleAgeSignalsSuccess(@Nullable Integer status, @Nullable AgeSignalsResult result) {
		Log.d(TAG, "handleAgeSignalsSuccess");
		if (mAgeSignalsListener != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("source", "googleplay");
				putIntegerOrNull(json, "ageSignalsStatus", status);
				json.put("ageSignalsStatusName", getAgeSignalsStatusName(status));
				putIntegerOrNull(json, "ageRangeSource", result != null ? result.ageRangeSource() : null);
				putIntegerOrNull(json, "ageLower", result != null ? result.ageLower() : null);
				putIntegerOrNull(json, "ageUpper", result != null ? result.ageUpper() : null);
				putStringOrNull(json, "installId", result != null ? result.installId() : null);
				putIntegerOrNull(json, "significantChangeStatus", result != null ? result.significantChangeStatus() : null);
				putDateOrNull(json, "significantChangeApprovalDate", result != null ? result.significantChangeApprovalDate() : null);
				Log.d(TAG, "handleAgeSignalsSuccess:" + json);
				mAgeSignalsListener.onAgeSignalsSucceeded(json.toString());
			} catch (JSONException e) {
				handleAgeSignalsFailure(e);
			}
		}
	}

	/**
	 * errorCode is filled only for AgeSignalsException and is JSON null otherwise. A null message
	 * becomes the string "null" through String.valueOf. If building the JSON fails, a fixed
	 * fallback string is sent instead.
	 */
	private void handleAgeSignalsFailure(Throwable throwable) {
		if (mAgeSignalsListener != null) {
			try {
				Log.d(TAG, "handleAgeSignalsFailure:" + throwable.toString());
				JSONObject json = new JSONObject();
				if (throwable instanceof AgeSignalsException) {
					AgeSignalsException exception = (AgeSignalsException) throwable;
					json.put("errorCode", exception.getErrorCode());
				} else {
					json.put("errorCode", JSONObject.NULL);
				}
				json.put("errorMsg", throwable != null ? String.valueOf(throwable.getMessage()) : "");
				json.put("exception", throwable != null ? throwable.getClass().getSimpleName() : "");
				mAgeSignalsListener.onAgeSignalsFailed(json.toString());
			} catch (JSONException e) {
				mAgeSignalsListener.onAgeSignalsFailed("{\"errorCode\":null,\"errorMsg\":\"json_error\"}");
			}
		}
	}

	private void putIntegerOrNull(JSONObject json, String key, @Nullable Integer value) throws JSONException {
		if (value != null) {
			json.put(key, value);
		} else {
			json.put(key, JSONObject.NULL);
		}
	}

	/**
	 * An empty string is also stored as JSON null, not as "".
	 */
	private void putStringOrNull(JSONObject json, String key, @Nullable String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			json.put(key, value);
		} else {
			json.put(key, JSONObject.NULL);
		}
	}

	/**
	 * Stores epoch milliseconds as a decimal string, not a number, so a Date at 1000 ms becomes
	 * "1000".
	 */
	private void putDateOrNull(JSONObject json, String key, @Nullable Date value) throws JSONException {
		if (value != null) {
			json.put(key, Long.toString(value.getTime()));
		} else {
			json.put(key, JSONObject.NULL);
		}
	}

	/**
	 * A null status maps to "", and any code other than 1, 2 or 3 maps to UNKNOWN_STATUS.
	 */
	private String getAgeSignalsStatusName(@Nullable Integer status) {
		if (status == null) {
			return "";
		}

		if (status == 1) {
			return "SHARED";
		}

		if (status == 2) {
			return "NOT_SHARED";
		}

		if (status == 3) {
			return "VERIFICATION_REQUIRED";
		}

		return "UNKNOWN_STATUS";
	}

	/**
	 * Expects three dot-separated segments, base64url-decodes the middle one as a JSON payload and
	 * returns its "sub" claim. A different segment count, a decode or parse error, or a missing
	 * "sub" returns null.
	 */
	private String getIdByIdToken(String idToken) {
		if (idToken == null)
		{
			return null;
		}

		String[] parts = idToken.split("\\.");
		if (parts.length == 3) {
			try {
				String body = new String(Base64.getUrlDecoder().decode(parts[1]));
				JSONObject json = new JSONObject(body);
				String userID = json.getString("sub");
				Log.d(TAG, "UserID: " + userID);
				return userID;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Clears only the flag and leaves the cached email, id and token in place. signIn does not
	 * replay them afterwards, because it checks the flag first.
	 */
	public void signOut() {
		if (!isSignedIn()) {
			if (Utile.isDebug())
				Utile.LogDebug(TAG, "signOut, isSignedIn: false");
			return;
		}

		if (mGoogleSignInClient != null) {
			try {
				mGoogleSignInClient.signOut();
				mIsSignedIn = false;
			} catch (Throwable throwable) {
				if (Utile.isDebug())
					Utile.LogError(TAG, "signOut, Throwable: " + throwable.toString());
				mIsSignedIn = false;
				if (Utile.isDebug())
					Utile.LogDebug(TAG, "signOut, completed");
			}
		} else {
			mIsSignedIn = false;
			if (Utile.isDebug())
				Utile.LogDebug(TAG, "signOut, completed");
		}
	}

	/**
	 * Answers from the flag that the sign-in paths set.
	 */
	public boolean isSignedIn() {
		if (mIsSignedIn == false) {
			return false;
		}

		return true;
	}

	/**
	 * Only RC_SIGN_IN is handled, and any non-OK result is reported as user_cancel. Here only a
	 * null token fails; an id that cannot be parsed is passed on to the listener as null.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", responseCode: " + responseCode + ", data: " + data);
		}

		if (requestCode == RC_SIGN_IN) {
			if (responseCode != Activity.RESULT_OK) {
				if (mSignInListener != null) {
					mSignInListener.onSignInFailed("user_cancel");
				}
				return;
			}

			try {
				SignInCredential credential = Identity.getSignInClient(mActivity).getSignInCredentialFromIntent(data);
				String idToken = credential.getGoogleIdToken();

				if (idToken != null) {
					String id = SocialGooglePlayRealHelper.this.getIdByIdToken(idToken);
					String email = credential.getId();
					Log.e(TAG, "Id:" + id + ",email:" + email + ",Name:" + credential.getDisplayName());

					mEmail = email;
					mId = id;
					mIdToken = idToken;
					mIsSignedIn = true;

					if (mSignInListener != null) {
						mSignInListener.onSignInSucceeded(email, id, idToken);
					}
				} else {
					if (mSignInListener != null) {
						mSignInListener.onSignInFailed("id_token_null");
					}
				}
			} catch (Exception e) {
				if (mSignInListener != null) {
					mSignInListener.onSignInFailed("ActivityCallbackError:" + e);
				}
			}
		}
	}

	/**
	 * Marks the user as signed in and hands the listener the cached values from the last
	 * successful sign-in.
	 */
	private void onSignInSucceeded() {
		mIsSignedIn = true;
		if (mSignInListener != null) {
			mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
		}
	}

	private void onSignInFailed(String error) {
		if (error == null) {
			error = "Unkhown Error";
		}

		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + error);
		}

		mIsSignedIn = false;
		if (mSignInListener != null) {
			mSignInListener.onSignInFailed(error);
		}
	}
}
