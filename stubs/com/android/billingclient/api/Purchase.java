/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), see BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play describes it, read from its JSON: productIds, purchaseToken, orderId,
 * purchaseTime, purchaseState (a PurchaseState value), acknowledged, quantity and the obfuscated
 * account and profile ids.
 */
public final class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    /**
     * The flag lives outside the JSON and is writable from this package, so isAcknowledged can
     * disagree with getOriginalJson; Play Billing's Purchase reads it from the JSON.
     */
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
        acknowledged = mJson.optBoolean("acknowledged");
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    /**
     * Only the productIds array is read here; Play Billing also accepts a lone productId field.
     */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOrderId() {
        return mJson.has("orderId") ? mJson.optString("orderId") : null;
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getQuantity() {
        return mJson.optInt("quantity", 1);
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = mJson.optString("obfuscatedAccountId", null);
        String profileId = mJson.optString("obfuscatedProfileId", null);
        return accountId == null && profileId == null ? null : new AccountIdentifiers(accountId, profileId);
    }
}
