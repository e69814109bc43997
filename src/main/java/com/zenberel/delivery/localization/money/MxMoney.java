/*
 * Money for PESO with CENTAVO as the bargain unit at 100 per peso, reversed short formats and "."
 * as separator.
 */
package com.zenberel.delivery.localization.money;

public class MxMoney extends Money {

    /**
     * How many centavos in peso
     */
    private static final int centavoInPeso = 100;

    public MxMoney(int baseValue, int bargainValue) {
        // CENTAVO is also BrMoney's bargain unit, but the base units differ, so the currency check
        // in add and subtract still rejects mixing the two.
        super(baseValue, bargainValue, Currency.PESO, Currency.CENTAVO, centavoInPeso);
    }

    public MxMoney(String jsonValue) {
        super(jsonValue, Currency.PESO, Currency.CENTAVO, centavoInPeso);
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
        return ".";
    }
}
