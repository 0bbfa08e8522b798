/*
 * Wraps the Google Play Billing client in one shared instance that registers product ids,
 * connects, lists catalog details and owned purchases, and runs the buy, consume and acknowledge
 * steps. build creates the client once and starts a connection. Each successful setup then runs
 * queryInventory, which asks for details of every registered in-app and subscription id and
 * replays owned purchases to the registered MufGoogleBillingListener. Purchase, consume and
 * acknowledge act only while the client is ready, and report problems to that listener with a
 * GoogleBillingTag. Ids and the listener should be set before build, because queryInventory reads
 * the id lists when it runs.
 */
package com.weltara.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GoogleBillingManager {
    private static final String TAG = "MufSDK";

    /**
     * Created eagerly when the class loads. build returns it and synchronizes on it rather than on
     * this, so calls made through any reference share one lock.
     */
    private static final GoogleBillingManager Instance = new GoogleBillingManager();

    public static GoogleBillingManager getInstance() {
        return Instance;
    }

    /**
     * Tells the listener which operation an error or failure came from, and TAG holds a lowercase
     * label. COMSUME is also used for acknowledge errors.
     */
    public enum GoogleBillingTag {
        QUERY("query"),
        PURCHASE("purchase"),
        SETUP("setup"),
        COMSUME("comsume");

        public String TAG;
        GoogleBillingTag(String tag){
            TAG = tag;
        }
    }

    /**
     * Client for the Google Play Billing service.
     */
    private volatile BillingClient mBillingClient;

    private final String mTag = "GoogleBillingManager";
    /**
     * Ensures at most one connection attempt is pending at a time. It is cleared when the client
     * is found ready, when setup finishes, on disconnect, or when startConnection throws.
     */
    private final AtomicBoolean mConnectionInProgress = new AtomicBoolean(false);

    /**
     * Volatile because billing callbacks read it on other threads. Every callback checks for null,
     * so while no listener is set, events are silently dropped.
     */
    volatile MufGoogleBillingListener mMufGoogleBillingListener = null ;

    public MufGoogleBillingListener getMufGoogleBillingListener(){
        return mMufGoogleBillingListener;
    }

    /**
     * Ids registered for one-time products and for subscriptions. Each is kept free of duplicates
     * by its add method, and both are read by queryInventory and IsSubscription.
     */
    List<String> mSkuList = new ArrayList<String>();
    List<String> mSubscriptionList = new ArrayList<String>();

    /**
     * Linear scan with exact, case-sensitive matching, so adding "coin_100" twice keeps one entry,
     * while "Coin_100" becomes a second entry.
     */
    public void AddSku(String sku){
        for (String str:mSkuList){
            if(str.compareTo(sku) == 0){
                return;
            }
        }
        mSkuList.add(sku);
    }
    public void AddSubscription(String sub){
        for (String str:mSubscriptionList){
            if(str.compareTo(sub) == 0){
                return;
            }
        }
        mSubscriptionList.add(sub);
    }
    /**
     * Exact match against registered subscription ids only. comsumeProduct relies on it, so a
     * subscription id that was never added is treated as an in-app product and consumed.
     */
    public boolean IsSubscription(String sub){
        for (String str:mSubscriptionList){
            if(str.compareTo(sub) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns this for chaining, for example
     * getInstance().SetMufGoogleBillingListener(l).build(activity).
     */
    public GoogleBillingManager SetMufGoogleBillingListener(MufGoogleBillingListener listener){
        this.mMufGoogleBillingListener = listener;
        return this;
    }

    public GoogleBillingManager() {
    }

    private MufPurchasesListener mMufPurchasesListener = new MufPurchasesListener();

    public GoogleBillingManager build(Activity activity){

        // With no activity, no client is created, and the SETUP error is the only result.
        if(activity == null){
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.SETUP, "Activity is nil");
            }
            return Instance;
        }
        // Double-checked creation that relies on mBillingClient being volatile. Only the first
        // successful build creates the client, and later calls reuse it even when given a
        // different activity.
        if(mBillingClient== null){
            synchronized(Instance){
                if(mBillingClient== null){
                    //初始化Google内购
                    PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build();
                    // Purchase updates from launched billing flows go to mMufPurchasesListener.
                    // Pending one-time purchases are allowed, and the library may reconnect on its
                    // own.
                    mBillingClient = BillingClient.newBuilder(activity)
                            .setListener(mMufPurchasesListener)
                            .enablePendingPurchases(params)
                            .enableAutoServiceReconnection()
                            .build();
                }
            }
        }

        synchronized(Instance){
            // startConnection returns true only when the client was already ready. When it returns
            // false, any connection it started reports success later through
            // onBillingSetupFinished, which itself calls onSetupSuccess and queryInventory, so
            // those calls are not made twice.
            if (startConnection()) {
                Log.d(TAG, mTag + ", build, BillingClient is already ready");
                if(mMufGoogleBillingListener != null){
                    mMufGoogleBillingListener.onSetupSuccess();
                }
                // Successfully started service connection.
                queryInventory();
            }

            return Instance;
        }



    }

    /**
     * Runs the whole refresh only if connected. Otherwise executeServiceRequest drops the request
     * after starting a connection, and the setup callback calls queryInventory again once setup
     * succeeds.
     */
    public void queryInventory(){
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null){
                    if(mMufGoogleBillingListener != null){
                        mMufGoogleBillingListener.onError(GoogleBillingTag.QUERY, "mBillingClient is nil");
                    }
                    return;
                }

                // Empty id lists are skipped, so no details request is sent with an empty product
                // list.
                if(!mSkuList.isEmpty()){
                    queryProductDetails(mSkuList, BillingClient.ProductType.INAPP);
                }
                if(!mSubscriptionList.isEmpty()){
                    queryProductDetails(mSubscriptionList, BillingClient.ProductType.SUBS);
                }

                // Owned purchases are queried even when no ids are registered.
                queryPurchases();

            }
        };

        executeServiceRequest(queryToExecute);
    }


    /**
     * Builds one Product entry per id, all with the same type, so in-app and subscription ids need
     * separate calls. Details arrive asynchronously at a fresh MufProductDetailListener. Callers
     * must have checked that mBillingClient is not null.
     */
    private void queryProductDetails(List<String> skuList, String productType){
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        mBillingClient.queryProductDetailsAsync(params, new MufProductDetailListener());
    }

    /**
     * Runs the request only when the billing client is connected.
     */
    private void executeServiceRequest(Runnable runnable) {
        // A runnable that is not run here is not queued; it is simply dropped.
        if (startConnection()) {
            runnable.run();
        }
    }

    /**
     * Sends two independent asynchronous queries, for in-app items and for subscriptions. Each
     * successful result is replayed as onQueryPurchaseStart(isSubs), one onPurchaseSuccess per
     * owned purchase, then onQueryPurchaseEnd(isSubs). The two batches may arrive in either order.
     * A non-OK code sends onFail with the QUERY tag for that type only, and a null list reports
     * nothing.
     */
    public void queryPurchases() {
        PurchasesResponseListener purchasesResponseListener =  new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                if(mMufGoogleBillingListener != null){
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        mMufGoogleBillingListener.onFail(GoogleBillingTag.QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        return;
                    }
                    if(list != null){
                        // false marks the in-app batch; the subscription listener below passes
                        // true.
                        mMufGoogleBillingListener.onQueryPurchaseStart(false);
                        for (Purchase purchase : list) {
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }
                        mMufGoogleBillingListener.onQueryPurchaseEnd(false);
                    }
                }
            }
        };
        queryPurchases(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener);

        PurchasesResponseListener subsPurchasesResponseListener =  new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                if(mMufGoogleBillingListener != null){
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        mMufGoogleBillingListener.onFail(GoogleBillingTag.QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        return;
                    }
                    if(list != null){
                        mMufGoogleBillingListener.onQueryPurchaseStart(true);

                        for (Purchase purchase : list) {
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }

                        mMufGoogleBillingListener.onQueryPurchaseEnd(true);
                    }
                }
            }
        };
        queryPurchases(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), subsPurchasesResponseListener);

    }

    /**
     * Gives the caller the raw in-app result. A null listener is ignored, and if the client is not
     * ready the listener is never called.
     */
    public void queryInAppPurchases(final PurchasesResponseListener responseListener) {
        if(responseListener == null){
            return;
        }
        queryPurchases(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), responseListener);

    }

    /**
     * Queries purchases of the given type. If the client is not ready, only starts a connection.
     */
    private void queryPurchases(QueryPurchasesParams query, PurchasesResponseListener listener) {

        // Does nothing when the client was never built, and when the client is not ready it only
        // starts a connection without queuing the query. In both cases the listener receives no
        // callback.
        if(mBillingClient == null){
            return;
        }
        if (!mBillingClient.isReady()) {
            startConnection();
            return;
        }

        mBillingClient.queryPurchasesAsync(query, listener);
    }


    /**
     * Start a connection to the Google Play Store. This just connects to the service and does not
     * execute any other operations.
     */
    private boolean startConnection() {
        // Returns true only if the client is ready at the time of the call. Every other path
        // returns false, including the one that has just begun connecting, whose outcome arrives
        // later through the state listener.
        if(mBillingClient == null){
            Log.e(TAG, mTag+", startConnection, BillingClient is null");
            return  false;
        }
        if (mBillingClient.isReady()) {
            // Clearing the flag whenever the client is seen ready lets a new attempt start after a
            // later disconnect.
            mConnectionInProgress.set(false);
            return true;
        }

        // compareAndSet lets only one caller register a state listener. Concurrent callers log and
        // return false instead of starting parallel connections.
        if(!mConnectionInProgress.compareAndSet(false, true)){
            Log.d(TAG, mTag+", startConnection, connection is already in progress");
            return false;
        }

        Log.d(TAG, mTag+", startConnection...");
        try{
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    mConnectionInProgress.set(false);
                    Log.w(TAG, mTag +", startConnection, onBillingServiceDisconnected");

                    if(mMufGoogleBillingListener != null){
                        mMufGoogleBillingListener.onBillingServiceDisconnected();
                    }

                }
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Cleared before the result is handled, so after a failed setup the next call
                    // can try again.
                    mConnectionInProgress.set(false);

                    int code = billingResult.getResponseCode();
                    if (code == BillingClient.BillingResponseCode.OK) {

                        Log.d(TAG, mTag +", startConnection, BillingClient setup succeeded");
                        if(mMufGoogleBillingListener != null){
                            mMufGoogleBillingListener.onSetupSuccess();
                        }
                        // Runs after every successful setup, including reconnections, so catalog
                        // details and owned purchases are refreshed each time.
                        queryInventory();

                    } else {
                        String msg = billingResult.getDebugMessage();
                        // Guards against a null debug message so the listener receives an empty
                        // string.
                        if(msg == null){
                            msg = "";
                        }
                        Log.w(TAG, mTag +", startConnection, BillingClient setup failed, code: "+code+", message: "+msg);
                        if(mMufGoogleBillingListener != null){
                            mMufGoogleBillingListener.onSetupFailed(msg);
                        }
                    }
                }
            });
        }catch (RuntimeException e){
            // Without this reset, the flag would stay set after a thrown exception, and every
            // later startConnection would report a connection in progress.
            mConnectionInProgress.set(false);
            Log.e(TAG,  mTag +", startConnection failed", e);
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onSetupFailed(e.toString());
            }
        }

        return false;
    }

    /**
     * Only the first product of the purchase decides the path. A registered subscription is
     * reported as consumed with its token and is never sent to the service. Any other purchase is
     * consumed asynchronously, with the result going to a new MufConsumeProductListener. That path
     * requires a connection that is ready at call time; otherwise it reports an error, and a
     * connection may have been started, so the caller has to retry.
     */
    public void comsumeProduct(Purchase purchase){

        if(purchase == null){
            Log.e(TAG, mTag +", comsumeProduct, purchase is null");
            return;
        }

        if (mBillingClient == null) {
            Log.e(TAG, mTag+", comsumeProduct, BillingClient is null");
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is nil");
            }
            return;
        }

        // A purchase with no products cannot be classified, so it is rejected before any service
        // call.
        List<String> products = purchase.getProducts();
        if(products == null || products.isEmpty()){
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "Purchase products is empty");
            }
            return ;
        }
        String sku = products.get(0);
        boolean isSubs = IsSubscription(sku);

        Log.d(TAG, mTag +", comsumeProduct, sku: " +sku+", isSubs: "+isSubs+", signature: "+purchase.getSignature());


        if (isSubs) {
            // Subscriptions are not consumed; report success directly.
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onConsumeSuccess(purchase.getPurchaseToken());
            }
        } else {
            if(!startConnection()){
                Log.e(TAG, mTag+", comsumeProduct, startConnection failed");
                if(mMufGoogleBillingListener != null){
                    mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
                }
                return;
            }

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.consumeAsync(consumeParams, new MufConsumeProductListener());
        }
    }

    public void acknowledgeProduct(Purchase purchase){

        if(purchase == null){
            Log.e(TAG, mTag +", acknowledgeProduct, purchase is null");
            return;
        }
        // An already acknowledged purchase succeeds at once, without checking the client or the
        // connection.
        if (purchase.isAcknowledged()) {
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onAcknowledgeSuccess(purchase.getPurchaseToken());
            }
            //already acknowledged.
        } else {

            if(mBillingClient == null){
                if(mMufGoogleBillingListener != null){
                    mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is nil");
                }
                return;
            }

            // Like comsumeProduct, this fails immediately unless the client is already ready, and
            // it reports the failure with the COMSUME tag.
            if(!startConnection()){
                if(mMufGoogleBillingListener != null){
                    mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
                }
                return;
            }

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    // Only an OK code counts as success. Every other code is forwarded to onFail
                    // with the library's code and debug message.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        if(mMufGoogleBillingListener != null){
                            mMufGoogleBillingListener.onAcknowledgeSuccess(purchase.getPurchaseToken());
                        }
                    }else {
                        if(mMufGoogleBillingListener != null){
                            mMufGoogleBillingListener.onFail(GoogleBillingTag.COMSUME, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }

                }
            };

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

        }
    }

    public void purchase(Activity activity, ProductDetails productDetails, String devLoad){

        if(activity == null || productDetails == null){
            if(mMufGoogleBillingListener != null){
                String msg = activity == null? "Activity is nil" : "ProductDetails is nil";
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, msg);
            }
            return;
        }

        if(mBillingClient == null){
            Log.e(TAG, mTag+", purchase, BillingClient is null");
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is nil");
            }
            return;
        }

        if(!startConnection()){
            Log.e(TAG, mTag+", purchase, startConnection failed");
            if(mMufGoogleBillingListener != null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
            }
            return;
        }

        // A null payload becomes empty. An empty payload fails JSON parsing, so both ids stay
        // empty and neither is attached.
        if(devLoad == null){
            devLoad = "";
        }

        String obfuscatedAccountId = "";
        String obfuscatedProfileId = "";
        try{
            JSONObject jsonObject = new JSONObject(devLoad);
            // With both keys, the account id is zone and account joined by an underscore, for
            // example {"zone_id":"3","account_id":"778"} gives "3_778". Valid JSON without both
            // keys sends the whole JSON text as the account id.
            if(jsonObject.has("zone_id") && jsonObject.has("account_id")){
                String zoneId = jsonObject.getString("zone_id");
                String accountId = jsonObject.getString("account_id");
                String accountIds[] = new String[] {zoneId, accountId};
                obfuscatedAccountId = String.join("_", accountIds);
            } else {
                obfuscatedAccountId = devLoad;
            }
            // Both flow_id and s are needed; for example flow_id "f9" and s "5" give the profile
            // id "f9_5". If either is missing, no profile id is sent.
            if(jsonObject.has("flow_id") && jsonObject.has("s")){
                String flowId = jsonObject.getString("flow_id");
                String maxCount = jsonObject.getString("s");
                String profileIds[] = new String[] {flowId, maxCount};
                obfuscatedProfileId = String.join("_", profileIds);
            }
        }catch (Exception e){
            Log.e(TAG, mTag+", purchase, parse devLoad json error, use the old method.  "+e.toString());
            // Payloads that are not JSON are split by length. 120 characters or more sends no
            // account id. From 64 to 119 characters, the first 60 go to the account id and the
            // rest to the profile id. Shorter payloads are used whole as the account id.
            if(devLoad.length() >= 120){
                // Too long to pass on; send no ids.
                obfuscatedAccountId = "";
            }
            else if(devLoad.length() >= 64){
                // Split the payload across the account id and the profile id.
                obfuscatedAccountId = devLoad.substring(0, 60);
                // For example, a 100-character payload gives the account id characters 0 to 59 and
                // the profile id characters 60 to 99 (40 characters).
                int length = devLoad.length() - 60;
                length = (length >= 60)?60:length;
                obfuscatedProfileId = devLoad.substring(60, 60+length);
            }


            else if(obfuscatedAccountId.isEmpty()){
                // Keep an account id already parsed before the error.
                obfuscatedAccountId = devLoad;
            }
        }

        Log.d(TAG, mTag+", purchase, sku: "+productDetails.getProductId());
        Log.d(TAG, mTag+", purchase, obfuscated accountid: "+obfuscatedAccountId);
        Log.d(TAG, mTag+", purchase, obfuscated profileid: "+obfuscatedProfileId);

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
        // A subscription cannot be launched without an offer token, so a missing offer reports an
        // error and no flow starts. For one-time products, a token is attached only when one is
        // present and not empty.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            ProductDetails.SubscriptionOfferDetails offerDetails = selectSubscriptionOffer(productDetails);
            if (offerDetails == null) {
                if(mMufGoogleBillingListener != null){
                    mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,
                            "No eligible subscription offer for " + productDetails.getProductId());
                }
                return;
            }
            productDetailsParamsBuilder.setOfferToken(offerDetails.getOfferToken());
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = selectOneTimeOffer(productDetails);
            if (offerDetails != null && offerDetails.getOfferToken() != null
                    && !offerDetails.getOfferToken().isEmpty()) {
                productDetailsParamsBuilder.setOfferToken(offerDetails.getOfferToken());
            }
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(productDetailsParamsBuilder.build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        // Empty ids are left off the flow parameters entirely, so no blank value is sent.
        if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
            billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
            billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
        }

        // Launch the billing flow
        mBillingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());

    }

    /**
     * Prefers the single one-time offer, falls back to the first entry of the offer list, and
     * returns null when neither exists.
     */
    static ProductDetails.OneTimePurchaseOfferDetails selectOneTimeOffer(ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }
        ProductDetails.OneTimePurchaseOfferDetails defaultOffer = productDetails.getOneTimePurchaseOfferDetails();
        if (defaultOffer != null) {
            return defaultOffer;
        }

        List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList =
                productDetails.getOneTimePurchaseOfferDetailsList();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
            return null;
        }

        return offerDetailsList.get(0);
    }

    /**
     * Returns the first offer whose offer id is null, which is the base plan. If every offer has
     * an id, the first offer is used, and null is returned when the product has no offers.
     */
    static ProductDetails.SubscriptionOfferDetails selectSubscriptionOffer(ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
            return null;
        }

        // Prefer the base plan (no offer id).
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
            if (offerDetails.getOfferId() == null) {
                return offerDetails;
            }
        }

        return offerDetailsList.get(0);
    }

    /**
     * Uses the same offer that purchase would choose, and returns its first infinitely recurring
     * phase; otherwise it returns the last phase. For example, [free trial, monthly recurring]
     * gives the monthly phase, and [intro, fixed] with no infinite phase gives fixed.
     */
    static ProductDetails.PricingPhase selectDisplayPricingPhase(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails offerDetails = selectSubscriptionOffer(productDetails);
        if (offerDetails == null || offerDetails.getPricingPhases() == null
                || offerDetails.getPricingPhases().getPricingPhaseList() == null) {
            return null;
        }

        List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
        if (pricingPhases.isEmpty()) {
            return null;
        }

        for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
            if (pricingPhase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                return pricingPhase;
            }
        }

        return pricingPhases.get(pricingPhases.size() - 1);
    }

    /**
     * Returns false while no client exists, and true only for an OK code. The log line calls
     * isFeatureSupported a second time just to print the code.
     */
    public  boolean isSubscriptionSupport()
    {

        boolean isSubscriptionSupport = false;

        if (mBillingClient != null) {

            BillingResult billingResult = mBillingClient
                    .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                isSubscriptionSupport = true;
            }

            Log.d("PaymentManager", "isSubscriptionSupport() =" + isSubscriptionSupport+" code ="+mBillingClient
                    .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }

        return isSubscriptionSupport;

    }
}
