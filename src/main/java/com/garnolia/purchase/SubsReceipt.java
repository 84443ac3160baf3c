package com.garnolia.purchase;

import lombok.Builder;
import lombok.Data;

/**
 * An acknowledged subscription: the purchase's JSON and signature, and its product details' JSON.
 */
@Data
@Builder
public class SubsReceipt {

    private String purchaseJson;
    private String signature;
    private String skuDetails;
}
