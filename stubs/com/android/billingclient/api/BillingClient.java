// Stand-in for Google Play's billing client and the store service behind it. It answers unpaid:
// it knows no products and holds no purchases until a test's own call adds them (addProduct,
// addOwnedPurchase, queuePurchase), and a purchase flow with no purchase queued for its SKU ends
// as USER_CANCELED. Results arrive on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<Purchase> queued = new ArrayList<>();

    /** Test hook: the store sells this product. */
    public static void addProduct(SkuDetails details) {
        products.add(details);
    }

    /** Test hook: the user already owns this purchase of the given type ("inapp" or "subs"). */
    public static void addOwnedPurchase(String type, Purchase purchase) {
        owned(type).add(purchase);
    }

    /** Test hook: the next purchase flow for one of this purchase's SKUs completes with it. */
    public static void queuePurchase(Purchase purchase) {
        queued.add(purchase);
    }

    /** Test hook: back to an empty, unpaid store. */
    public static void reset() {
        products.clear();
        owned.clear();
        queued.clear();
    }

    private static List<Purchase> owned(String type) {
        return owned.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and build checks nothing, while the real builder rejects a
        // missing listener.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connecting always succeeds with OK and onBillingServiceDisconnected is never called,
        // unlike the real client, whose setup can fail or drop.
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * No call here checks ready; the real client answers SERVICE_DISCONNECTED when it is not
     * connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>(owned(type));
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    private static Purchase ownedByToken(String token) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ownedByToken(params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            for (List<Purchase> purchases : owned.values()) {
                purchases.remove(purchase);
            }
            code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code, "");
        handler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ownedByToken(params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            purchase.acknowledged = true;
            code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code, "");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * No purchase screen is shown and the returned result is always OK, with the outcome only on
     * the listener; subscriptionUpdateParams is ignored, so a plan change adds the new purchase
     * and leaves the old one owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        for (Purchase purchase : owned(params.skuDetails.getType())) {
            if (purchase.getSkus().contains(sku)) {
                post(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        for (Purchase purchase : queued) {
            if (purchase.getSkus().contains(sku)) {
                queued.remove(purchase);
                owned(params.skuDetails.getType()).add(purchase);
                post(BillingResponseCode.OK, Collections.singletonList(purchase));
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        post(BillingResponseCode.USER_CANCELED, null);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private void post(int code, List<Purchase> purchases) {
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(code, ""), purchases));
    }
}
