package com.garnolia.purchase;

/**
 * Connection states; the ordinal goes to the game as the init code, where 0 means connected.
 */
public enum BillingStuats {
    CONNECTED, DISCONNECTED
}
