/*
 * Callbacks the host implements to receive library events: setup done, ads closed, and purchase,
 * subscription and SKU results. The house-ad dialogs call onInterstitialAdClosed and
 * OnExitAdClosed when dismissed.
 */
package com.brivibex.library;

public interface BriviBexPluginCallback {
    public void onInitOver();

    public void onInterstitialAdClosed(String adName);

    public void onRewardedAdClosed(boolean isSuccess,String adName);

    public void onBuyItemResponse(boolean isSuccess,String sku);

    public void onPurchasedItemResponse(String details,String data);

    public void onSubsItemStateUpdate(boolean subsPurchased,long subsExpireTimes);

    public void onSkuDetailsResponse(String[] itemSkus,String[] skuDetails);

    public void OnExitAdClosed();
}
