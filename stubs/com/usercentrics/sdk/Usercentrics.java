/*
 * Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk.Usercentrics). No settings are
 * fetched: the services that the settings would list are only those a test's own call sets
 * (setServicesForTest), an empty settings id fails as unknown settings, and the user's decisions
 * are kept on the device (shared preferences "usercentrics"). The banner is a plain dialog
 * (UsercentricsBanner).
 */
package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.usercentrics.sdk.errors.UsercentricsError;
import com.usercentrics.sdk.models.settings.UsercentricsConsentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Usercentrics {
    private static final String TAG = "Usercentrics";
    private static final String DECIDED = "consent_decided";

    private static List<String> sServices = new ArrayList<>();
    private static Usercentrics sInstance;

    private final UsercentricsOptions mOptions;
    private final SharedPreferences mPrefs;

    /** For tests only: the template ids of the services that the settings list (none otherwise). */
    public static void setServicesForTest(String... templateIds) {
        sServices = new ArrayList<>(Arrays.asList(templateIds));
    }

    private Usercentrics(Context context, UsercentricsOptions options) {
        mOptions = options;
        mPrefs = context.getApplicationContext().getSharedPreferences("usercentrics", Context.MODE_PRIVATE);
    }

    public static void initialize(Context context, UsercentricsOptions options) {
        Log.i(TAG, "initialize " + options.getSettingsId() + ", logger " + options.getLoggerLevel());
        sInstance = new Usercentrics(context, options);
    }

    public static Usercentrics getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Usercentrics is not initialized");
        }
        return sInstance;
    }

    public static void isReady(Function1<UsercentricsReadyStatus, Unit> onSuccess, Function1<UsercentricsError, Unit> onFailure) {
        if (sInstance == null) {
            onFailure.invoke(new UsercentricsError("Usercentrics is not initialized"));
        } else if (sInstance.mOptions.getSettingsId() == null || sInstance.mOptions.getSettingsId().isEmpty()) {
            onFailure.invoke(new UsercentricsError("Unknown settings id"));
        } else {
            onSuccess.invoke(new UsercentricsReadyStatus(sInstance.shouldCollectConsent(), sInstance.getConsents()));
        }
    }

    /** True until the user has decided once. */
    public boolean shouldCollectConsent() {
        return !mPrefs.getBoolean(DECIDED, false);
    }

    public List<UsercentricsServiceConsent> getConsents() {
        List<UsercentricsServiceConsent> consents = new ArrayList<>();
        for (String templateId : sServices) {
            consents.add(new UsercentricsServiceConsent(templateId, mPrefs.getBoolean(templateId, false)));
        }
        return consents;
    }

    /**
     * The consent type is ignored here, whereas Usercentrics records with each consent whether the
     * decision was explicit or implicit.
     */
    public List<UsercentricsServiceConsent> acceptAll(UsercentricsConsentType consentType) {
        boolean[] statuses = new boolean[sServices.size()];
        Arrays.fill(statuses, true);
        return save(statuses);
    }

    /** Stores the user's decision, one status per service in the order getConsents lists them. */
    List<UsercentricsServiceConsent> save(boolean[] statuses) {
        SharedPreferences.Editor editor = mPrefs.edit().putBoolean(DECIDED, true);
        for (int i = 0; i < statuses.length; i++) {
            editor.putBoolean(sServices.get(i), statuses[i]);
        }
        editor.apply();
        return getConsents();
    }
}
