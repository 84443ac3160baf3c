package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves (see BillingClient).
 */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
