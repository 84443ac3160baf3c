package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves (see BillingClient).
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
