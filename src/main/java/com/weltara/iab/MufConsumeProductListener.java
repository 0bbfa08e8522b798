/*
 * Receives the Play Billing consume result and forwards it to whatever listener
 * GoogleBillingManager currently holds: success codes go to onConsumeSuccess, all others to onFail
 * with the COMSUME tag, the response code and the debug message. Nothing happens when no listener
 * is set.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.weltara.iab.GoogleBillingManager.GoogleBillingTag;

class MufConsumeProductListener implements ConsumeResponseListener {

    public MufConsumeProductListener() {
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        // Because ITEM_NOT_OWNED counts as success, consuming a token that is no longer owned
        // still reaches onConsumeSuccess, so the listener can clear its stored record.
        if (responseCode != BillingClient.BillingResponseCode.OK
                && responseCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            MufGoogleBillingListener fMufGoogleBillingListener = GoogleBillingManager.getInstance()
                    .getMufGoogleBillingListener();

            if (fMufGoogleBillingListener != null) {
                // comsumeProduct failed
                fMufGoogleBillingListener.onFail(GoogleBillingTag.COMSUME, responseCode, billingResult.getDebugMessage());
            }
        } else {
            /**
             * BillingResponseCode.OK or ITEM_NOT_OWNED
             * are both treated as success
             */
            MufGoogleBillingListener fMufGoogleBillingListener = GoogleBillingManager.getInstance()
                    .getMufGoogleBillingListener();

            if (fMufGoogleBillingListener != null) {
                fMufGoogleBillingListener.onConsumeSuccess(purchaseToken);
            }
        }
    }

}
