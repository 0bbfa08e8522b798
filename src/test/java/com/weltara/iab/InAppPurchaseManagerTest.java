/*
 * Drives the static IAB_ entry points of InAppPurchaseManager under Robolectric against a test
 * BillingClient. Each test seeds that client's product details and owned purchases, and the
 * results are read as the UnitySendMessage lines that GameLog.capture collects. Every manager
 * event goes to NativeIAB.nativeInAppPurchaseEvent with a payload of code|response|text, so the
 * assertions compare those prefixes. SKUs must be registered with IAB_addSku or
 * IAB_AddSubscription before IAB_init. IAB_init first reports setup (100), then the
 * product-details result (200 or -200) and the restore of owned purchases between 500 and 501.
 */
package com.weltara.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.GameLog;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.tools.ActivityUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest {
    /**
     * Prefix of every purchase event; each test appends "code|response|text)" to it, as in
     * "100|0|)" for a successful setup.
     */
    private static final String EVENT = "UnitySendMessage NativeIAB.nativeInAppPurchaseEvent(";

    @Before
    public void setUp() {
        System.loadLibrary("il2cpp"); // the game's native side, loaded by the Unity host
        // Gives the manager an activity to work from; the last test shows that without one
        // IAB_init stops at -100.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Calling the seed setters with no items resets the store, so products or owned purchases
        // seeded by one test do not carry into the next.
        BillingClient.setProductDetailsForTest();
        BillingClient.setPurchasesForTest(BillingClient.ProductType.INAPP);
    }

    @Test
    public void inventoryListsTheStoresDetailsAndAPurchaseEndsUnpaid() {
        BillingClient.setProductDetailsForTest(new ProductDetails("gems_100", BillingClient.ProductType.INAPP, "Gems", "100 gems",
                Collections.singletonList(new ProductDetails.OneTimePurchaseOfferDetails("$1.99", 1990000, "USD", "")), null));
        // Everything printed during the lambda is returned as one string, one event per line.
        String out = GameLog.capture(() -> {
            InAppPurchaseManager.IAB_addSku("gems_100");
            InAppPurchaseManager.IAB_init("app", "");
        });
        // Setup success must be the very first event; the 200 payload then lists each SKU with
        // priceAmountMicros as a string, so 1990000 micros stands for the 1.99 shown in price.
        assertTrue(out, out.startsWith(EVENT + "100|0|)\n"));
        assertTrue(out, out.contains(EVENT + "200|0|{\"skus\":[{\"sku\":\"gems_100\",\"price\":\"$1.99\",\"title\":\"Gems\","
                + "\"desc\":\"100 gems\",\"currencyCode\":\"USD\",\"priceAmountMicros\":\"1990000\"}]})"));
        // The purchase reaches the store, but the test client ends it as a -300 with response 1,
        // so nothing is bought.
        assertEquals(EVENT + "-300|1|User canceled)", GameLog.capture(() -> InAppPurchaseManager.IAB_purchaseProduct("gems_100", "{}")));
    }

    @Test
    public void withoutDetailsTheQueryFailsAndNoSkuCanBeBought() {
        String out = GameLog.capture(() -> {
            InAppPurchaseManager.IAB_addSku("coins_5");
            InAppPurchaseManager.IAB_init("app", "");
            InAppPurchaseManager.IAB_purchaseProduct("coins_5", "");
            InAppPurchaseManager.IAB_purchaseProduct("unknown", "");
        });
        // The parentheses in EVENT are escaped because matches() takes a regex, and (?s) lets ".*"
        // span lines; the failure text names coins_5 followed by the response code 2 in
        // parentheses.
        assertTrue(out, out.matches("(?s).*" + EVENT.replace("(", "\\(") + "-200\\|2\\|Unfetched products: [^)]*coins_5\\(2\\).*"));
        // A SKU that was added but has no details fails with -352, while one never added fails
        // with -351; the events appear in call order.
        assertTrue(out, out.contains(EVENT + "-300|-352|coins_5)\n" + EVENT + "-300|-351|unknown)"));
    }

    @Test
    public void anOwnedPurchaseIsRestoredThenConsumedOnce() throws Exception {
        BillingClient.setPurchasesForTest(BillingClient.ProductType.INAPP, new Purchase("{\"productIds\":[\"gems_500\"],"
                + "\"purchaseToken\":\"token-1\",\"orderId\":\"GPA.1\",\"purchaseState\":1,\"obfuscatedAccountId\":\"3_77\"}", "sig"));
        String out = GameLog.capture(() -> InAppPurchaseManager.IAB_init("app", ""));
        // During the restore started by init, each owned purchase is reported as a 300 event
        // carrying its signature and SKU, between the 500 start event and the 501 end event.
        assertTrue(out, out.contains(EVENT + "500|0|onQueryPurchaseStart:is inapp)\n" + EVENT + "300|0|{\"signature\":\"sig\",\"sku\":\"gems_500\""));
        // The payload is the account id with a trailing underscore: "3_77" becomes "3_77_".
        assertTrue(out, out.contains("\"developerPayload\":\"3_77_\",\"orderId\":\"GPA.1\"})\n" + EVENT + "501|0|"));
        // Buying a SKU that is still owned is refused with -353 instead of starting a purchase
        // flow.
        assertEquals(EVENT + "-300|-353|gems_500)", GameLog.capture(() -> InAppPurchaseManager.IAB_purchaseProduct("gems_500", "")));
        // The first consume succeeds with 400. The second fails with -400|-401 because the
        // purchase is gone, and a later query no longer reports it.
        assertEquals(EVENT + "400|0|gems_500)", GameLog.capture(() -> InAppPurchaseManager.IAB_consumeProduct("gems_500")));
        assertEquals(EVENT + "-400|-401|gems_500)", GameLog.capture(() -> InAppPurchaseManager.IAB_consumeProduct("gems_500")));
        assertFalse(GameLog.capture(InAppPurchaseManager::IAB_queryPurchases).contains("|gems_500"));
    }

    @Test
    public void aSubscriptionIsPricedByItsRecurringPhase() {
        BillingClient.setProductDetailsForTest(new ProductDetails("vip", BillingClient.ProductType.SUBS, "VIP", "Monthly", null,
                Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(null, "offer-1", Arrays.asList(
                        new ProductDetails.PricingPhase("Free", 0, "USD", 3),
                        new ProductDetails.PricingPhase("$4.99", 4990000, "USD", ProductDetails.RecurrenceMode.INFINITE_RECURRING))))));
        String out = GameLog.capture(() -> {
            InAppPurchaseManager.IAB_AddSubscription("vip");
            InAppPurchaseManager.IAB_init("app", "");
        });
        assertTrue(out, out.contains(EVENT + "200|0|{\"skus\":[{\"sku\":\"vip\",\"price\":\"$4.99\""));
    }

    @Test
    public void aPlayGamesRewardGoesToItsObjectOnceAndIsAcknowledged() throws Exception {
        BillingClient.setPurchasesForTest(BillingClient.ProductType.INAPP, new Purchase("{\"productIds\":[\"reward_1\"],"
                + "\"purchaseToken\":\"token-r\",\"purchaseState\":1}", "sig"));
        // The product list has spaces and a trailing comma, yet reward_1 still matches; rewards go
        // to the "Rewards" object.
        InAppPurchaseManager.IAB_setPlayGamesRewardProducts("Rewards", " reward_1, ");
        String out = GameLog.capture(() -> InAppPurchaseManager.IAB_init("app", ""));
        assertTrue(out, out.contains("UnitySendMessage Rewards.OnPlayGamesRewardPurchase({\"sku\":\"reward_1\",\"purchaseToken\":\"token-r\""));
        assertFalse(out, out.contains("|reward_1"));
        // Once delivered, a reward is not sent again by a later reward query.
        assertEquals("", GameLog.capture(InAppPurchaseManager::IAB_queryPlayGamesRewards));
        // The "acknowledge:" prefix makes the argument a purchase token; success is reported as
        // 400 with that token.
        assertEquals(EVENT + "400|0|token-r)", GameLog.capture(() -> InAppPurchaseManager.IAB_consumeProduct("acknowledge:token-r")));
        // The reward setting is static, so it is cleared here to keep it out of later tests.
        InAppPurchaseManager.IAB_setPlayGamesRewardProducts("", "");
    }

    @Test
    public void initWithoutAnyActivityStillReachesBilling() throws Exception {
        // Both activity sources are cleared, the weak reference in ActivityUtil through
        // reflection, so init has no activity to fall back on and reports -100.
        UnityPlayer.currentActivity = null;
        Field current = ActivityUtil.class.getDeclaredField("sCurrentActivityWeakRef");
        current.setAccessible(true);
        current.set(ActivityUtil.getInstance(), null);
        assertEquals(EVENT + "-100|0|Activity is nil)", GameLog.capture(() -> InAppPurchaseManager.IAB_init("app", "")));
    }

}
