/*
 * Stand-in for Play Age Signals (com.google.android.play.agesignals.AgeSignalsManager): the Play
 * Store can't be had here and nothing goes to a network. Without a Google account on the device
 * (GoogleAccounts) there is no Play account to ask, and both calls fail; with one, access is
 * granted (SHARED) and the signals hold this install's id and no age, which is not known here.
 */
package com.google.android.play.agesignals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAccounts;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class AgeSignalsManager {
    public static final int STATUS_SHARED = 1;
    public static final int ERROR_PLAY_STORE_ACCOUNT_NOT_FOUND = -3;
    private final Context mContext;

    AgeSignalsManager(Context context) {
        mContext = context;
    }

    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        TaskCompletionSource<AgeSignalsAccessResult> source = new TaskCompletionSource<>();
        if (GoogleAccounts.first(mContext) == null)
            source.setException(new AgeSignalsException(ERROR_PLAY_STORE_ACCOUNT_NOT_FOUND, "No Play Store account on the device"));
        else
            source.setResult(new AgeSignalsAccessResult(STATUS_SHARED));
        return source.getTask();
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        TaskCompletionSource<AgeSignalsResult> source = new TaskCompletionSource<>();
        if (GoogleAccounts.first(mContext) == null) {
            source.setException(new AgeSignalsException(ERROR_PLAY_STORE_ACCOUNT_NOT_FOUND, "No Play Store account on the device"));
            return source.getTask();
        }
        SharedPreferences preferences = mContext.getSharedPreferences("agesignals", Context.MODE_PRIVATE);
        String installId = preferences.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("installId", installId).apply();
        }
        source.setResult(new AgeSignalsResult(installId));
        return source.getTask();
    }
}
