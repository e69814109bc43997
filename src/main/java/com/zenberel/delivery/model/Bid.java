package com.zenberel.delivery.model;

import java.io.Serializable;

/**
 * The courier's bid on an auction order (the order's "bid_amount"). An order without one has no
 * Bid. The amount is held like Money: whole base units plus bargain units.
 */
public class Bid implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int baseAmount;
    private final int bargainAmount;

    public Bid(int baseAmount, int bargainAmount) {
        this.baseAmount = baseAmount;
        this.bargainAmount = bargainAmount;
    }
}
