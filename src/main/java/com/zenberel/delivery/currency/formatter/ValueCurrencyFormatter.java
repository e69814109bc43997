package com.zenberel.delivery.currency.formatter;

import com.zenberel.delivery.currency.view.Range;
import com.zenberel.delivery.currency.view.View;
import com.zenberel.delivery.currency.view.ViewImpl;

import java.math.BigDecimal;

/**
 * Puts the number before the currency symbol, e.g. "1234.5 ¥" with addSpace on and a '.' decimal
 * separator.
 */
public class ValueCurrencyFormatter extends BaseFormatter {
    boolean addSpace = false;

    public ValueCurrencyFormatter() {
    }

    @Override
    public View getView(BigDecimal value) {
        FormatterStringBuilder formatterStringBuilder = new FormatterStringBuilder();
        // decimalFormat stays null until build() runs.
        Range valueRange = formatterStringBuilder.appendValue(decimalFormat.format(value));
        if (addSpace) {
            formatterStringBuilder.appendValue(" ");
        }
        Range currencyRange = formatterStringBuilder.appendValue(getCurrencySymbol());
        String formattedString = formatterStringBuilder.toString();
        // The search covers the whole string, symbol included; -1 means the separator is absent,
        // as for whole numbers.
        int decimalSeparatorPos = formattedString.indexOf(decimalSeparator);
        int groupingSeparatorPos = formattedString.indexOf(groupingSeparator);
        return new ViewImpl(currencyRange, valueRange, groupingSeparatorPos, decimalSeparatorPos, formattedString);
    }

    public void setAddSpace(boolean addSpace) {
        this.addSpace = addSpace;
    }
}
