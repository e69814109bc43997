/*
 * Holds the result of one formatting call: the full string, the spans of the currency symbol and
 * the value, and the separator positions. Values are stored as given in the constructor and
 * returned unchanged by the getters.
 */
package com.zenberel.delivery.currency.view;

public class ViewImpl implements View {
    private Range currencyRange;
    private Range valueRange;
    /**
     * The formatters shown store -1 here when the output has no such separator, as indexOf does.
     */
    private int groupingSeparatorPosition;
    /**
     * Like the grouping position, -1 when indexOf finds no decimal separator, for example for
     * whole numbers.
     */
    private int decimalSeparatorPosition;
    private String formattedString;

    public ViewImpl(Range currencyRange, Range valueRange, int groupingSeparatorPosition, int decimalSeparatorPosition, String formattedString) {
        this.currencyRange = currencyRange;
        this.valueRange = valueRange;
        this.groupingSeparatorPosition = groupingSeparatorPosition;
        this.decimalSeparatorPosition = decimalSeparatorPosition;
        this.formattedString = formattedString;
    }

    @Override
    public String getFormattedString() {
        return formattedString;
    }

    @Override
    public Range getCurrencyRange() {
        return currencyRange;
    }

    @Override
    public Range getValueRange() {
        return valueRange;
    }

    @Override
    public int getGroupingSeparatorPosition() {
        return groupingSeparatorPosition;
    }

    @Override
    public int getDecimalSeparatorPosition() {
        return decimalSeparatorPosition;
    }
}
