/*
 * Handles the result of a Google Play Billing product-details query and forwards it to the
 * listener held by the GoogleBillingManager singleton. An OK response with details reaches
 * onQuerySuccess. Partly failed lookups are either logged or turned into a QUERY failure. Any
 * other response becomes an onFail carrying the billing response code and debug message.
 */
package com.weltara.iab;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.List;

class MufProductDetailListener implements ProductDetailsResponseListener {
    public MufProductDetailListener() {}

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        // The listener is read when the response arrives, not at construction, so a response that
        // comes after it was cleared is dropped here with no callback.
        MufGoogleBillingListener mufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        if(mufGoogleBillingListener == null){
            return;
        }

        // 처리 결과 처리
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                queryProductDetailsResult != null) {
            // 성공적으로 ProductDetails를 받아왔습니다.
            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

            List<UnfetchedProduct> unfetchedProductList = queryProductDetailsResult.getUnfetchedProductList();
            if(unfetchedProductList != null && !unfetchedProductList.isEmpty()){
                StringBuilder errorSb = new StringBuilder().append("Unfetched products: ");
                // Only the first unfetched product's status code is reported as the failure code;
                // the codes of the others appear only in the message text.
                int errorCode = unfetchedProductList.get(0).getStatusCode();
                for (int i = 0; i < unfetchedProductList.size(); i++) {
                    if(i > 0) {
                        errorSb.append(", ");
                    }

                    UnfetchedProduct unfetchedProduct = unfetchedProductList.get(i);
                    // Each entry is the product id followed by its status code in parentheses,
                    // with entries after the first separated by a comma and a space.
                    errorSb.append(unfetchedProduct.getProductId()).append("(").append(unfetchedProduct.getStatusCode()).append(")");
                }

                //실패처리
                if(productDetailsList == null || productDetailsList.isEmpty()){
                    // The query counts as failed only when no details were fetched at all; if some
                    // details came back, the misses are only logged and success is still reported.
                    mufGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.QUERY, errorCode, errorSb.toString());
                    return;
                }else{
                    Log.w("MufSDK", errorSb.toString());
                }
            }


            //Success 처리
            if(productDetailsList != null){
                // If the details list is null and nothing was unfetched, neither callback fires.
                mufGoogleBillingListener.onQuerySuccess(productDetailsList);
            }
        } else {
            // ProductDetails 쿼리에 실패했습니다.
            mufGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
