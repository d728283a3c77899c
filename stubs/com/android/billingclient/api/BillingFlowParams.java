// Stand-in for the billing client's BillingFlowParams: the product to buy and, for a
// subscription change, the token of the purchase it replaces.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    /**
     * Never read by this stub's BillingClient, which handles a subscription change as a plain new
     * purchase.
     */
    SubscriptionUpdateParams subscriptionUpdateParams;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            params.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class SubscriptionUpdateParams {
        String oldSkuPurchaseToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldSkuPurchaseToken(String purchaseToken) {
                params.oldSkuPurchaseToken = purchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return params;
            }
        }
    }
}
