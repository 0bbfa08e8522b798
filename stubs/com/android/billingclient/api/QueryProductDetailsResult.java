/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), see BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetailsList;
    private final List<UnfetchedProduct> mUnfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        mProductDetailsList = productDetailsList;
        mUnfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return mUnfetchedProductList;
    }
}
