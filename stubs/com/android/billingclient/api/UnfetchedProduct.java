/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), see BillingClient.java.
 */
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String mProductId;
    private final int mStatusCode;

    UnfetchedProduct(String productId, int statusCode) {
        mProductId = productId;
        mStatusCode = statusCode;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
