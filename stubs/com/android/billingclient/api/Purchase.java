// Stand-in for Play Billing (a billing service, not rebuilt): a purchase, read from the store's purchase JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return parsed.optString("orderId");
    }

    /**
     * Reads only the purchaseToken key; Play Billing reads token first and falls back to
     * purchaseToken.
     */
    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (parsed.has("productId")) {
            products.add(parsed.optString("productId"));
        }
        return products;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
