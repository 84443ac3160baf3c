package com.garnolia.purchase.entity;

import lombok.Data;

/**
 * A payment request from the game.
 */
@Data
public class PaymentPo {

    private String itemId;
    private String envId;
    private String cpOrderId;
    private long gameOrderId;
}
