/*
 * Fixes the pound-and-penny pair and the factor of 100 for Money, built either from whole and
 * fractional parts or from a JSON value. The overrides pick the symbol-first formats and a dot
 * separator.
 */
package com.zenberel.delivery.localization.money;

/**
 * POUND with PENNY, 100 per pound, symbol first: "7.25" shows short as "£7.2".
 */
public class UkMoney extends Money {

    /**
     * How many pennys in pound
     */
    private static final int penniesInPound = 100;

    public UkMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.POUND, Currency.PENNY, penniesInPound);
    }

    public UkMoney(String jsonValue) {
        super(jsonValue, Currency.POUND, Currency.PENNY, penniesInPound);
    }

    @Override
    protected CurrencyFormat getShortCurrencyFormat() {
        return CurrencyFormat.SHORT_REVERSED;
    }

    @Override
    public CurrencyFormat getShortCurrencyMoreFormat() {
        return CurrencyFormat.MORE_FORMAT_REVERSED;
    }

    /**
     * A dot, where RuMoney and TrMoney use a comma.
     */
    @Override
    protected String getSeparator() {
        return ".";
    }
}
