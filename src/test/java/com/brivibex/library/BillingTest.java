/*
 * Tests the library's billing handling with the BillingClient used here, which lets a test
 * register products and queue purchases. Purchases are JSON signed with a real RSA key whose
 * public half is passed to InitGame, so the library's signature check runs for real; a second key
 * pair makes signatures that must fail. Each test calls BuyItem or drives the lifecycle, then
 * checks GameTest's callback record for price lists, purchase answers, subscription state and the
 * pay-user flag. The last test calls Security.verifyPurchase directly.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brivibex.library.billing.Security;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BillingTest extends GameTest {
    /**
     * Static, so the first test generates the pairs and the rest reuse them; keys signs purchases
     * the library must accept.
     */
    private static KeyPair keys;
    /**
     * Signs purchases that must be rejected, since its public key is never given to the library.
     */
    private static KeyPair otherKeys;
    private String publicKey;

    @Before
    public void makeKeysAndProducts() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            otherKeys = generator.generateKeyPair();
        }
        // X.509 encoding in Base64, the form Security.verifyPurchase decodes with
        // X509EncodedKeySpec.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // Runs after GameTest's @Before, which resets BillingClient, so each test starts with
        // exactly these three products: two in-app items and one subscription.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"coins_500\",\"type\":\"inapp\",\"price\":\"$3.99\"}"));
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * The signature covers this exact JSON text, so any change to it fails verification; for
     * coins_100 and vip_month the ids become ["coins_100","vip_month"].
     */
    private static Purchase purchase(KeyPair signer, int state, String token, String... skus) throws Exception {
        String json = "{\"productIds\":[\"" + String.join("\",\"", skus) + "\"],\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"purchaseTime\":1700000000000,\"autoRenewing\":true}";
        return new Purchase(json, sign(signer, json));
    }

    /**
     * BuyItem returns before the flow ends; idle runs the main-looper work that delivers the
     * answer.
     */
    private static void buy(BriviBexActivity game, String sku) {
        game.BuyItem(sku);
        idle();
    }

    private List<String> buyResponses() {
        return calls.stream().filter(c -> c.startsWith("onBuyItemResponse")).collect(Collectors.toList());
    }

    @Test
    public void pricesReachTheGameOnceEverySkuHasOne() {
        startGame(publicKey);
        Object[] args = lastArgs.get("onSkuDetailsResponse");
        String[] skus = (String[]) args[0];
        String[] prices = (String[]) args[1];
        Map<String, String> paired = new HashMap<>();
        // The two arrays are parallel, so index i of skus pairs with index i of prices; the map
        // makes the check independent of their order.
        for (int i = 0; i < skus.length; i++) {
            paired.put(skus[i], prices[i]);
        }
        assertEquals(Map.of("coins_100", "$0.99", "coins_500", "$3.99", "vip_month", "$4.99"), paired);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onSkuDetailsResponse")).count());
    }

    @Test
    public void noPricesReachTheGameWhileASkuIsMissingFromTheStore() throws Exception {
        // Clears the three products added in @Before, so coins_500 and vip_month are missing from
        // the store when the prices are queried.
        BillingClient.reset();
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        startGame(publicKey);
        assertFalse(lastArgs.containsKey("onSkuDetailsResponse"));
    }

    @Test
    public void ownedSubscriptionsAreReportedOnConnectAndOnResume() throws Exception {
        BillingClient.addOwnedPurchase("subs", purchase(keys, Purchase.PurchaseState.PURCHASED, "s1", "vip_month"));
        startGame(publicKey);
        // The purchaseTime of 1700000000000 ms arrives as 1700000000 in the second argument, a
        // thousandth of it.
        assertTrue(calls.contains("onSubsItemStateUpdate true 1700000000"));
        // Pausing and resuming makes the library report owned subscriptions again, giving a second
        // update.
        controller.pause().resume();
        idle();
        assertEquals(2, calls.stream().filter(c -> c.startsWith("onSubsItemStateUpdate")).count());
    }

    @Test
    public void boughtConsumableIsConsumedAndMakesAPayUser() throws Exception {
        BriviBexActivity.isDataCollect = true;
        BriviBexActivity game = startGame(publicKey);
        BillingClient.queuePurchase(purchase(keys, Purchase.PurchaseState.PURCHASED, "t1", "coins_100"));
        assertFalse(game.IsPayUser());
        buy(game, "coins_100");
        assertTrue(calls.contains("onBuyItemResponse true coins_100"));
        assertTrue(game.IsPayUser());
        // start() builds a new activity, so the flag must have been persisted, not only held in
        // memory.
        assertTrue(start().IsPayUser());
        // With isDataCollect on, the purchase is also posted as an MLU_BuyItem event naming the
        // sku.
        awaitEvent(game, "MLU_BuyItem", "coins_100");
        // Consumed: the store holds it no more, so it can be bought again.
        BillingClient.queuePurchase(purchase(keys, Purchase.PurchaseState.PURCHASED, "t2", "coins_100"));
        buy(game, "coins_100");
        assertEquals(2, calls.stream().filter(c -> c.equals("onBuyItemResponse true coins_100")).count());
    }

    @Test
    public void boughtNonConsumableIsAcknowledgedAndThenOwned() throws Exception {
        BriviBexActivity game = startGame(publicKey);
        BillingClient.queuePurchase(purchase(keys, Purchase.PurchaseState.PURCHASED, "s1", "vip_month"));
        buy(game, "vip_month");
        assertTrue(calls.contains("onBuyItemResponse true vip_month"));
        // Acknowledged but not consumed, so a second purchase of the same subscription is refused
        // with the owned message.
        buy(game, "vip_month");
        assertTrue(calls.contains("onBuyItemResponse false The user already owns this item"));
    }

    @Test
    public void aPurchaseMixingConsumableAndNonConsumableIsAcknowledgedNotConsumed() throws Exception {
        BriviBexActivity game = startGame(publicKey);
        BillingClient.queuePurchase(purchase(keys, Purchase.PurchaseState.PURCHASED, "m1", "coins_100", "vip_month"));
        buy(game, "coins_100");
        assertTrue(calls.contains("onBuyItemResponse true coins_100"));
        // One purchase holding two skus gives one true answer per sku.
        assertTrue(calls.contains("onBuyItemResponse true vip_month"));
        buy(game, "coins_100");
        // Because the purchase holds a subscription it is not consumed, so coins_100 stays owned
        // and is refused.
        assertTrue(calls.contains("onBuyItemResponse false The user already owns this item"));
    }

    @Test
    public void pendingAndBadlySignedPurchasesAreNotDelivered() throws Exception {
        BriviBexActivity game = startGame(publicKey);
        BillingClient.queuePurchase(purchase(keys, Purchase.PurchaseState.PENDING, "p1", "coins_100"));
        buy(game, "coins_100");
        BillingClient.queuePurchase(purchase(otherKeys, Purchase.PurchaseState.PURCHASED, "b1", "coins_500"));
        buy(game, "coins_500");
        // Neither purchase reaches the game as a success: the pending one gives no answer at all
        // and the one signed by otherKeys gives a single Invalid signature answer.
        assertEquals(List.of("onBuyItemResponse false Invalid signature"), buyResponses());
        assertFalse(game.IsPayUser());
    }

    @Test
    public void failedPurchaseFlowsReachTheGame() {
        BriviBexActivity game = start();
        // No idle after InitGame, so billing has not connected when the first buy runs and it is
        // answered as unavailable.
        game.InitGame(new String[]{"coins_100"}, new String[0], "i", "r", "", "", "app-key", publicKey, "", callback);
        buy(game, "coins_100");
        // Billing is connected by now; unknown_sku was never registered with the store.
        game.BuyItem("unknown_sku");
        buy(game, "coins_100");
        // Six failing inputs give five answers in this order; ERROR arrives as its code 6 with the
        // debug message, and OK with a null list as null purchase list.
        game.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "dev"), null);
        game.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, "broken"), null);
        game.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);
        idle();
        assertEquals(List.of("onBuyItemResponse false service unavailable on device",
                "onBuyItemResponse false the product was not found", "onBuyItemResponse false user canceled",
                "onBuyItemResponse false 6 broken", "onBuyItemResponse false null purchase list"), buyResponses());
    }

    @Test
    public void failedSetupReconnectsWithGrowingDelays() {
        BriviBexActivity game = startGame(publicKey);
        // Two failed setups in a row; the asserts pin the retries in looper time: no new price
        // list by 999 ms, two more at 1000 ms, none more by 1999 ms and two more at 2000 ms.
        game.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""));
        game.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""));
        idleFor(999);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("onSkuDetailsResponse")).count());
        idleFor(1);
        assertEquals(3, calls.stream().filter(c -> c.startsWith("onSkuDetailsResponse")).count());
        idleFor(999);
        assertEquals(3, calls.stream().filter(c -> c.startsWith("onSkuDetailsResponse")).count());
        idleFor(1);
        assertEquals(5, calls.stream().filter(c -> c.startsWith("onSkuDetailsResponse")).count());
    }

    @Test
    public void securityAcceptsOnlyTheKeysSignature() throws Exception {
        String data = "{\"productIds\":[\"coins_100\"]}";
        assertTrue(Security.verifyPurchase(data, sign(keys, data), publicKey));
        assertFalse(Security.verifyPurchase(data, sign(otherKeys, data), publicKey));
        // One trailing space in the data, the other key, an empty key or a non-Base64 key each
        // make verification return false.
        assertFalse(Security.verifyPurchase(data + " ", sign(keys, data), publicKey));
        assertFalse(Security.verifyPurchase(data, sign(keys, data), ""));
        assertFalse(Security.verifyPurchase(data, sign(keys, data), "not a key"));
    }
}
