/*
 * Connects the Usercentrics consent SDK to Firebase Analytics consent mode and Adjust measurement
 * consent, and reports progress to a Unity GameObject through UnitySendMessage. Init stores the
 * target object and initializes Usercentrics; once the ready callback fires, it records the
 * outcome in mReady. TryAcceptAll and ShowDetailPanel do nothing until that status is Success.
 * Consents are matched to the two services by template id, turned into a yes or no by the user's
 * interaction type, and applied. SendConsentSelection then tells Unity the result for each
 * service.
 */
package com.weltara.mufcmp;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.UsercentricsReadyStatus;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.UsercentricsUserInteraction;
import com.usercentrics.sdk.errors.UsercentricsError;
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;
import com.usercentrics.sdk.models.settings.UsercentricsConsentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MufCMP {
    private static final String TAG = "MufCMP";
    /**
     * Receiver of every Unity message sent from here. Init sets it before the activity check, so
     * it is kept even when Init returns early.
     */
    private static String mUnityGameObject;
    /**
     * Stays None until the Usercentrics ready callback runs, then becomes Success or Failed; an
     * Init that returns early leaves it unchanged.
     */
    private static ReadyStatus mReady = ReadyStatus.None;

    //TemplateId
    private static final String AdjustId = "Jy6PlrM3"; //ServiceName : Adjust
    private static final String FirebaseAnalyticsId = "diWdt4yLB"; //ServiceName : Google Analytics

    /**
     * Returns null instead of an unusable activity: one that is missing, finishing or destroyed,
     * or when reading it throws. Callers can then stop with a log line.
     */
    private static Activity getSafeCurrentActivity() {
        try {
            Activity activity = UnityPlayer.currentActivity;

            // 더 안전한 체크
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Log.e(TAG, "Activity is null or finishing/destroyed");
                return null;
            }

            return activity;
        } catch (Exception e) {
            Log.e(TAG, "getSafeCurrentActivity Exception: " + e.getMessage());
            return null;
        }
    }

    public static void Init(String settingsId, String unityGameObject, boolean loggerMode){
        Log.e(TAG, "Init "+loggerMode);
        mUnityGameObject = unityGameObject;

        Activity activity = getSafeCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "Init failed: Activity is null");
            return;
        }

        UsercentricsOptions options = new UsercentricsOptions(settingsId);
        if(loggerMode){
            options.setLoggerLevel(UsercentricsLoggerLevel.DEBUG);
        }
        Log.e(TAG, "Usercentrics.initialize");
        // Initialization comes before isReady, whose callbacks run later and set mReady before any
        // Unity message is sent.
        Usercentrics.initialize(activity, options);
        // Listen to the ready state of Usercentrics SDK

        Usercentrics.isReady(
                status -> {
                    mReady = ReadyStatus.Success;
                    boolean shouldCollectConsent = status.getShouldCollectConsent();
                    Log.e(TAG, "Usercentrics.isReady "+shouldCollectConsent);

                    // 이미 저장된 동의 상태를 적용
                    if(!shouldCollectConsent){
                        ApplyConsent(status.getConsents(), UsercentricsUserInteraction.GRANULAR);
                    }

                    // Unity receives "1" when consent still has to be collected and "0" when
                    // stored consent was already applied.
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "__OnMufCMPInitSuccess", shouldCollectConsent ?"1":"0");

                    return null;
                },
                error -> {
                    mReady = ReadyStatus.Failed;
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "__OnMufCMPInitFailed", error.getMessage());
                    return null;
                }
        );
    }

    /**
     * Grants both services directly, without checking mReady or asking Usercentrics, and sends no
     * consent message to Unity.
     */
    public static void DisableCMP(){
        ApplyFirebaseAnalytics(true);
        ApplyAdjust(true);
    }

    public static void TryAcceptAll(){
        if(mReady != ReadyStatus.Success){
            Log.e(TAG, "TryAcceptAll readyStatusError: "+mReady);
            return ;
        }

        // If consent was already collected, nothing is changed and no message is sent.
        if (Usercentrics.getInstance().shouldCollectConsent()) {
            Usercentrics.getInstance().acceptAll(UsercentricsConsentType.EXPLICIT);

            // The grant is applied directly rather than through ApplyConsent, because acceptAll
            // was just requested for every service.
            ApplyFirebaseAnalytics(true);
            ApplyAdjust(true); //Adjust는 즉시 동의적용

            SendConsentSelection();
        }
    }

    private static void SendConsentSelection(){
        // A service with no matching consent entry keeps its empty string, so the message can look
        // like ";1".
        String Adjust_accept = "";
        String Firebase_accept = "";
        for(UsercentricsServiceConsent consent : Usercentrics.getInstance().getConsents()){
            switch (consent.getTemplateId()){
                case FirebaseAnalyticsId:
                    Firebase_accept = consent.getStatus()?"1":"0";
                    break;
                case AdjustId:
                    Adjust_accept = consent.getStatus()?"1":"0";
                    break;
                default:
                    break;
            }
        }
        // Adjust comes first: "1;0" means Adjust granted and Firebase Analytics denied.
        String msg = Adjust_accept +";"+Firebase_accept;
        UnityPlayer.UnitySendMessage(mUnityGameObject, "__OnMufCMPConsentChange", msg );
    }
    public static void ShowDetailPanel(){
        if(mReady != ReadyStatus.Success){
            Log.e(TAG, "ShowSecondLayer readyStatusError: "+mReady);
            return ;
        }

        Log.e(TAG, "ShowDetailPanel");
        // 메인 스레드에서 실행 보장
        Activity activity = getSafeCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "ShowDetailPanel failed: Activity is null");
            return;
        }

        activity.runOnUiThread(() -> {
            // UI 스레드에서 안전하게 액티비티 다시 얻기
            Activity currentActivity = getSafeCurrentActivity();
            if (currentActivity == null) {
                Log.e(TAG, "ShowDetailPanel UI thread: Activity is null");
                return;
            }

            UsercentricsBanner banner = new UsercentricsBanner(currentActivity, null);
            Log.e(TAG, "ShowDetailPanel2");

            banner.showSecondLayer(
                    userResponse -> {
                        Log.e(TAG, "UsercentricsBanner secoundLayer:"+userResponse.getUserInteraction());
                        // Handle the user's response here
                        UsercentricsUserInteraction interaction = userResponse.getUserInteraction();
                        // Closing the layer without making a choice leaves consent as it was and
                        // sends nothing to Unity.
                        if(interaction != UsercentricsUserInteraction.NO_INTERACTION){
                            ApplyConsent(userResponse.getConsents(), interaction);
                            SendConsentSelection();
                        }
                        return null;
                    }
            );
        });
    }
    /**
     * Maps an interaction to a grant: deny-all refuses, granular uses the service's own status,
     * and accept-all or any other value grants. For example, GRANULAR with status false gives
     * false, while ACCEPT_ALL with status false gives true.
     */
    private static boolean  IsAccept(UsercentricsUserInteraction interaction, boolean status){
        switch (interaction){
            case DENY_ALL:
                return false;
            case GRANULAR:
                return status;
            case ACCEPT_ALL:
            default:
                return true;
        }
    }
    private static void ApplyConsent(List<UsercentricsServiceConsent> consents, UsercentricsUserInteraction interaction){
        // Consents whose template id matches neither service are ignored. A repeated id is applied
        // again, so its last entry decides.
        for(UsercentricsServiceConsent consent : consents){
            switch (consent.getTemplateId()){
                case FirebaseAnalyticsId:
                    ApplyFirebaseAnalytics(IsAccept(interaction, consent.getStatus()));
                    break;
                case AdjustId:
                    ApplyAdjust(IsAccept(interaction, consent.getStatus()));
                    break;
                default:
                    break;
            }
        }
    }
    private static void ApplyFirebaseAnalytics(boolean AllowGoogleAnalytics){
        Log.e(TAG, "ApplyFirebaseAnalytics:" +AllowGoogleAnalytics);
        // Without a live activity no Firebase consent is set, and whatever was applied before
        // stays.
        Activity activity = getSafeCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "ApplyFirebaseAnalytics failed: Activity is null");
            return;
        }

        // One status covers all four consent types below, so analytics and ad storage are granted
        // or denied together.
        FirebaseAnalytics.ConsentStatus EnableStatus = AllowGoogleAnalytics ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;

        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentModeMap = new HashMap<>();
        consentModeMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, EnableStatus);
        consentModeMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, EnableStatus);
        consentModeMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, EnableStatus);
        consentModeMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, EnableStatus);
        FirebaseAnalytics.getInstance(activity).setConsent(consentModeMap);
        // Collection is switched on in both cases; the consent map set just before decides what
        // may be stored.
        FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
    }
    private static void ApplyAdjust(boolean AllowAdjust){
        Log.e(TAG, "ApplyAdjust:" +AllowAdjust);
        // Needs no activity, so unlike the Firebase path it is applied even when none is
        // available.
        Adjust.trackMeasurementConsent(AllowAdjust);
    }
    /**
     * Outcome of the Usercentrics ready check that gates TryAcceptAll and ShowDetailPanel.
     */
    enum ReadyStatus {
        None,
        Success,
        Failed
    }
}
