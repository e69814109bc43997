package com.zenberel.delivery.localization.money;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;

/**
 * Where the currency symbol goes around an amount. SHORT puts it after the amount ("12.5 ₽"),
 * REVERSED before it ("¥12.5"). The MORE forms are "at least this much", used while the final
 * amount of a timed order is not known yet.
 */
public enum CurrencyFormat {
    SHORT(R.string.currency_format_short),
    SHORT_REVERSED(R.string.currency_format_short_reversed),
    MORE_FORMAT(R.string.currency_format_more),
    MORE_FORMAT_REVERSED(R.string.currency_format_more_reversed);

    /**
     * A format string taking the amount as %1$s and the symbol as %2$s.
     */
    private final int formatRes;

    CurrencyFormat(int formatRes) {
        this.formatRes = formatRes;
    }

    /**
     * Both arguments are put in as they are; the amount is expected already formatted.
     */
    public String format(String amount, String currencySymbol) {
        return String.format(DApplication.getInstance().getString(formatRes), amount, currencySymbol);
    }
}
