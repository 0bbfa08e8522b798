/*
 * Stand-in for the Usercentrics consent banner (com.usercentrics.sdk.UsercentricsBanner): its
 * second layer is a plain dialog that lists the services with a check box each. "Accept all",
 * "Deny all" and "Save" (the boxes as checked) store the decision and answer the callback;
 * closing the dialog answers NO_INTERACTION and changes nothing.
 */
package com.usercentrics.sdk;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UsercentricsBanner {
    private final Context mContext;

    /** bannerSettings: the look of the banner, which this stand-in doesn't have. */
    public UsercentricsBanner(Context context, Object bannerSettings) {
        mContext = context;
    }

    public void showSecondLayer(Function1<UsercentricsConsentUserResponse, Unit> callback) {
        Usercentrics usercentrics = Usercentrics.getInstance();
        List<UsercentricsServiceConsent> consents = usercentrics.getConsents();
        String[] names = new String[consents.size()];
        boolean[] checked = new boolean[consents.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = consents.get(i).getTemplateId();
            checked[i] = consents.get(i).getStatus();
        }
        new AlertDialog.Builder(mContext)
                .setTitle("Privacy settings")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Accept all", (dialog, which) -> {
                    Arrays.fill(checked, true);
                    callback.invoke(new UsercentricsConsentUserResponse(UsercentricsUserInteraction.ACCEPT_ALL, usercentrics.save(checked)));
                })
                .setNegativeButton("Deny all", (dialog, which) -> {
                    Arrays.fill(checked, false);
                    callback.invoke(new UsercentricsConsentUserResponse(UsercentricsUserInteraction.DENY_ALL, usercentrics.save(checked)));
                })
                .setNeutralButton("Save", (dialog, which) -> callback.invoke(
                        new UsercentricsConsentUserResponse(UsercentricsUserInteraction.GRANULAR, usercentrics.save(checked))))
                .setOnCancelListener(dialog -> callback.invoke(
                        new UsercentricsConsentUserResponse(UsercentricsUserInteraction.NO_INTERACTION, usercentrics.getConsents())))
                .show();
    }
}
