/*
 * Bridges a Unity game to the Facebook Android SDK for login, user profile lookup and sharing.
 * configDeveloperInfo must run once before anything else: it initializes the SDK and creates the
 * CallbackManager that onActivityResult feeds and that the login callback and the share dialog are
 * registered with. A read login ends in a Graph "me" request whose fields fill a string map read
 * through getValue, and then the stored LoginCallback is told once; results that arrive while the
 * game is paused are held until onResume. A share reads a caller-supplied string map, may first
 * run a publish login, then posts through a Graph request, ShareApi or ShareDialog and reports to
 * a named Unity GameObject with UnitySendMessage. mCurrentLoginType, shared by every callback,
 * decides whether a login event belongs to the login flow or to a waiting share.
 */
package com.weltara.sdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareFacebook{
    /** 日志标签 */
    static final String TAG = "ShareFacebook";

    /**
     * Values for mCurrentLoginType; the login callback and the token tracker act only on READ
     * (user info fetch) or on WRITE while a share waits for its login, and ignore any other value.
     */
    static final int LOGIN_TYPE_READ = 1;
    static final int LOGIN_TYPE_WRITE = 2;
    static final int LOGIN_TYPE_LIVE_PUBLISH = 3;

    static final int SHARE_NORMAL_ERROR = 1023;
    static final int SHARE_NO_NATIVE_FACEBOOK = 1024;

    /**
     * Values of the "shareType" share entry: when sharing silently 1 and 2 both post a feed link
     * and 3 shares a decoded local photo; in the dialog 1 shares a link, 2 a local video file and
     * 3 a local photo.
     */
    static final int SHARE_TYPE_ONLINE_IMAGE = 1;
    static final int SHARE_TYPE_VIDEO = 2;
    static final int SHARE_TYPE_LOCAL_IMAGE = 3;

    /**
     * ERROR_CODE_CANCEL goes to Unity as the text "2" when a share or the publish login it started
     * is cancelled.
     */
    static final int ERROR_CODE_UNKOWN_EXCEPTION = 1;
    static final int ERROR_CODE_CANCEL = 2;
    static final int ERROR_CODE_ACCESSTOKEN = 3;

    /** 合作商配置文件的key */
    protected String mAppKey;
    /** 合作商配置文件的secret */
    protected String mAppSecret;
    /** 权限 */
    protected List<String> mPermissions;

    /** 上下文 */
    protected Context mContext = null;
    protected ShareFacebook mAdapter = null;

    // Facebook Stuff
    private AccessTokenTracker mAccessTokenTracker;
    private AppEventsLogger mAppEventsLogger;
    /**
     * Created in configDeveloperInfo and null before it, so onActivityResult and shareWithDialog
     * need configDeveloperInfo to have run first.
     */
    private CallbackManager mCallbackManager;

    // Local Stuff
    private Handler mHandler;

    // 返回参数
    private HashMap<String, String> mDictinaryData = new HashMap<String, String>();
    // 用于分享
    private HashMap<String, String> mShareDictionary = new HashMap<String, String>();
    // Set while a share waits for the publish login it started.
    private boolean mIsShareWaitingLogin = false;

    /**
     * Lets only one "me" Graph request run at a time; cleared when that request completes, when no
     * token is found, and in logout.
     */
    private boolean mIsGettingUserInformation = false;
    /**
     * Set before any setup step, so a second call returns at once even if the first call's SDK
     * initialization failed.
     */
    private boolean mIsInited = false;

    /**
     * Error text of a login failure deferred while paused, replayed by onResume.
     */
    private String mErrorMessage = "";

    private static int PENDING_ACTION_LOGIN_SUCCESS = 1;
    private static int PENDING_ACTION_LOGIN_FAILED = 2;
    // 0:没有任何事件需要等待Resume之后回调。
    // 1:Facebook登陆回调 成功事件需要回调给Unity，等待Resume之后回调。
    // 2:Facebook登录回调 失败事件需要回调给Unity, 等待Resume之后回调。
    private int mPendingAction = 0;

    /**
     * Set by onPause and cleared by onResume; while true, sendLoginSuccess and sendLoginFailed
     * only record mPendingAction instead of calling back, so the callback never runs in the
     * background.
     */
    private boolean mIsGamePaused = false;
    
    /**
     * Set to READ by login, to WRITE by share and to 0 by logout; 0 matches no branch, so login
     * events arriving after logout are dropped.
     */
    private int mCurrentLoginType = LOGIN_TYPE_READ;
    private String mGameObjectName = "";

    /**
     * One-shot: each delivery in sendLoginSuccess or sendLoginFailed clears it, so a later result
     * without a new login() call reports nothing.
     */
    private LoginCallback mLoginCallBack = null;

    private ProfileTracker mProfileTracker = null;

    /**
     * The Context must be an Activity, since login, share and the share dialog cast it to Activity
     * and would throw ClassCastException otherwise.
     */
    public ShareFacebook(Context _context) {
        mContext = _context;
        mAdapter = this;
    }

    // 配置Unity GameObject Name
    public void setGameObjectName(String gameObjectName) {
        // Target of the __FB_ShareSuccess and __FB_ShareFailed messages; while it is empty every
        // share result is dropped silently.
        mGameObjectName = gameObjectName;
    }

    public void configDeveloperInfo(String appID, String permission) {
        if (true == mIsInited) return;

        mIsInited = true;

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "configDeveloperInfo, appID: " + appID + ", permission: " + permission);
        }
        mAppKey = appID;
        // The permission text is split on commas without trimming, so "email, public_profile"
        // yields "email" and " public_profile" with a leading space.
        mPermissions = Arrays.asList(permission.split(","));

        // Facebook初始化函数
        try {
            FacebookSdk.setApplicationId(appID);
            FacebookSdk.sdkInitialize(mContext);
        } catch( Throwable e )  {
            if (Utile.isDebug()) Utile.LogError(TAG, "configDeveloperInfo, error: " + e.toString());
        }

        // Facebook初始化函数
        try {
            if(mAppEventsLogger == null){
                mAppEventsLogger = AppEventsLogger.newLogger(mContext);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "configDeveloperInfo, error: " + e.toString());
        }

        if (mProfileTracker == null) {
            // This tracker only logs profile changes; user data comes from the Graph request, not
            // from Profile.
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    String oldStr = "";
                    if (oldProfile != null) {
                        oldStr = oldProfile.toString();
                    }
                    String currentStr = "";
                    if (currentProfile != null) {
                        currentStr = currentProfile.toString();
                    }
                    if (Utile.isDebug()) Utile.LogError(TAG, "configDeveloperInfo, ProfileTracker, onCurrentProfileChanged, oldProfile: " + oldStr + ", currentProfile: " + currentStr);
                }
            };
        }
        
        // 设置Facebook初始化回调
        mCallbackManager = CallbackManager.Factory.create();

        // Registering on the LoginManager singleton routes the result of every login started by
        // login() or share() to mLoginResultCallback, once onActivityResult passes it through
        // mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager,mLoginResultCallback);
    }

    /**
     * Implemented by the caller of login(); at most one of the two methods runs per stored
     * callback, since the reference is dropped after the first delivery.
     */
    public interface LoginCallback {
        void onLoginSuccess();
        void onLoginFailed(String errorMessage);
    };

    /**
     * Only READ logins report to the LoginCallback. A successful login does not call back
     * directly: the token tracker created in login() starts the user fetch, and sendLoginSuccess
     * follows its completion. The publish login of a waiting share continues or fails that share.
     */
    private FacebookCallback<LoginResult> mLoginResultCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "configDeveloperInfo.FacebookCallback, onSuccess, loginType: " + mCurrentLoginType);
            // The profile refresh here only feeds the ProfileTracker log; the user info request is
            // started by the access token tracker when the new token arrives.
            if (mCurrentLoginType == LOGIN_TYPE_READ) {
                Profile.fetchProfileForCurrentAccessToken();
            } else if (mCurrentLoginType == LOGIN_TYPE_WRITE && mIsShareWaitingLogin) {
                mIsShareWaitingLogin = false;
                shareContent();
            }
        }

        @Override
        public void onCancel() {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "configDeveloperInfo.FacebookCallback, onCancel, loginType: " + mCurrentLoginType);
            // A cancelled read login drops the token and collected data before reporting, so
            // isLoggedIn is false on the next login() call; a cancel in any other state does
            // nothing.
            if (mCurrentLoginType == LOGIN_TYPE_READ) {
                AccessToken.setCurrentAccessToken(null);
                mDictinaryData.clear();
                sendLoginFailed("user canceld");
            } else if (mCurrentLoginType == LOGIN_TYPE_WRITE && mIsShareWaitingLogin) {
                mIsShareWaitingLogin = false;
                FacebookShareFailed(String.valueOf(ERROR_CODE_CANCEL));
            }
        }

        @Override
        public void onError(FacebookException error) {
            // Keeps a readable message even if the exception's toString throws.
            String errorStr = "Unkhown Error";
            try {
                errorStr = error.toString();
            } catch (Throwable t) {
            }
            if (Utile.isDebug())
                Utile.LogError(TAG, "configDeveloperInfo.FacebookCallback, onError, loginType: " + mCurrentLoginType + ", error: " + errorStr);

            // Login onError
            if (mCurrentLoginType == LOGIN_TYPE_READ) {
                AccessToken.setCurrentAccessToken(null);
                mDictinaryData.clear();
                sendLoginFailed("FacebookCallback<LoginResult>, onError, loginType: " + mCurrentLoginType + ", error: " + errorStr);
            } else if (mCurrentLoginType == LOGIN_TYPE_WRITE && mIsShareWaitingLogin) {
                mIsShareWaitingLogin = false;
                FacebookShareFailed("FacebookCallback<LoginResult>, onError, loginType: " + mCurrentLoginType + ", error: " + errorStr);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////
    //                      get user information from facebook
    ///////////////////////////////////////////////////////////////////////////////
    /*
     * GraphRequest
     */
    private GraphRequest mGraphRequestGetUserInformation = null;
    /**
     * Completes the read login: turns the "me" response into mDictinaryData, then reports success,
     * or on any exception reports failure and logs out.
     */
    private GraphRequest.Callback mGraphRequestCallbackGetUserInformation = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            boolean loginSuccess = false;
            // Cleared before parsing, so a throw below still lets a later getUserInformation call
            // start a new request.
            mIsGettingUserInformation = false;
            try {
                if (Utile.isDebug()) Utile.LogDebug(TAG, "getUserInformation, onCompleted, response: " + response.toString());

                // If the response carries no JSON object, the first has() call throws, and the
                // catch below reports the login as failed.
                JSONObject jsonObject = response.getJSONObject();
                // The "email" entry falls back to the name and then the id; for a response of
                // {"id":"42","name":"Ann"} it becomes "Ann" while "id" stays "42".
                String email = "";
                if (jsonObject.has("email")) {
                    email = jsonObject.getString("email");
                } else if (jsonObject.has("name")) {
                    email = jsonObject.getString("name");
                } else if (jsonObject.has(("id"))) {
                    email = jsonObject.getString("id");
                }

                String username = "";
                if (jsonObject.has("name")) {
                    username = jsonObject.getString("name");
                }

                String userID = "";
                if (jsonObject.has("id")) {
                    userID = jsonObject.getString("id");
                }

                String link = "";
                if (jsonObject.has("link")) {
                    link = jsonObject.getString("link");
                }

                String local = "";
                if (jsonObject.has("locale")) {
                    local = jsonObject.getString("locale");
                }

                String token = "";
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    token = accessToken.getToken();
                }

                // These keys are what getValue serves; the locale is stored under "local", and the
                // token is the current access token's text or "" without one.
                mDictinaryData.put("name", username);
                mDictinaryData.put("email", email);
                mDictinaryData.put("id", userID);
                mDictinaryData.put("link", link);
                mDictinaryData.put("local", local);
                mDictinaryData.put("token", token);

                // The avatar URL sits at picture.data.url; if that shape is missing or different
                // only the avatar is skipped and the login still succeeds.
                if (jsonObject.has("picture")) {
                    try {
                        JSONObject jsonAvatar = jsonObject.getJSONObject("picture");
                        jsonAvatar = jsonAvatar.getJSONObject("data");
                        String avatarUrl = jsonAvatar.getString("url");
                        mDictinaryData.put("avatar", avatarUrl);
                    } catch (Throwable error) {
                        if (Utile.isDebug()) Utile.LogError("getUserInformation, onCompleted, picture, error: " + error.toString());
                    }
                }

                if (Utile.isDebug()) {
                    // 日志中不输出token
                    HashMap<String, String> logData = new HashMap<String, String>(mDictinaryData);
                    logData.remove("token");
                    Utile.LogDebug("getUserInformation, onCompleted, data: " + logData.toString());
                }
                sendLoginSuccess();
                loginSuccess = true;
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "getUserInformation, onCompleted, error " + e.toString());
                sendLoginFailed(e.toString());
            }

            // Any parse failure ends the session, so a half-filled map or an unusable token is not
            // left behind.
            if (!loginSuccess) {
                logout();
            }
        }
    };

    /**
     * Appended to the requested field list; setPicture can replace it, for example with
     * "picture.width(50).height(50)".
     */
    private String PictureParams = "picture.width(160).height(160)";

    void getUserInformation() {
        // A second call while a request is running returns without its own result; the running
        // request then reports to whatever LoginCallback is stored when it completes.
        if (mIsGettingUserInformation) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "getUserInformation...");
            }
            return;
        }

        mIsGettingUserInformation = true;
        // Without a token it returns and calls no callback, so a waiting LoginCallback is not told
        // here.
        if (AccessToken.getCurrentAccessToken() == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getUserInformation, error: accesstoken is null");
            }
            mIsGettingUserInformation = false;
            return;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getUserInformation");
        }
        Bundle params = new Bundle();
        // With the default picture text this asks for
        // "id,name,email,link,locale,picture.width(160).height(160)".
        String fields = "id,name,email,link,locale," + PictureParams;
        params.putString("fields", fields);
        mGraphRequestGetUserInformation = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, mGraphRequestCallbackGetUserInformation);
        // Runs asynchronously; the result arrives in mGraphRequestCallbackGetUserInformation.
        mGraphRequestGetUserInformation.executeAsync();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                      Activity life
    ///////////////////////////////////////////////////////////////////////////////
    public void onPause() {
        mIsGamePaused = true;
    }

    /**
     * Replays at most one deferred outcome, the last one recorded, then clears it; exceptions from
     * the callback are swallowed.
     */
    public void onResume() {
        try {
            mIsGamePaused = false;
            if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
                sendLoginSuccess();
            } else if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
                sendLoginFailed(mErrorMessage);
            }
            mPendingAction = 0;
        } catch (Throwable t) {

        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                       Login
    ///////////////////////////////////////////////////////////////////////////////
    public void login(LoginCallback loginCallback) {
        // Stored before anything else, because both the already-logged-in path and the async login
        // path report through it.
        mLoginCallBack = loginCallback;
        // With an unexpired token the login screen is skipped and only the user info is fetched
        // again.
        if (isLoggedIn()) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "login, isLoggedIn...");
            }

            getUserInformation();
            return;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "login");
        }
        // Init Stuff
        if (mAccessTokenTracker == null) {
            mAccessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                           AccessToken currentAccessToken) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "login, onCurrentAccessTokenChanged, loginType: " + mCurrentLoginType);
                    }
                    // A new token either starts the user info fetch (read login) or resumes a
                    // share waiting for its publish login, using the same one-shot flag as the
                    // login callback's onSuccess.
                    if (currentAccessToken != null) {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "login, onCurrentAccessTokenChanged, currentAccessToken: " + currentAccessToken.toString());
                        }
                        AccessToken.setCurrentAccessToken(currentAccessToken);
                        if (mCurrentLoginType == LOGIN_TYPE_READ) {
                            getUserInformation();
                        } else if (mCurrentLoginType == LOGIN_TYPE_WRITE && mIsShareWaitingLogin) {
                            mIsShareWaitingLogin = false;
                            shareContent();
                        }
                    } else {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "login, onCurrentAccessTokenChanged, currentAccessToken is null");
                        }
                        // A cleared token, for example after logOut, also clears the collected
                        // user data.
                        mDictinaryData.clear();
                    }
                }
            };
        }

        // Set before the login starts so the callbacks that follow treat it as a read login rather
        // than a share login.
        mCurrentLoginType = LOGIN_TYPE_READ;
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.logInWithReadPermissions((Activity) mContext, mPermissions);
    }

    /**
     * Exceptions here are only logged, so callers always get past logout; the 0 login type makes
     * later login events do nothing.
     */
    public void logout() {
        try {
            mDictinaryData.clear();
            mShareDictionary.clear();
            mIsGettingUserInformation = false;
            mCurrentLoginType = 0;
            LoginManager.getInstance().logOut();
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "logout, error: " + e.toString());
        }
    }

    /**
     * A null or empty value keeps the current picture field text.
     */
    public void setPicture(String val) {
        if(val == null || val.isEmpty())
            return;
        PictureParams = val;
    }

    /**
     * Success is delivered only when not paused; otherwise it becomes the pending action for
     * onResume.
     */
    void sendLoginSuccess() {
        if (true == mIsGamePaused) {
            mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
            return;
        }
        mPendingAction = 0;
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "sendLoginSuccess");
        }
        if (mLoginCallBack != null) {
            mLoginCallBack.onLoginSuccess();
            mLoginCallBack = null;
        }
    }

    /**
     * While paused the raw error is kept; the replacement of an empty or null message by "Unkhown
     * Error" happens only when it is delivered.
     */
    public void sendLoginFailed(String error) {
        if (true == mIsGamePaused) {
            mPendingAction = PENDING_ACTION_LOGIN_FAILED;
            mErrorMessage = error;
            return;
        }
        mPendingAction = 0;
        if (error == null || error.isEmpty()) {
            error = "Unkhown Error";
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "sendLoginFailed, errorMessage: " + error);
        }
        if (mLoginCallBack != null) {
            mLoginCallBack.onLoginFailed(error);
            mLoginCallBack = null;
        }
    }

    /**
     * All login and share dialog results come back through here, so the host Activity has to
     * forward its onActivityResult to this method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Check if a valid session exist */
    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return false;
        }
        if (accessToken.isExpired()) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" for a null or empty key and for any key not collected, such as "avatar" when the
     * response had no picture.
     */
    public String getValue(String key) {
        if (key == null || key.isEmpty()) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getValue, key is null or empty");
            }
            return "";
        }
        if (mDictinaryData == null || !mDictinaryData.containsKey(key)) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getValue, Don't have key: " + key);
            }
            return "";
        }
        return mDictinaryData.get(key);
    }

    /** Check if a valid session exist */
    private boolean hasToken() {
        if (!isLoggedIn())
            return false;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean expired = accessToken.isExpired();
            if (expired) {
                return false;
            }
        }catch(Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "hasToken, Throwable: " + e.toString());
            }
            return false;
        }
        return true;
    }

    /** Check if the current token has the given permission */
    private boolean hasPermission(String permission) {
        if (!isLoggedIn())
            return false;
        if (permission == null || permission.isEmpty()) {
            return false;
        }
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Set<String> permissions = accessToken.getPermissions();
            if (permissions.contains(permission)) {
                return true;
            }
        }catch(Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "hasPublishPermission, Throwable: " + e.toString());
            }
            return false;
        }
        return false;
    }

    private void FacebookShareSuccess() {
        // No GameObject name means no Unity message at all.
        if (mGameObjectName.isEmpty()) return;

        if (Utile.isDebug()) Utile.LogDebug(TAG, "FacebookShareSuccess");
        UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_ShareSuccess", "");
    }

    private void FacebookShareFailed(String error) {
        if (mGameObjectName.isEmpty()) return;
        if (error == null || error.isEmpty()) {
            error = "Unkhown Error";
        }

        if (Utile.isDebug()) Utile.LogDebug(TAG, "FacebookShareFailed, errorMessage: " + error);
        UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_ShareFailed", error);
    }

    /**
     * Reads the keys title, description, link, url, isForceShowDialog, isSilence and shareType
     * from the share map; missing text keys become "".
     */
    private void shareContent() {
        if (mShareDictionary == null) {
            if (Utile.isDebug()) Utile.LogError(TAG, "shareContent, error: ShareDictionary is empty");
            FacebookShareFailed("Nothing to share");
            return;
        }

        try {
            String title = "";
            if (mShareDictionary.containsKey("title")) {
                title = mShareDictionary.get("title");
            }

            String description = "";
            if (mShareDictionary.containsKey("description")) {
                description = mShareDictionary.get("description");
            }

            String link = "";
            if (mShareDictionary.containsKey("link")) {
                link = mShareDictionary.get("link");
            }

            String imageUrl = "";
            if (mShareDictionary.containsKey("url")) {
                imageUrl = mShareDictionary.get("url");
            }

            // Without an isForceShowDialog entry the default true stays; any text other than
            // "true" gives false.
            boolean isForceShowDialog = true;
            try {
                isForceShowDialog = !mShareDictionary.containsKey("isForceShowDialog") || Boolean.parseBoolean(mShareDictionary.get("isForceShowDialog"));
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, isForceShowDialog, error: " + e.toString());
                }
            }

            // parseBoolean returns false for a missing entry, so without "isSilence" the share is
            // not silent.
            boolean isSilence = false;
            try {
                isSilence = Boolean.parseBoolean(mShareDictionary.get("isSilence"));
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, isSilence, error: " + e.toString());
                }
            }

            // A missing or non-numeric "shareType" leaves 0, which neither share path accepts, so
            // the share fails with "can not show shareType: 0".
            int shareType = 0;
            try {
                shareType = Integer.parseInt(mShareDictionary.get("shareType"));
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, shareType, error: " + e.toString());
                }
            }
            // 自动分享
            if (isSilence || !isForceShowDialog) {
                if (hasToken()) {
                    shareSilence(imageUrl, title, link, description, shareType);
                    return;
                }
            }
            // 显示对话框
            shareWithDialog(imageUrl, title, link, description, shareType);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "shareContent, error: " + e.toString());
            FacebookShareFailed("shareContent, loginType: " + mCurrentLoginType + ", error: " + e.toString());
        }
    }

    /*
     * GraphRequest: Share
     */
    private GraphRequest mGraphRequestShareSilence = null;
    /**
     * Counts a share as successful only when a response arrived without an error; a null response
     * throws while building the message and is reported from the catch.
     */
    private GraphRequest.Callback mGraphRequestCallbackShareSilence = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            if (response != null && response.getError() == null) {
                FacebookShareSuccess();
            } else {
                try {
                    FacebookShareFailed(
                            "shareSilence, onCompleted, loginType: " + mCurrentLoginType + ", error: " +
                                    response.getError().toString());
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "shareSilence, onCompleted, loginType: " + mCurrentLoginType + ", error: " + e.toString());
                    }
                    FacebookShareFailed("shareSilence, onCompleted, loginType: " + mCurrentLoginType + ", error: " + e.toString());
                }
            }
        }
    };

    private ShareDialog mShareDialog = null;
    /**
     * Result callback for both the share dialog and ShareApi; a cancel is reported as the code
     * "2".
     */
    private FacebookCallback<Sharer.Result> mShareResultCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onSuccess(Sharer.Result result) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "FacebookCallback<Sharer.Result>, onSuccess, loginType: " + mCurrentLoginType + ", result: " + result.toString());
            }
            FacebookShareSuccess();
        }

        @Override
        public void onCancel() {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "FacebookCallback<Sharer.Result>, onSuccess, loginType: " + mCurrentLoginType + ", onCancel");
            }
            FacebookShareFailed(String.valueOf(ERROR_CODE_CANCEL));
        }

        @Override
        public void onError(FacebookException exception) {
            String error = "Unkhown Error";
            try {
                error = exception.toString();
            } catch (Throwable t) {
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "FacebookCallback<Sharer.Result>, onError, loginType: " + mCurrentLoginType + ", error: " + error);
            }
            FacebookShareFailed("FacebookCallback<Sharer.Result>, onError, loginType: " + mCurrentLoginType + ", error: " + error);
        }
    };

    /**
     * Types 1 and 2 post to the user's feed with the "url" entry as the link and the title as the
     * caption; type 3 shares the photo read from the "url" path through ShareApi.
     */
    private void shareSilence(String imageUrl, String title, String link, String description, int shareType) {
        try {
            if (shareType == SHARE_TYPE_VIDEO || shareType == SHARE_TYPE_ONLINE_IMAGE) {
                Bundle params = new Bundle();
                // The privacy JSON makes the feed post visible to everyone.
                params.putString("privacy", "{\"value\":\"EVERYONE\"}");

                if (imageUrl != null) {
                    params.putString("link", imageUrl);
                }
                if (title != null) {
                    params.putString("caption", title);
                }
                if (description != null) {
                    params.putString("description", description);
                }

                // Posts with the current access token, which shareContent has checked through
                // hasToken.
                mGraphRequestShareSilence = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed",params, HttpMethod.POST);
                mGraphRequestShareSilence.setCallback(mGraphRequestCallbackShareSilence);
                mGraphRequestShareSilence.executeAsync();
            } else if (shareType == SHARE_TYPE_LOCAL_IMAGE) {
                ShareApi.share(buildSharePhotoContent(imageUrl, title, link, description), mShareResultCallback);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareSilence, ShareDialog can not show shareType: " + shareType);
                }
                FacebookShareFailed("shareSilence, ShareDialog can not show shareType: " + shareType);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "shareSilence, error: " + e.toString());
            }
            FacebookShareFailed("shareSilence, loginType: " + mCurrentLoginType + ", error: " + e.toString());
        }
    }

    /**
     * The dialog is built once and registered with mCallbackManager, so its result returns through
     * onActivityResult to mShareResultCallback.
     */
    private void shareWithDialog(String imageUrl, String title, String link, String description, int shareType) {
        try {
            if (mShareDialog == null) {
                mShareDialog = new ShareDialog((Activity)mContext);
                mShareDialog.registerCallback(mCallbackManager, mShareResultCallback);
            }
            // Each share type needs canShow to accept the built content; otherwise the share fails
            // instead of showing the dialog.
            if (shareType == SHARE_TYPE_VIDEO) {
                ShareVideoContent content = buildShareVideoContent(imageUrl, title, link, description);
                if (mShareDialog.canShow(content)) {
                    mShareDialog.show(content);
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "shareWithDialog, SHARE_TYPE_VIDEO, error: ShareDialog can not show content");
                    }
                    FacebookShareFailed("shareWithDialog, ShareDialog can not show shareType: " + shareType);
                }
            } else if (shareType == SHARE_TYPE_LOCAL_IMAGE) {
                SharePhotoContent content = buildSharePhotoContent(imageUrl, title, link, description);
                if (mShareDialog.canShow(content)) {
                    mShareDialog.show(content);
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "shareWithDialog, SHARE_TYPE_LOCAL_IMAGE, error: ShareDialog can not show content");
                    }
                    FacebookShareFailed("shareWithDialog, ShareDialog can not show shareType: " + shareType);
                }
            } else if (shareType == SHARE_TYPE_ONLINE_IMAGE) {
                ShareLinkContent content = buildShareLinkContent(imageUrl, title, link, description);
                if (mShareDialog.canShow(content)) {
                    mShareDialog.show(content);
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "shareWithDialog, SHARE_TYPE_ONLINE_IMAGE, error: ShareDialog can not show content");
                    }
                    FacebookShareFailed("shareWithDialog, ShareDialog can not show shareType: " + shareType);
                }
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareWithDialog, ShareDialog can not show shareType: " + shareType);
                }
                FacebookShareFailed("shareWithDialog, ShareDialog can not show shareType: " + shareType);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "shareWithDialog, error: " + e.toString());
            }
            FacebookShareFailed("shareWithDialog, loginType: " + mCurrentLoginType + ", error: " + e.toString());
        }
    }

    private ShareVideoContent buildShareVideoContent(String imageUrl, String title, String link, String description) {
        try {
            if (imageUrl != null) {
                Uri videoFileUri = Uri.parse("file://" + imageUrl);
                ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
                return new ShareVideoContent.Builder().setVideo(shareVideo).build();
            }
        } catch (Throwable e) {
            try {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "buildShareVideoContent, error: " + e.toString());
                }
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "buildShareVideoContent, error: " + t.toString());
                }
            }
        }
        return null;
    }

    /**
     * Decodes the "url" entry as a local file path into a Bitmap for a single photo; returns null
     * if building throws.
     */
    private SharePhotoContent buildSharePhotoContent(String imageUrl, String title, String link, String description) {
        try {
            SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
            Bitmap bitmap = BitmapFactory.decodeFile(imageUrl);
            SharePhoto.Builder sharePhotoBuilder = new SharePhoto.Builder().setUserGenerated(false);
            sharePhotoBuilder.setBitmap(bitmap);
            SharePhoto photo = sharePhotoBuilder.build();
            builder.addPhoto(photo);

            return builder.build();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "buildSharePhotoContent, error: " + e.toString());
            }
            return null;
        }
    }

    /**
     * The "url" entry becomes the shared content URL; a parse error only leaves it unset, and a
     * build error returns null.
     */
    private ShareLinkContent buildShareLinkContent(String imageUrl, String title, String link, String description) {
        try {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            if (imageUrl != null) {
                try {
                    builder.setContentUrl(Uri.parse(imageUrl));
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "buildShareLinkContent, error: " + e.toString());
                    }
                }
            }

            return builder.build();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "buildShareLinkContent, error: " + e.toString());
            }
        }
        return null;
    }

    /**
     * The map is kept by reference, not copied, so logout() clears the caller's map as well.
     * Without a valid token this starts a publish login, and the share continues once, when the
     * new token arrives, or fails when that login does.
     */
    public void share(HashMap<String, String> shareData) {
        // Set first, so the login events that follow are routed to this share rather than to the
        // login flow.
        mCurrentLoginType = LOGIN_TYPE_WRITE;
        mShareDictionary = shareData;
        if (hasToken()) {
            shareContent();
        } else {
            LoginManager loginManager = LoginManager.getInstance();
            // The publish login asks for a friends audience for what it later posts.
            loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
            loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            // Set before the login starts so that whichever of the login callback or token tracker
            // fires first can resume or fail this share.
            mIsShareWaitingLogin = true;
            loginManager.logInWithPublishPermissions((Activity) mContext, mPermissions);
        }
    }
}
