package com.android.billingclient.api;

import com.google.gson.JsonObject;

/**
 * Stand-in for Google Play Billing, which no registry here serves (see BillingClient).
 * Product details made from the asked sku and type.
 */
public class SkuDetails {

    String sku;
    String type;
    String originalJson;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
        JsonObject json = new JsonObject();
        json.addProperty("productId", sku);
        json.addProperty("type", type);
        this.originalJson = json.toString();
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
