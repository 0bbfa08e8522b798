/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), see BillingClient.java.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
