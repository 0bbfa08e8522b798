/*
 * Connects a Google Play Billing wrapper (GoogleBillingManager) to native game code. Native or
 * Unity callers use the static IAB_ entry points, which mostly schedule work on the UI thread and
 * pass it to the singleton GoogleBillingManager. IAB_init registers this class's singleton as that
 * manager's listener, and each callback becomes an integer event (type, subtype, message) sent to
 * nativeInAppPurchaseEvent. Three static maps hold the state: registered products and their
 * details, delivered purchases that are not yet finalized, and the text to echo when a purchase is
 * finalized. A purchase can only start after a query has stored the product's details. Purchases
 * of the configured reward products go to a Unity object by UnitySendMessage instead of to native
 * events.
 */
package com.weltara.iab;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.weltara.iab.GoogleBillingManager.GoogleBillingTag;
import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchaseManager extends MufGoogleBillingListener {
    private static final String FINALIZE_ACTION_CONSUME = "consume";
    private static final String FINALIZE_ACTION_ACKNOWLEDGE = "acknowledge";
    /**
     * Purchases delivered but not yet consumed or acknowledged. Ordinary purchases are keyed by
     * their first product ID and reward purchases by their purchase token. An existing key blocks
     * a second success event for the same key. Entries are removed in onConsumeSuccess.
     */
    private static HashMap<String, Purchase> mStaticPurchase = new HashMap<String, Purchase>();
    /**
     * Every added product ID, mapped to null until onQuerySuccess stores its details. A key with a
     * null value is registered but not yet queried, and IAB_purchaseProduct reports that case as
     * SKU_Is_Nil.
     */
    private static HashMap<String, ProductDetails> mStaticSkus = new HashMap<String, ProductDetails>();
    /**
     * Maps a purchase token to the string echoed in the ConsumePurchaseSucceeded message.
     * IAB_consumeProduct fills it and onConsumeSuccess removes the entry.
     */
    private static HashMap<String, String> mFinalizeResponseKeyByToken = new HashMap<String, String>();
    /**
     * The field is replaced with a whole new unmodifiable set and never changed in place, so
     * readers on other threads see either the old set or the new one. An empty set turns reward
     * handling off.
     */
    private static volatile Set<String> mPlayGamesRewardProducts = Collections.emptySet();
    private static volatile String mPlayGamesRewardUnityObject = "";

    public static boolean isDebugMode = false;
    /**
     * Play Store version code. It stays -1 until GetGooglePlayVersion succeeds, and it keeps its
     * last value if a later read fails.
     */
    private static long mGooglePlayStoreVersion = -1;

    public static void IAB_setDebugMode(boolean debugMode)
    {
        isDebugMode = debugMode;
    }

    private static InAppPurchaseManager _instance = null;
    private static final String TAG = "InAppPurchaseManager";

    /**
     * Event types go to native code as nType: positive values mean success and negative values
     * mean failure.
     */
    private static final int AppStore_Event_Exception = -1;

    private static final int AppStore_Event_BillingSupported = 100;
    private static final int AppStore_Event_BillingNotSupported = -100;

    private static final int AppStore_Event_QueryInventorySucceeded = 200;
    private static final int AppStore_Event_QueryInventoryFailed = -200;

    private static final int AppStore_Event_PurchaseSucceeded = 300;
    private static final int AppStore_Event_PurchaseFailed = -300;
    /**
     * Failure sub-codes go as nSubType together with PurchaseFailed. The exception is
     * Purchase_State_Error, which is sent with type PurchaseSucceeded.
     */
    private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
    private static final int AppStore_Event_PurchaseFailed_Throwable = 0;
    private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;
    private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;
    private static final int AppStore_Event_PurchaseFailed_Already_Have = -353;
    private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
    private static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355;

    private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
    private static final int AppStore_Event_ConsumePurchaseFailed = -400;
    private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;

    private static final int AppStore_Event_QueryPurchasesStart = 500;
    private static final int AppStore_Event_QueryPurchasesEnd = 501;

    /*
     * Java message send callback to C++
     */
    public static void nativeInAppPurchaseEvent_Java(int nType, int nSubType, String strMessage) {
        // Every event goes through SafeRunTaskOnUIThread, so native code receives it on the main
        // thread whichever thread raised it. If scheduling throws, the event is only logged and is
        // lost.
        SafeRunTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                nativeInAppPurchaseEvent(nType, nSubType, strMessage);
            }
        });

    }

    /*
     * Reads the installed Google Play Store version code.
     */
    public static void GetGooglePlayVersion() {

        try {
            // This throws when there is no current activity or when the Play Store package is not
            // installed. Both cases are caught, and the previous version value is kept.
            PackageInfo finfo = GetCurrentActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
            mGooglePlayStoreVersion = finfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void IAB_init(String sAppId, String p_sParam) {
        try {
            // Errors thrown inside the task once it runs do not reach the catch below. That catch
            // only sees what escapes SafeRunTaskOnUIThread itself.
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GetGooglePlayVersion();
                    // The listener is registered before build, so anything build triggers already
                    // has a receiver.
                    GoogleBillingManager.getInstance().SetMufGoogleBillingListener(instance())
                            .build(GetCurrentActivity());
                }
            });

        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_init unkown error");
            }
        }
    }

    /**
     * @param sku the product identifier
     */
    public static void IAB_addSku(final String sku) {
        try {
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Adding a product twice does nothing. Without this check, put(sku, null)
                    // would erase details already stored by a query, and purchases of that product
                    // would then fail with SKU_Is_Nil.
                    if (mStaticSkus.containsKey(sku)) {
                        return;
                    }
                    mStaticSkus.put(sku, null);
                    GoogleBillingManager.getInstance().AddSku(sku);
                }
            });
        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_addSku unkown error");
            }
        }
    }

    public static void IAB_IsSubscriptionSupport() {
        try {
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingManager.getInstance().isSubscriptionSupport();
                }
            });
        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_IsSubscriptionSupport unkown error");
            }
        }
    }

    /**
     * @param sku the product identifier
     */
    public static void IAB_AddSubscription(final String sku) {
        try {
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Subscriptions share the same map as in-app products, so an ID registered
                    // first as one kind is never registered as the other.
                    if (mStaticSkus.containsKey(sku))
                        return;
                    mStaticSkus.put(sku, null);
                    GoogleBillingManager.getInstance().AddSubscription(sku);
                }
            });

        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_AddSubscription unkown error");
            }
        }
    }

    /**
     * Queries the store for the details of the added products.
     */
    public static void IAB_queryInventory() {
        try {
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingManager.getInstance().queryInventory();
                }
            });
        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_queryInventory unkown error");
            }
        }
    }

    /**
     * Parses a comma-separated list and drops blank entries, so " a, ,b " becomes {"a","b"}. A
     * null or empty list clears the set, which turns reward handling off, and a null object name
     * is stored as "". Runs on the caller's thread.
     */
    public static void IAB_setPlayGamesRewardProducts(String p_sUnityObject, String p_sProductCsv) {
        HashSet<String> productSet = new HashSet<String>();
        if (p_sProductCsv != null && !p_sProductCsv.isEmpty()) {
            String[] items = p_sProductCsv.split(",");
            for (String item : items) {
                String productId = item.trim();
                if (!productId.isEmpty()) {
                    productSet.add(productId);
                }
            }
        }

        mPlayGamesRewardUnityObject = (p_sUnityObject == null) ? "" : p_sUnityObject;
        mPlayGamesRewardProducts = Collections.unmodifiableSet(productSet);
    }

    public static void IAB_queryPlayGamesRewards() {
        // Nothing to look for when no reward products are configured.
        if (mPlayGamesRewardProducts.isEmpty()) {
            return;
        }

        SafeRunTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                GoogleBillingManager.getInstance().queryInAppPurchases(new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        // A failed query or a null list is dropped without any native event.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchaseList != null) {
                            for (Purchase purchase : purchaseList) {
                                // Non-reward purchases return false from this call and are skipped
                                // here. They are not sent on as ordinary purchases.
                                handlePlayGamesRewardPurchase(purchase);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void IAB_queryPurchases() {
        try {
            SafeRunTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingManager.getInstance().queryPurchases();
                }
            });

        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, th.getMessage());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, "IAB_queryPurchases unkown error");
            }
        }
    }

    /**
     * @param sku the product identifier
     */
    public static void IAB_purchaseProduct(String sku, String p_sPayload) {
        // Unlike the other entry points, this runs on the caller's thread. The checks run in
        // order: already owned (in-app only), never added (-351), added but not queried (-352).
        try {
            if (GoogleBillingManager.getInstance().IsSubscription(sku)) {
                GetGooglePlayVersion();
            }

            // An unconsumed in-app product cannot be bought again
            if (findPurchaseBySku(sku) != null && !GoogleBillingManager.getInstance().IsSubscription(sku)) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed,
                        AppStore_Event_PurchaseFailed_Already_Have, sku);
                return;
            }

            if (!mStaticSkus.containsKey(sku)) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_No_Such_SKU,
                        sku);
                return;
            }

            ProductDetails skuDetails = mStaticSkus.get(sku);
            if (skuDetails == null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_SKU_Is_Nil,
                        sku);
                return;
            }

            GoogleBillingManager.getInstance().purchase(GetCurrentActivity(), skuDetails, p_sPayload);
        } catch (Throwable th) {
            if (th.getMessage() != null) {
                // Uses th.toString(), which gives the exception class plus its message, whenever a
                // message exists.
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, th.toString());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, "IAB_purchaseProduct exception");
            }
        }
    }

    /**
     * @param p_sSku the product identifier, or a purchase token prefixed with a finalize action
     */
    public static void IAB_consumeProduct(String p_sSku) {
        try {
            String sFinalizeAction = "";
            String sSku = p_sSku;

            // Backward compatible for legacy native callers: IAB_consumeProduct("sku")
            // Unity / new flows can pass a token with a finalize prefix.
            if (sSku != null && sSku.startsWith("consume:")) {
                sFinalizeAction = FINALIZE_ACTION_CONSUME;
                sSku = sSku.substring("consume:".length());
            } else if (sSku != null && sSku.startsWith("acknowledge:")) {
                sFinalizeAction = FINALIZE_ACTION_ACKNOWLEDGE;
                sSku = sSku.substring("acknowledge:".length());
            }

            // A key lookup first, then a search by product ID. A token therefore resolves only for
            // purchases stored under their token, as reward purchases are; ordinary purchases are
            // stored under their SKU and must be named by it.
            Purchase purchase = mStaticPurchase.get(sSku);

            if (purchase == null) {
                purchase = findPurchaseBySku(sSku);
            }

            if (purchase == null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed,
                        AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase, p_sSku);
                return;
            }

            // For example, "consume:T1" records T1 to T1, while a plain "gem_pack" records its
            // purchase's token to "gem_pack".
            String sPurchaseToken = purchase.getPurchaseToken();

            // Remember what to echo back once this token is finalized: the token for prefixed calls, else the SKU.
            mFinalizeResponseKeyByToken.put(sPurchaseToken, sFinalizeAction.length() > 0 ? sPurchaseToken : sSku);

            // Only the acknowledge prefix acknowledges. Both the consume prefix and an unprefixed
            // call consume.
            if (FINALIZE_ACTION_ACKNOWLEDGE.equals(sFinalizeAction)) {
                GoogleBillingManager.getInstance().acknowledgeProduct(purchase);
            } else {
                // Default keeps old behavior.
                GoogleBillingManager.getInstance().comsumeProduct(purchase);
            }

        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, 0, th.toString());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, 0, "IAB_consumeProduct exception");
            }

        }
    }

    /**
     * With an activity, runOnUiThread runs the task at once if already on the UI thread and posts
     * it otherwise. Without an activity, the task runs inline on the main thread or is posted to
     * the main looper. Throwables from scheduling, and from a task that runs at once, are logged
     * and not rethrown.
     */
    private static void SafeRunTaskOnUIThread(Runnable mainTask) {
        try {
            Activity fCurrentActivity = GetCurrentActivity();

            if (fCurrentActivity != null) {
                fCurrentActivity.runOnUiThread(mainTask);
            } else {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    mainTask.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(mainTask);
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "SafeRunTaskOnUIThread, Throwable: " + th.toString());
        }
    }

    private static Activity GetCurrentActivity() {
        Activity fCurrentActivity = null;

        // 1st: Trying to get the Activity when playing Unity
        try {
            // Outside Unity this throws ClassNotFoundException, which is logged as a warning
            // before falling back to ActivityUtil.
            Class fClass = Class.forName("com.unity3d.player.UnityPlayer");

            if (fClass != null) {
                Field fField = fClass.getDeclaredField("currentActivity");
                fField.setAccessible(true);
                // currentActivity is read as a static field, so the object argument passed to get
                // is ignored.
                fCurrentActivity = (Activity) fField.get(fClass);
            }
        } catch (Throwable th) {
            Log.w(TAG, "GetCurrentActivity, 1, Throwable: " + th.toString());
        }

        if (fCurrentActivity != null) {
            return fCurrentActivity;
        }

        // 2nd: Fall back to the SDK's activity tracker
        try {
            fCurrentActivity = ActivityUtil.getInstance().getCurrentActivity();
        } catch (Throwable th) {
            Log.e(TAG, "GetCurrentActivity, 2, Throwable: " + th.toString());
        }

        // This can be null when neither source has an activity, and callers such as
        // IAB_purchaseProduct pass it on as it is.
        return fCurrentActivity;
    }

    /**
     * Created on first use and then reused. IAB_init registers this same object as the billing
     * listener.
     */
    public static InAppPurchaseManager instance() {
        if (_instance == null) {
            _instance = new InAppPurchaseManager();
        }
        return _instance;
    }

    /**
     * The only caller is nativeInAppPurchaseEvent_Java, which always calls it from inside a
     * scheduled task.
     */
    private static native void nativeInAppPurchaseEvent(int nType, int nSubType, String strMessage);

    public InAppPurchaseManager() {
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect uses the same event type as a setup failure, with subtype 0.
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, "Service Disconnected");
    }

    @Override
    public void onSetupFailed(String message) {
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, message);
    }

    /**
     * @param lstSkuDetails the queried products; their sku/price/title/desc are sent to native code as JSON
     */
    @Override
    public void onQuerySuccess(List<ProductDetails> lstSkuDetails) {
        try {
            JSONObject jsonParam = new JSONObject();
            JSONArray jsonSkus = new JSONArray();

            for (ProductDetails skuItem : lstSkuDetails) {
                String sPrice = "";
                String sCurrencyCode = "";
                long lAmountMicros = 0;

                if (BillingClient.ProductType.SUBS.equals(skuItem.getProductType())) {
                    ProductDetails.PricingPhase selectedPhase = GoogleBillingManager.selectDisplayPricingPhase(skuItem);
                    if (selectedPhase == null) {
                        nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0,
                                "No eligible subscription offer for " + skuItem.getProductId());
                        return;
                    }

                    sPrice = selectedPhase.getFormattedPrice();
                    sCurrencyCode = selectedPhase.getPriceCurrencyCode();
                    lAmountMicros = selectedPhase.getPriceAmountMicros();
                } else {
                    ProductDetails.OneTimePurchaseOfferDetails selectedOffer = GoogleBillingManager
                            .selectOneTimeOffer(skuItem);
                    if (selectedOffer == null) {
                        nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0,
                                "No eligible one-time offer for " + skuItem.getProductId());
                        return;
                    }

                    sPrice = selectedOffer.getFormattedPrice();
                    sCurrencyCode = selectedOffer.getPriceCurrencyCode();
                    lAmountMicros = selectedOffer.getPriceAmountMicros();
                }

                // Storing the details here is what lets IAB_purchaseProduct buy this product.
                mStaticSkus.put(skuItem.getProductId(), skuItem);
                JSONObject skuParam = new JSONObject();
                skuParam.put("sku", skuItem.getProductId());
                skuParam.put("price", sPrice);
                skuParam.put("title", skuItem.getTitle());
                skuParam.put("desc", skuItem.getDescription());
                skuParam.put("currencyCode", sCurrencyCode);
                // Micros are millionths of the currency unit, so a price of 0.99 gives 990000,
                // sent as the string "990000".
                skuParam.put("priceAmountMicros", String.valueOf(lAmountMicros));
                jsonSkus.put(skuParam);
            }

            jsonParam.put("skus", jsonSkus);

            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventorySucceeded, 0, jsonParam.toString());
        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, th.toString());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, "onPurchaseSuccess exception");
            }
        }
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        try {
            if (handlePlayGamesRewardPurchase(purchase)) {
                return;
            }

            List<String> products = purchase.getProducts();
            if (products == null || products.isEmpty()) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, "Purchase products is empty");
                return;
            }

            String sku = products.get(0);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("signature", purchase.getSignature());
            jsonParam.put("sku", sku);//产品id
            jsonParam.put("timeStamp", purchase.getPurchaseTime());//发起时间
            jsonParam.put("originalJson", purchase.getOriginalJson());//json

            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            String sObfuscatedAccountId = "";
            String sObfuscatedProfileId = "";
            if (accountIdentifiers != null) {
                if (accountIdentifiers.getObfuscatedAccountId() != null) {
                    sObfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
                }
                if (accountIdentifiers.getObfuscatedProfileId() != null) {
                    sObfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
                }
            }

            // Joins account and profile identifiers, with absent ones as empty strings. Account
            // "a1" with no profile gives "a1_", and neither gives "_".
            jsonParam.put("developerPayload", sObfuscatedAccountId + "_" + sObfuscatedProfileId);//developerPayload 词段
            // JSONObject.NULL keeps the key as JSON null. Putting a Java null would leave the key
            // out.
            jsonParam.put("orderId", purchase.getOrderId() == null ? JSONObject.NULL : purchase.getOrderId());//订单Id
            String jsonMsg = jsonParam.toString();

            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded,
                        AppStore_Event_PurchaseFailed_Purchase_State_Error, jsonMsg);
            } else {

                if (!mStaticPurchase.containsKey(sku)) {
                    mStaticPurchase.put(sku, purchase);
                    nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, 0, jsonMsg);
                }
            }

        } catch (Throwable th) {
            if (th.getMessage() != null) {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, th.toString());
            } else {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, "onPurchaseSuccess exception");
            }

        }

    }

    /**
     * Returns true for any single-product purchase whose ID is a configured reward product, even
     * when nothing is sent, so callers skip their normal handling. Multi-product purchases return
     * false. A message is sent only when the purchase is PURCHASED and not yet acknowledged, and
     * at most once per token.
     */
    private static boolean handlePlayGamesRewardPurchase(Purchase purchase) {
        if (purchase == null || mPlayGamesRewardProducts.isEmpty()) {
            return false;
        }

        List<String> products = purchase.getProducts();
        if (products == null || products.size() != 1 || !mPlayGamesRewardProducts.contains(products.get(0))) {
            return false;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            try {
                String sPurchaseToken = purchase.getPurchaseToken();
                if (sPurchaseToken == null || sPurchaseToken.length() == 0) {
                    Log.e(TAG, "handlePlayGamesRewardPurchase: purchase token is empty");
                    return true;
                }

                if (!mStaticPurchase.containsKey(sPurchaseToken)) {
                    // Stored before sending. If the reflective call fails, the entry stays, so a
                    // later delivery does not retry, but IAB_consumeProduct can still finalize it
                    // by token.
                    mStaticPurchase.put(sPurchaseToken, purchase);

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("sku", products.get(0));
                    jsonParam.put("purchaseToken", sPurchaseToken);
                    jsonParam.put("signature", purchase.getSignature());
                    jsonParam.put("timeStamp", purchase.getPurchaseTime());
                    jsonParam.put("originalJson", purchase.getOriginalJson());
                    // A null order ID makes JSONObject.put remove the key, so the message then has
                    // no orderId field.
                    jsonParam.put("orderId", purchase.getOrderId());
                    jsonParam.put("quantity", purchase.getQuantity());

                    Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                    Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class,
                            String.class);
                    // The null receiver works because UnitySendMessage is a static method. The
                    // message goes to the configured object's OnPlayGamesRewardPurchase.
                    unitySendMessage.invoke(null, mPlayGamesRewardUnityObject, "OnPlayGamesRewardPurchase",
                            jsonParam.toString());
                }
            } catch (Throwable th) {
                Log.e(TAG, "handlePlayGamesRewardPurchase: " + th.toString());
            }
        }

        return true;
    }

    @Override
    public void onSetupSuccess() {
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingSupported, 0, "");
    }

    @Override
    public void onConsumeSuccess(String purchaseToken) {
        if (purchaseToken == null)
            return;

        Purchase purchase = mStaticPurchase.remove(purchaseToken);
        String sFinalizeResponseKey = mFinalizeResponseKeyByToken.remove(purchaseToken);

        // Purchases stored under their SKU are found by matching the finalized token.
        String sSkuEchoFallback = null;
        if (purchase == null) {
            for (Map.Entry<String, Purchase> entry : mStaticPurchase.entrySet()) {
                Purchase p = entry.getValue();
                if (p != null && purchaseToken.equals(p.getPurchaseToken())) {
                    sSkuEchoFallback = entry.getKey();
                    break;
                }
            }

            if (sSkuEchoFallback != null) {
                mStaticPurchase.remove(sSkuEchoFallback);
            }
        }

        String sEcho = sSkuEchoFallback != null ? sSkuEchoFallback : purchaseToken;
        if (sFinalizeResponseKey != null)
            sEcho = sFinalizeResponseKey;

        nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseSucceeded, 0, sEcho);
    }

    @Override
    public void onAcknowledgeSuccess(String purchaseToken) {
        // Reuse onConsumeSuccess path so both finalize actions share the same cleanup logic.
        onConsumeSuccess(purchaseToken);
    }

    /**
     * Linear scan of stored purchases. If several contain the product ID, HashMap iteration order
     * decides which one is returned.
     */
    private static Purchase findPurchaseBySku(String sku) {
        if (sku == null)
            return null;

        for (Purchase p : mStaticPurchase.values()) {
            if (p == null)
                continue;

            if (p.getProducts().contains(sku))
                return p;
        }

        return null;
    }

    @Override
    public void onFail(GoogleBillingTag tag, int errorCode, String errorMessage) {
        if (tag == GoogleBillingTag.QUERY) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, errorCode, errorMessage);
        } else if (tag == GoogleBillingTag.PURCHASE) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, errorCode, errorMessage);
        } else if (tag == GoogleBillingTag.SETUP) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, errorCode, errorMessage);
        } else if (tag == GoogleBillingTag.COMSUME) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, errorCode, errorMessage);
        }
    }

    @Override
    public void onError(GoogleBillingTag tag, String errorMessage) {
        onFail(tag, 0, errorMessage);

    }

    @Override
    public void onQueryPurchaseStart(boolean isSubs) {
        if (isSubs) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryPurchasesStart, 1, "onQueryPurchaseStart:is subs");
        } else {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryPurchasesStart, 0, "onQueryPurchaseStart:is inapp");
        }
    }

    @Override
    public void onQueryPurchaseEnd(boolean isSubs) {
        if (isSubs) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryPurchasesEnd, 1, "onQueryPurchaseEnd:is subs");
        } else {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryPurchasesEnd, 0, "onQueryPurchaseEnd:is inapp");
        }
    }
}
