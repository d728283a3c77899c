// Stand-in for the billing client's SkuDetails, read from a JSON text with "productId", "type"
// ("inapp" or "subs") and "price".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
