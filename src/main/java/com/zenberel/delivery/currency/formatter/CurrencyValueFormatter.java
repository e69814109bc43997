package com.zenberel.delivery.currency.formatter;

import com.zenberel.delivery.currency.view.Range;
import com.zenberel.delivery.currency.view.View;
import com.zenberel.delivery.currency.view.ViewImpl;

import java.math.BigDecimal;

/**
 * Puts the currency symbol before the number, e.g. "¥ 1234.5" with addSpace on, a "¥" symbol and a
 * '.' decimal separator.
 */
public class CurrencyValueFormatter extends BaseFormatter {
    boolean addSpace = false;

    public CurrencyValueFormatter() {
    }

    @Override
    public View getView(BigDecimal value) {
        // Ranges index into formattedString, so appending the symbol first makes its range start
        // at 0.
        FormatterStringBuilder formatterStringBuilder = new FormatterStringBuilder();
        Range currencyRange = formatterStringBuilder.appendValue(getCurrencySymbol());
        if (addSpace) {
            formatterStringBuilder.appendValue(" ");
        }
        // decimalFormat stays null until build() runs.
        String formattedValue = decimalFormat.format(value);
        Range valueRange = formatterStringBuilder.appendValue(formattedValue);
        String formattedString = formatterStringBuilder.toString();
        // indexOf gives -1 when the separator is absent, as for whole numbers; the decimal search
        // covers the whole string, symbol included, while the grouping search starts at the value.
        int decimalSeparatorPos = formattedString.indexOf(decimalSeparator);
        int groupingSeparatorPos = formattedString.indexOf(groupingSeparator, formattedString.length() - formattedValue.length());
        return new ViewImpl(currencyRange, valueRange, groupingSeparatorPos, decimalSeparatorPos, formattedString);
    }

    public void setAddSpace(boolean addSpace) {
        this.addSpace = addSpace;
    }
}
