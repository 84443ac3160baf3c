package com.garnolia.purchase;

import lombok.Data;

/**
 * An item of the game's shop and its Google Play product id. The type's ordinal is sent to the game.
 */
@Data
public class ShopItem {

    public enum ItemType {
        CONSUME, UNCONSUME, SUBSCRIPTION
    }

    private String itemId;
    private String googlePlayId;
    private ItemType itemType;

    public boolean isConsume() {
        return itemType == ItemType.CONSUME;
    }

    public boolean isUnconsume() {
        return itemType == ItemType.UNCONSUME;
    }

    public boolean isSubscription() {
        return itemType == ItemType.SUBSCRIPTION;
    }
}
