/*
 * Holds a point balance as a BigDecimal parsed from a string, where empty or null means zero. It
 * renders the balance with the locale's shared decimal format plus a points label chosen by count.
 */
package com.zenberel.delivery.localization.money;

import android.text.TextUtils;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.utils.CountableTitle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Points extends EstimatedValue implements Serializable {

    private static final long serialVersionUID = 5042621564977659888L;

    @Deprecated
    private transient DecimalFormat decimalFormat;

    private BigDecimal amount;

    public Points(String value) {
        if (!TextUtils.isEmpty(value)) {
            amount = new BigDecimal(value);
        } else {
            amount = new BigDecimal(0);
        }
    }

    public Points(BigDecimal amount, DecimalFormat decimalFormat) {
        this.amount = amount;
    }

    @Override
    public String getShortFormatString() {
        // The label is picked from the absolute whole part, so 2.5 and -2 are both treated like 2.
        String points = CountableTitle.getSuffix(Math.abs(amount.intValue()), R.string.points_1, R.string.points_2_4,
                R.string.points_5_0);

        DecimalFormat decimalFormat = LocaleFactory.getInstance().getDecimalFormat();

        return String.format("%s %s", decimalFormat.format(amount), points);
    }

    public String getValueString() {
        // Keeps the parsed scale, so "10.50" stays "10.50" instead of taking the display form.
        return String.valueOf(amount);
    }

    @Override
    public boolean isZero() {
        // compareTo ignores scale, so "0.00" counts as zero, which BigDecimal.equals would not.
        return amount.compareTo(BigDecimal.ZERO) == 0;
    }

    public boolean isNegative() {
        return amount.compareTo(BigDecimal.ZERO) < 0;
    }

    public static boolean isEmpty(Points points) {
        return points == null || points.isZero();
    }
}
