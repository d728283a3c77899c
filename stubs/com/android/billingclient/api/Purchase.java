// Stand-in for the billing client's Purchase, read from its JSON text ("productIds",
// "purchaseToken", "purchaseState" as a PurchaseState value, "purchaseTime", "autoRenewing",
// "acknowledged") and the store's signature of that text.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /**
     * Set in place by the stub's acknowledgePurchase, so holders of this object see the change; a
     * real Purchase stays fixed and shows it only after a new query.
     */
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = json.optBoolean("acknowledged");
    }

    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
