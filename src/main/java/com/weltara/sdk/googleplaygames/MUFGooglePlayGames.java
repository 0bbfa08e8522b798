/*
 * Static entry points that wrap a single MUFGooglePlayGamesUpgrade instance and send sign-in and
 * Game Stats results back to a named Unity game object through UnitySendMessage. Init must run
 * first: it stores the client ID and object name, replaces any earlier instance, registers the new
 * one for activity results and attaches the sign-in listener. While no instance exists, every
 * other method returns without doing anything, except RequestGameStatsAuthCode, which answers with
 * an empty code. Messages are dropped whenever the object name is empty.
 */
package com.weltara.sdk.googleplaygames;

import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.unity3d.player.UnityPlayer;

public class MUFGooglePlayGames {
    private static final String TAG = "MUFGooglePlayGames";
    private static String mClientId = "";
    private static MUFGooglePlayGamesHelper mHelper;
    private static MUFGooglePlayGamesUpgrade mUpgrader;
    private static MUFGooglePlayGamesUpgrade.SignInListener signInListener;
    //The Unity game object for receiving UnitySendMessage when login callback.
    private static String mUnityGameObject = "";
    /**
     * Bumped by each RequestGameStatsAuthCode call, so that only the newest request's callback is
     * forwarded.
     */
    private static int mGameStatsAuthCodeRequestId = 0;

    public static void Init(String clientId, String objectName) {
        // Re-initializing signs out the earlier instance and clears its listener before it is
        // replaced.
        if (mUpgrader != null) {
            mUpgrader.signOut();
            mUpgrader.setSignInListener(null);
        }

        mClientId = clientId;
        mUnityGameObject = objectName;

        mUpgrader = new MUFGooglePlayGamesUpgrade(mClientId);
        ActivityEventListener.RegisterOnActivityResult(mUpgrader);

        signInListener = new MUFGooglePlayGamesUpgrade.SignInListener() {
            @Override
            public void onSignInSucceeded(String email, String id, String idToken, String openId) {
                if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
                    // The four value messages are sent first and OnSignInSucceeded last, so the
                    // email, account, token and open ID are dispatched before the success signal.
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", id);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", idToken);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetOpenId", openId);
                    // 触发sign In 成功信号
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
                }
            }

            @Override
            public void onSignInFailed(String errorMsg) {
                // A null message is replaced by a fixed fallback text, so Unity always receives a
                // non-null string.
                if (errorMsg == null) {
                    errorMsg = "Unkhown Error";
                }

                if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", errorMsg);
                }
            }
        };
        mUpgrader.setSignInListener(signInListener);
    }

    public static void LoginWithoutToken() {
        if (mUpgrader == null) {
            return;
        }
        // Delegates directly; results come back through the listener installed by Init.
        mUpgrader.signInSilently();
    }

    public static void Login() {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.signIn();
    }

    public static void Logout() {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.signOut();
    }

    public static void UnlockAchievement(String id) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.unlockAchievement(id);
    }

    public static void IncrementAchievement(String id, int increment) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.incrementAchievement(id, increment);
    }

    public static void IncrementAchievementImmediate(String id, int increment) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.incrementAchievementImmediate(id, increment);
    }

    public static void SetAchievementSteps(String id, int steps) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.setAchievementSteps(id, steps);
    }

    public static void ShowAchievements() {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.showAchievements();
    }

    public static void RequestGameStatsAuthCode() {
        // The increment happens before the null check, so even an uninitialized call invalidates
        // earlier outstanding requests. Example: requests 1 and 2 are issued; if request 1's
        // callback arrives after the counter has reached 2, it is dropped and only request 2's
        // code is sent.
        final int requestId = ++mGameStatsAuthCodeRequestId;
        if (mUpgrader == null) {
            sendGameStatsAuthCode("");
            return;
        }
        mUpgrader.requestGameStatsAuthCode(serverAuthCode -> {
            if (requestId == mGameStatsAuthCodeRequestId) {
                sendGameStatsAuthCode(serverAuthCode);
            }
        });
    }

    private static void sendGameStatsAuthCode(String serverAuthCode) {
        if (mUnityGameObject != null && !mUnityGameObject.isEmpty()) {
            // A null code is sent as an empty string, the same value used when no instance exists.
            UnityPlayer.UnitySendMessage(mUnityGameObject, "OnGameStatsAuthCode", serverAuthCode == null ? "" : serverAuthCode);
        }
    }

    public static void RecordGameStatsEvent(String eventCode, long incrementAmount) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.recordGameStatsEvent(eventCode, incrementAmount);
    }

    public static void RecordGameStatsProgress(long progressTimestamp) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.recordGameStatsProgress(progressTimestamp);
    }

    public static void IncrementPlayGamesEvent(String eventId, int incrementAmount) {
        if (mUpgrader == null) {
            return;
        }
        mUpgrader.incrementPlayGamesEvent(eventId, incrementAmount);
    }

}
