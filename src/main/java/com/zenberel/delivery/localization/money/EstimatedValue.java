package com.zenberel.delivery.localization.money;

import java.io.Serializable;

/**
 * Something a balance or a payment is counted in: money or bonus points.
 */
public abstract class EstimatedValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean isZero();

    /**
     * The value with its unit, short form, e.g. "¥12.5" or "12 points".
     */
    public abstract String getShortFormatString();
}
