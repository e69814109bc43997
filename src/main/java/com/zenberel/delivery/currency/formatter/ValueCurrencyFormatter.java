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
        String valueString = decimalFormat.format(value);
        Range valueRange = formatterStringBuilder.appendValue(valueString);
        if (addSpace) {
            formatterStringBuilder.appendValue(" ");
        }
        Range currencyRange = formatterStringBuilder.appendValue(getCurrencySymbol());
        String formattedString = formatterStringBuilder.toString();
        // The decimal search covers the whole string, symbol included, and the grouping search
        // covers the value only; -1 means the separator is absent, as for whole numbers.
        int decimalSeparatorPos = formattedString.indexOf(decimalSeparator);
        int groupingSeparatorPos = valueString.indexOf(groupingSeparator);
        return new ViewImpl(currencyRange, valueRange, groupingSeparatorPos, decimalSeparatorPos, formattedString);
    }

    public void setAddSpace(boolean addSpace) {
        this.addSpace = addSpace;
    }
}
