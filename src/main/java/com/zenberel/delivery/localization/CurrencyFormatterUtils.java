/*
 * Builds and caches the formatter for order cell totals: a Formatter chosen by a subclass hook is
 * configured with this class's symbol, separators and pattern, built, and paired with a decorator
 * inside a SpannableFormatter. Subclasses change the output by overriding the symbol, separator,
 * pattern or factory methods.
 */
package com.zenberel.delivery.localization;

import android.text.Spannable;

import com.zenberel.delivery.currency.SpannableFormatter;
import com.zenberel.delivery.currency.decorator.Decorator;
import com.zenberel.delivery.currency.decorator.SmallCurrencyDecorator;
import com.zenberel.delivery.currency.formatter.Formatter;
import com.zenberel.delivery.currency.formatter.ValueCurrencyFormatter;

import java.math.BigDecimal;

public abstract class CurrencyFormatterUtils {
    /**
     * Filled on first use by formatOrderCellTotalCost and reused afterwards.
     */
    protected SpannableFormatter orderCellTotalCostSpannableFormatter = null;

    /**
     * Функция форматирования спикации заказа
     */
    public Spannable formatOrderCellTotalCost(BigDecimal value) {
        if (orderCellTotalCostSpannableFormatter == null) {
            // Later changes to the settings methods are therefore not picked up once the cache is
            // filled.
            orderCellTotalCostSpannableFormatter = getOrderCellTotalCostFormatter();
        }

        return orderCellTotalCostSpannableFormatter.format(value);
    }

    public abstract String getCurrencySymbol();

    /**
     * By default both separators are the same character; subclasses override these.
     */
    public char getGroupingSeparatorSymbol() {
        return ',';
    }

    public char getDecimalSeparatorSymbol() {
        return ',';
    }

    /**
     * The pattern has no fraction padding and no grouping, so 1234.5 formats as "1234.5" and 12 as
     * "12".
     */
    public String getDecimalFormatString() {
        return "#.##";
    }

    /**
     * Builds a new instance on every call; only formatOrderCellTotalCost caches one.
     */
    public SpannableFormatter getOrderCellTotalCostFormatter() {
        SpannableFormatter orderCellTotalCostSpannableFormatter = new SpannableFormatter();
        Formatter currencyFormatter = getOrderCellTotalCostCurrencyFormatter();
        initFormatter(currencyFormatter);
        orderCellTotalCostSpannableFormatter.setFormatter(currencyFormatter);
        orderCellTotalCostSpannableFormatter.setDecorator(getOrderCellTotalCostDecorator());

        return orderCellTotalCostSpannableFormatter;
    }

    /**
     * build() is called last because it reads the pattern and separators set just before it.
     */
    private void initFormatter(Formatter formatter) {
        formatter.setDecimalFormatString(getDecimalFormatString());
        formatter.setCurrencySymbol(getCurrencySymbol());
        formatter.setGroupingSeparator(getGroupingSeparatorSymbol());
        formatter.setDecimalSeparator(getDecimalSeparatorSymbol());
        formatter.build();
    }

    /**
     * Default puts the value before the symbol; subclasses swap the order by returning another
     * formatter.
     */
    protected Formatter getOrderCellTotalCostCurrencyFormatter() {
        return new ValueCurrencyFormatter();
    }

    protected Decorator getOrderCellTotalCostDecorator() {
        return new SmallCurrencyDecorator();
    }

}
