package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing, which no registry here serves (see BillingClient).
 * A purchase that a paid billing flow records, with a fresh order id and token. Its signature is a
 * digest of its JSON, not Google's signature.
 */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class AccountIdentifiers {

        String obfuscatedProfileId;

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }

    String type;
    List<String> skus;
    int purchaseState = PurchaseState.PURCHASED;
    String orderId = "GPA." + UUID.randomUUID();
    String purchaseToken = UUID.randomUUID().toString();
    long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;
    AccountIdentifiers accountIdentifiers = new AccountIdentifiers();
    String originalJson;
    String signature;

    Purchase(SkuDetails skuDetails, String obfuscatedProfileId) {
        type = skuDetails.type;
        skus = Collections.singletonList(skuDetails.sku);
        accountIdentifiers.obfuscatedProfileId = obfuscatedProfileId;
        JsonObject json = new JsonObject();
        json.addProperty("orderId", orderId);
        json.addProperty("productId", skuDetails.sku);
        json.addProperty("purchaseTime", purchaseTime);
        json.addProperty("purchaseToken", purchaseToken);
        json.addProperty("obfuscatedProfileId", obfuscatedProfileId);
        originalJson = json.toString();
        signature = UUID.nameUUIDFromBytes(originalJson.getBytes()).toString();
    }

    public List<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
