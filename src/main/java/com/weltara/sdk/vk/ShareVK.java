/*
 * Connects a Unity game to the VK SDK for login, profile lookup and wall posts.
 * configDeveloperInfo initializes the SDK once on the UI thread. login either answers from the
 * cached profile, fetches the profile with a still-valid token, or opens the VK login screen,
 * whose result comes back only through onActivityResult into mVKAuthCallback. The token then
 * drives getUserInformation and VKUserCommand, and mLoginRequestListener fills mDictinaryData for
 * getValue and answers the LoginCallback. Outcomes that arrive between onPause and onResume are
 * held in mPendingAction and replayed on resume, while Share results go to the Unity object named
 * by setGameObject.
 */
package com.weltara.sdk.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ShareVK
{
    private final static  String              TAG                         = "ShareVK";
    /**
     * Static, so one name is shared by every instance; while it is null or empty the share results
     * are dropped instead of sent to Unity.
     */
    private static        String              mGameObjectName;
    /**
     * Permissions passed to VK.login when no valid token exists.
     */
    private static final  VKScope[]           sMyScope                    =
    {
        VKScope.FRIENDS, VKScope.WALL, VKScope.PHOTOS, VKScope.DOCS
    };
    /**
     * Values of mPendingAction while the game is paused; 0 means nothing is waiting for onResume.
     */
    private static        int                 PENDING_ACTION_LOGIN_SUCCESS  = 1;
    private static        int                 PENDING_ACTION_LOGIN_FAILED   = 2;

    protected             Context             mContext            = null;
    private               VKAccessToken       mAccessToken        = null;
    /**
     * Profile fields written by mLoginRequestListener under the keys token, id, name, email and
     * photoURL; cleared on logout and on token expiry.
     */
    private               Hashtable<String, String>   mDictinaryData      = new Hashtable<String, String>();
    private               HashMap<String, String>     mShareDictionary    = new HashMap<String, String>();
    private               Map<String, Object>         mSendMessageParameters    = new HashMap<String, Object>();
    /**
     * Holds at most one deferred outcome, so a later login result while paused overwrites an
     * earlier one.
     */
    private               int                 mPendingAction          = 0;
    /**
     * True only after a profile was parsed; lets login answer at once without another request.
     */
    private               boolean             mIsLoginSuccess         = false;
    private               boolean             mIsGamePaused           = false;
    /**
     * Makes configDeveloperInfo take effect once per instance.
     */
    private               boolean             mIsInited               = false;
    /**
     * Set by each login call and cleared right after it is answered, so a second login before the
     * first finishes replaces the earlier callback.
     */
    private               LoginCallback       mLoginCallback          = null;
    
    /**
     * Receives the VK.login result forwarded by onActivityResult; a null token is ignored, which
     * leaves the pending LoginCallback unanswered.
     */
    private final VKAuthCallback mVKAuthCallback = new VKAuthCallback() {
        @Override
        public void onLogin(VKAccessToken token) {
            if (token != null){
                if(Utile.isDebug())
                {
                    Utile.LogDebug("ShareVKonActivityResult, accessToken: "+token.toString());
                }
                // The token must be stored first, because getUserInformation returns early when
                // mAccessToken is null.
                mAccessToken = token;
                getUserInformation();
            }
        }
        @Override
        public void onLoginFailed(VKAuthException e) {
            // A canceled login reaches Unity directly. Other failures go to the LoginCallback.
            if(e.isCanceled()){
                UnityPlayer.UnitySendMessage(ShareVK.mGameObjectName,"__VK_LoginCanceled","VKError (Canceled)");
            } else {
                sendLoginFailed(e.toString());
            }
             if(Utile.isDebug())
            {
                Utile.LogError("ShareVKonActivityResult, onLoginFailed, errorCode: "+ e.getAuthError());
            }
        }
    };
    
    /**
     * Registered in configDeveloperInfo. It drops the cached profile so the next login cannot
     * answer from cache; mAccessToken stays, and isLoggedIn then decides by the token's validity.
     */
    private final VKTokenExpiredHandler mTokenExpiredHandler = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            if(Utile.isDebug())
            {
                Utile.LogWarn("ShareVKonTokenExpired, newToken is null");
            }
            mDictinaryData.clear();
            mIsLoginSuccess = false;
        }
    };
    
    /**
     * Handles the raw JSON text that VKUserCommand returns for users.get and turns it into the
     * cached profile.
     */
    private final VKApiCallback<String> mLoginRequestListener = new VKApiCallback<String>() {
         @Override
         public void success(String response) {
             try 
             {
                 if(Utile.isDebug())
                 {
                     Utile.LogDebug("ShareVKmLoginRequestListener, onComplete, result: "+response.toString());
                 }

                 String              token       = "";
                 String              id          = "";
                 String              name        = "";
                 String              photoURL    = "";
                 
                 // With no usable token the stored token stays an empty string.
                 if((mAccessToken != null) && (!mAccessToken.getAccessToken().isEmpty()))
                 {
                     token = mAccessToken.getAccessToken().toString();
                 }
                 
                 // Takes the first element of the response array; a missing key or an empty array
                 // throws JSONException and ends in the catch below as a login failure.
                 JSONObject userInfo = new JSONObject(response.toString()).getJSONArray("response").getJSONObject(0);
                 id = userInfo.getString("id");
                 name = userInfo.getString("first_name") + " " + userInfo.getString("last_name");
                 
                 // Photo sizes are tried in order until one is non-empty, e.g. photo_big "" and
                 // photo_max "a.jpg" gives "a.jpg"; getString throws if a field is absent, which
                 // also ends in the catch.
                 photoURL   = userInfo.getString("photo_big");
                 if (photoURL.isEmpty())
                 {
                     photoURL = userInfo.getString("photo_max");
                 }
                 if (photoURL.isEmpty())
                 {
                     photoURL = userInfo.getString("photo_medium");
                 }
                 if (photoURL.isEmpty())
                 {
                     photoURL = userInfo.getString("photo");
                 }
                 if (photoURL.isEmpty())
                 {
                     photoURL = userInfo.getString("photo_max_orig");
                 }

                 mDictinaryData.put("token", token);
                 mDictinaryData.put("id", id);
                 mDictinaryData.put("name", name);
                 mDictinaryData.put("email", name);
                 mDictinaryData.put("photoURL", photoURL);

                 // Set before answering so that a later login call is answered from cache.
                 mIsLoginSuccess = true;
                 sendLoginSuccess();
             } 
             catch (Throwable e) 
             {
                 if(Utile.isDebug())
                 {
                     Utile.LogError("ShareVKmLoginRequestListener, onComplete, error: "+e.toString());
                 }
                 sendLoginFailed(e.toString());
                 // Clears the token after a parse failure, so the next login shows the VK login
                 // screen instead of repeating the same request.
                 logout();
             }
         }
        @Override
        public void fail(Exception e) {
            if(Utile.isDebug())
            {
                Utile.LogError("ShareVKmLoginRequestListener, fail, error: "+ e.toString());
            }
            sendLoginFailed(e.toString());
        }
    };
    
    /**
     * Receives the result of VKWallPostCommand; the post id is not used, only success or failure
     * is passed on to Unity.
     */
    private final VKApiCallback<Integer> mWallPostListener = new VKApiCallback<Integer>() {
        @Override
        public void success(Integer postId) {
            VKShareSuccess();
        }

        @Override
        public void fail(Exception e) {
            VKShareFailed(e.toString());
        }
    };
    
    protected ShareVK               mAdapter            = null;
    
    /**
     * The context must be an Activity, because every UI-thread call casts mContext to Activity.
     */
    public ShareVK(Context context) 
    {
        mContext = context;
        mAdapter = this;
    }
    
    /**
     * Needs to run before Share for its results to reach Unity.
     */
    public static void setGameObject(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }
    
    /**
     * Returns true when the VK SDK took the result; any exception it throws is logged and reported
     * as not handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            return VK.onActivityResult(requestCode, resultCode, data, mVKAuthCallback);
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) 
            {
                Utile.LogError("ShareVKonActivityResult, error: " + e.toString());
            }
        }
        return false;
    }
    
    /**
     * The three arguments only appear in the debug log; initialization uses only mContext.
     */
    public void configDeveloperInfo(String vkAppID, String apiVersion, String appSecret) 
    {
        if (true == mIsInited)
            return;
        
        if (Utile.isDebug()) 
        {
            Utile.LogDebug("ShareVKconfigDeveloperInfo, appId: "+vkAppID +", appSecret: ***, apiVer: "+appSecret);
        }

        // Set before the Runnable is posted, so repeat calls return even if initialization has not
        // run yet or later fails.
        mIsInited = true;
        
        ((Activity) mContext).runOnUiThread(new Runnable() {
                              @Override
                              public void run()
                              {
                                  try 
                                  {
                                      // The handler is added before initialize. If either call
                                      // throws, initialize is tried once more without adding the
                                      // handler again, and a second failure is only logged.
                                      VK.addTokenExpiredHandler(mTokenExpiredHandler);
                                      VK.initialize(mContext);
                                  }
                                  catch (Throwable e)
                                  {
                                      if (Utile.isDebug()) 
                                      {
                                          Utile.LogWarn("ShareVKconfigDeveloperInfo, customInitialize, error: " + e.toString());
                                      }
                                      
                                      try 
                                      {                                         
                                          VK.initialize(mContext);
                                      }
                                      catch (Throwable err)
                                      {
                                          if (Utile.isDebug()) 
                                          {
                                              Utile.LogWarn("ShareVKconfigDeveloperInfo, initialize, error: " + err.toString());
                                          }
                                      }
                                  }
                              }
        });
       

    }
    
    /**
     * The callback is stored first so that each of the three paths below can answer it. When
     * VK.login throws, the error is only logged and the callback gets no answer.
     */
    public void login(LoginCallback callback) 
    {
        mLoginCallback = callback;
        if(true == mIsLoginSuccess)
        {
            if(Utile.isDebug())
            {
                Utile.LogDebug("ShareVKlogin, is login, sendLoginSuccess");
            }
            sendLoginSuccess();
            return;
        }
        
        if(true == isLoggedIn())
        {
            if(Utile.isDebug())
            {
                Utile.LogDebug("ShareVKlogin, is login, getUserInformation");
            }
            // A valid token skips the login screen and only fetches the profile again.
            getUserInformation();
            return;
        }
        
        ((Activity) mContext).runOnUiThread(new Runnable() {
                              @Override
                              public void run()
                              {
                                  try 
                                  {
                                      if(Utile.isDebug())
                                      {
                                          Utile.LogDebug("ShareVKlogin");
                                      }
                                      
                                      // Opens the VK login screen; its outcome returns through
                                      // onActivityResult, not through this call.
                                      VK.login((Activity) mContext, Arrays.asList(sMyScope));
                                  } 
                                  catch (Throwable e) 
                                  {
                                      if(Utile.isDebug())
                                      {
                                          Utile.LogError("ShareVKlogin, error: "+e.toString());
                                      }
                                  }
                              }
        });
    }
    
    /**
     * Also used by mLoginRequestListener after a parse failure. Exceptions from VK.logout are
     * logged, and the local state is cleared before that call either way.
     */
    public void logout() 
    {
        mDictinaryData.clear();
        mIsLoginSuccess = false;
        // The next login asks VK again instead of reusing this session's token.
        mAccessToken = null;
        try 
        {
            VK.logout();
            if(Utile.isDebug())
            {
                Utile.LogDebug("ShareVKlogout");
            }
        } 
        catch (Throwable e) 
        {
            if(Utile.isDebug())
            {
                Utile.LogError("ShareVKlogout, error: "+e.toString());
            }
        }
    }
    
    /**
     * Returns "" for an unknown key and before any successful login.
     */
    public String getValue(String keyword)
    {
        if((mDictinaryData != null) && (mDictinaryData.containsKey(keyword)))
        {
            return mDictinaryData.get(keyword);
        }
        return "";
    }
    
    /**
     * Runs users.get on the UI thread and leaves the result to mLoginRequestListener; with no
     * token it returns without answering the LoginCallback.
     */
    private void getUserInformation()
    {
        if(mAccessToken == null)
        {
            if (Utile.isDebug()) 
            {
                Utile.LogError(TAG, "getUserInformation, error: currentToken is null");
            }
            return;
        }
        
        ((Activity) mContext).runOnUiThread(new Runnable() {
                              @Override
                              public void run()
                              {
                                  try 
                                  {
                                      VK.execute(new VKUserCommand(), mLoginRequestListener);
                                     
                                  } 
                                  catch (Throwable e) 
                                  {
                                      if(Utile.isDebug())
                                      {
                                          Utile.LogError(TAG, "getUserInformation, error: "+e.toString());
                                      }
                                  }
                              }
        });
        
        
    }
    
    /**
     * True only for a stored token that the SDK still reports as valid.
     */
    private boolean isLoggedIn() 
    {
        if(mAccessToken == null)
        {
            return false;
        }
        return mAccessToken.isValid();
    }
    
    /**
     * While paused only the outcome is recorded and the callback is kept for onResume; otherwise
     * the callback runs and is dropped, so it is answered once.
     */
    private void sendLoginSuccess()
    {
        if (true == mIsGamePaused)
        {
            mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
        }
        else
        {
            mPendingAction = 0;
            if(mLoginCallback != null)
            {
                mLoginCallback.onLoginSuccess();
                mLoginCallback = null;
            }
        }
    }
    
    /**
     * The error text is not kept while paused; a replay from onResume passes "onResume" as the
     * message.
     */
    private void sendLoginFailed(String errorMessage)
    {
        if (true == mIsGamePaused)
        {
            mPendingAction = PENDING_ACTION_LOGIN_FAILED;
        }
        else
        {
            mPendingAction = 0;
            if(mLoginCallback != null)
            {
                mLoginCallback.onLoginFailed(errorMessage);
                mLoginCallback = null;
            }
        }
    }
    
    /**
     * Reads the keys url (a local file path), description and link. A missing url makes new
     * File(null) throw NullPointerException, which the outer catch logs, and Unity then gets no
     * share message.
     */
    public void Share(HashMap<String, String> dictionary)
    {
        // A copy of the caller's map is kept and read later on the UI thread, so the caller may
        // reuse or change its map.
        mShareDictionary = new HashMap<String, String>(dictionary);
        
        ((Activity) mContext).runOnUiThread(new Runnable()
                                    {
            @Override
            public void run()
            {
                try
                {
                    int     owner_id        = 0;
                    Uri     image_uri       = null;

                    // Without a token, owner_id stays 0 in the wall post command.
                    if(mAccessToken != null)
                    {
                        owner_id = (int) mAccessToken.getUserId().getValue();
                    }
                    
                    image_uri = Uri.fromFile(new File(mShareDictionary.get("url")));
                    
                    try
                    {
                        String message = mShareDictionary.get("description");
                        String link = mShareDictionary.get("link"); 

                        // The result arrives in mWallPostListener, which sends Unity a share
                        // success or failure message.
                        VK.execute(new VKWallPostCommand(message, image_uri, link, owner_id, false, false), mWallPostListener);
                    }
                    catch (Throwable e)
                    {
                        if (Utile.isDebug()) 
                        {
                            Utile.LogError(TAG, "Share, show, Throwable: " + e.toString());
                        }
                    }
                } 
                catch (Throwable e)
                {
                    if (Utile.isDebug()) 
                    {
                        Utile.LogError(TAG, "Share, error: " + e.toString());
                    }
                }
            }
        });
    }
    
    private void VKShareSuccess()
    {
        // Payload is empty; Unity only needs the method name.
        if (mGameObjectName != null && !mGameObjectName.isEmpty())
        {
            UnityPlayer.UnitySendMessage(ShareVK.mGameObjectName, "__VK_ShareSuccess", "");
        }
    }
    
    /**
     * Errors whose text contains "code: 200; ; access denied" or the same text with a capital A
     * are only logged and never reach Unity; a null message is still sent.
     */
    private void VKShareFailed(String errorMessage)
    {
        if (mGameObjectName != null && !mGameObjectName.isEmpty())
        {
            if(errorMessage != null)
            {
                if(errorMessage.contains("code: 200; ; access denied") || errorMessage.contains("code: 200; ; Access denied"))
                {
                    if(Utile.isDebug())
                    {
                        Utile.LogDebug(TAG, "VKShareFailed, "+errorMessage);
                    }
                    
                    return;
                }
            }
            
            UnityPlayer.UnitySendMessage(ShareVK.mGameObjectName, "__VK_ShareFailed", errorMessage);
        }
    }
    
    /**
     * Sends an empty payload, and only when a game object name is set.
     */
    private void VKShareCanceled()
    {
        if (mGameObjectName != null && !mGameObjectName.isEmpty())
        {
            UnityPlayer.UnitySendMessage(ShareVK.mGameObjectName, "__VK_ShareCanceled", "");
        }
    }
    
    /**
     * From now on, login outcomes are deferred through mPendingAction.
     */
    public void onPause() 
    {
        mIsGamePaused = true;
    }
    
    /**
     * The paused flag is cleared before the replay, otherwise sendLoginSuccess and sendLoginFailed
     * would defer the outcome again. Exceptions from the callback are swallowed here.
     */
    public void onResume() {
        try 
        {
            mIsGamePaused = false;

            // sendLoginSuccess already resets mPendingAction to 0, so the failure branch below
            // cannot also fire in the same call.
            if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
                sendLoginSuccess();
                mPendingAction = 0;
            }
            if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
                sendLoginFailed("onResume");
                mPendingAction = 0;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Implemented by the caller of login; each stored callback gets at most one of these calls
     * before it is dropped.
     */
    public interface LoginCallback
    {
        void onLoginSuccess();
        void onLoginFailed(String errorMessage);
    }
}
