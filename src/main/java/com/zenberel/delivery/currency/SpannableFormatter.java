/*
 * Turns a money amount into styled text in two steps: the formatter converts the BigDecimal into a
 * View, then the decorator styles it. Both setters must be called before format.
 */
package com.zenberel.delivery.currency;

import android.text.Spannable;

import com.zenberel.delivery.currency.decorator.Decorator;
import com.zenberel.delivery.currency.formatter.Formatter;

import java.math.BigDecimal;

public class SpannableFormatter {
    private Formatter formatter;
    private Decorator decorator;

    public Spannable format(BigDecimal money) {
        return decorator.getSpannable(formatter.getView(money));
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public void setDecorator(Decorator decorator) {
        this.decorator = decorator;
    }
}
