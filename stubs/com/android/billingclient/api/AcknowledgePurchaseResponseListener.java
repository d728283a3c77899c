// Stand-in for the billing client's AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
