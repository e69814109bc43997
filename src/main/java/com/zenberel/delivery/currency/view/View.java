/*
 * Formatted currency string together with the positions of its parts.
 */
package com.zenberel.delivery.currency.view;

public interface View {
    public String getFormattedString();

    public Range getCurrencyRange();

    public Range getValueRange();

    public int getGroupingSeparatorPosition();

    public int getDecimalSeparatorPosition();
}
