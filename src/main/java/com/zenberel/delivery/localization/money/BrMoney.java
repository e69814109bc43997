/*
 * Money for REAL with CENTAVO as the bargain unit at 100 per real, reversed short currency formats
 * and "." between the whole and fractional digits.
 */
package com.zenberel.delivery.localization.money;

public class BrMoney extends Money {

    /**
     * How many centavos in real
     */
    private static final int centavosInReal = 100;

    public BrMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.REAL, Currency.CENTAVO, centavosInReal);
    }

    public BrMoney(String jsonValue) {
        super(jsonValue, Currency.REAL, Currency.CENTAVO, centavosInReal);
    }

    @Override
    protected CurrencyFormat getShortCurrencyFormat() {
        return CurrencyFormat.SHORT_REVERSED;
    }

    @Override
    public CurrencyFormat getShortCurrencyMoreFormat() {
        return CurrencyFormat.MORE_FORMAT_REVERSED;
    }

    @Override
    protected String getSeparator() {
        // So 12 reais 50 centavos shows as "12.5" in getShortString.
        return ".";
    }
}
