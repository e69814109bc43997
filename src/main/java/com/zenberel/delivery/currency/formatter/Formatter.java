/*
 * Contract for building a currency formatter by chained setters and turning a BigDecimal into a
 * View that records where the symbol, value and separators sit in the output.
 */
package com.zenberel.delivery.currency.formatter;

import com.zenberel.delivery.currency.view.View;

import java.math.BigDecimal;

public interface Formatter {
    public Formatter setCurrencySymbol(String currencySymbol);

    public Formatter setDecimalSeparator(char separator);

    public Formatter setGroupingSeparator(char separator);

    public Formatter setPlusVisibility(boolean visibility);

    public Formatter setDecimalFormatString(String decimalFormatString);

    public String getCurrencySymbol();

    public View getView(BigDecimal value);

    /**
     * Applies the settings given so far; callers in this code call it after all the setters.
     */
    public void build();
}
