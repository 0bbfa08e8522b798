/*
 * Stand-in for Google Play Billing's client (com.android.billingclient.api). No store is reached
 * and nothing can be paid: the client connects at once, knows no product details and owns no
 * purchase unless a test's own call sets them (setProductDetailsForTest, setPurchasesForTest), and
 * every purchase flow ends unpaid, as if the user closed it. Consuming or acknowledging works on
 * the purchases a test set. Results are given straight to the listeners.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "BillingClient";
    private static final int PRODUCT_NOT_FOUND = 2;

    private static List<ProductDetails> sProductDetails = new ArrayList<>();
    private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** For tests only: the products the store knows (none otherwise). */
    public static void setProductDetailsForTest(ProductDetails... productDetails) {
        sProductDetails = new ArrayList<>(Arrays.asList(productDetails));
    }

    /** For tests only: the purchases of one product type that the user owns (none otherwise). */
    public static void setPurchasesForTest(String productType, Purchase... purchases) {
        sPurchases.put(productType, new ArrayList<>(Arrays.asList(purchases)));
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Checks nothing and ignores the context and the pending-purchases params. Play Billing's
         * build throws if the context or listener is missing or if enablePendingPurchases was not
         * called.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Succeeds at once and never calls onBillingServiceDisconnected. The real connection is
        // asynchronous and can fail or drop.
        mReady = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    /**
     * Reports every feature as supported, even before startConnection, where Play Billing answers
     * SERVICE_DISCONNECTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    /** Products the store does not know come back unfetched. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Neither this call nor the others check readiness, so they answer even before
        // startConnection. The real client reports SERVICE_DISCONNECTED in that case.
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails match = null;
            for (ProductDetails details : sProductDetails) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    match = details;
                }
            }
            if (match != null) {
                found.add(match);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId, PRODUCT_NOT_FOUND));
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found, unfetched));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned(params.productType)));
    }

    /** A consumed purchase is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        for (List<Purchase> purchases : sPurchases.values()) {
            purchases.remove(purchase);
        }
        listener.onConsumeResponse(purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
    }

    /** Nothing can be paid here: the flow opens and ends as if the user closed it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params.productDetailsParamsList.get(0).productDetails.getProductId()
                + ", account " + params.obfuscatedAccountId + ", profile " + params.obfuscatedProfileId);
        // onPurchasesUpdated runs before this method returns, whereas Play Billing calls it later
        // from its purchase screen. The offer token is never read.
        mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        return result(BillingResponseCode.OK, "");
    }

    private static List<Purchase> owned(String productType) {
        List<Purchase> purchases = sPurchases.get(productType);
        return purchases != null ? purchases : new ArrayList<>();
    }

    private static Purchase find(String purchaseToken) {
        for (List<Purchase> purchases : sPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }
}
