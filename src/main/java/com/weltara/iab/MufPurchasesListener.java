/*
 * Reads the listener from the GoogleBillingManager singleton on every update, so a listener set or
 * cleared later takes effect at once; when none is set, the update is dropped.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.weltara.iab.GoogleBillingManager.GoogleBillingTag;

import java.util.List;

/**
 * Receives the results of purchase flows from the billing client and forwards them to the
 * listener registered on GoogleBillingManager: each new purchase to onPurchaseSuccess, anything
 * else (cancelled, failed) to onFail with the PURCHASE tag.
 */
class MufPurchasesListener implements PurchasesUpdatedListener {

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MufGoogleBillingListener fMufGoogleBillingListener = GoogleBillingManager.getInstance()
                .getMufGoogleBillingListener();
        if (fMufGoogleBillingListener == null) {
            return;
        }

        // An OK code with a null list is reported as a failure carrying code OK, while an OK code
        // with an empty list reports nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                fMufGoogleBillingListener.onPurchaseSuccess(purchase);
            }
        } else {
            // The response code and debug text are passed on unchanged.
            fMufGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
