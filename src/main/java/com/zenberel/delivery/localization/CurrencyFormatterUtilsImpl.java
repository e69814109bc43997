/*
 * Settings for one region: the yen symbol, a space for grouping, a dot for decimals and the symbol
 * placed before the value, so 1234.5 becomes "¥1234.5".
 */
package com.zenberel.delivery.localization;

import com.zenberel.delivery.currency.formatter.CurrencyValueFormatter;
import com.zenberel.delivery.currency.formatter.Formatter;

public class CurrencyFormatterUtilsImpl extends CurrencyFormatterUtils {
    @Override
    public String getCurrencySymbol() {
        return "¥";
    }

    @Override
    public char getGroupingSeparatorSymbol() {
        return ' ';
    }

    @Override
    public char getDecimalSeparatorSymbol() {
        return '.';
    }

    @Override
    public String getDecimalFormatString() {
        return "#.##";
    }

    @Override
    protected Formatter getOrderCellTotalCostCurrencyFormatter() {
        // Puts the symbol before the value, where the base class puts it after.
        return new CurrencyValueFormatter();
    }
}
