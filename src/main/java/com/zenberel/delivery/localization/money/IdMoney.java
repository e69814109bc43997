/*
 * Money whose base unit is INDONESIA_RUPEE and whose bargain unit is PICE at 100 to one, with
 * reversed short formats and "." as the fractional separator.
 */
package com.zenberel.delivery.localization.money;

public class IdMoney extends Money {

    /**
     * How many pices in rupee
     */
    private static final int piceInRupee = 100;

    public IdMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.INDONESIA_RUPEE, Currency.PICE, piceInRupee);
    }

    public IdMoney(String jsonValue) {
        super(jsonValue, Currency.INDONESIA_RUPEE, Currency.PICE, piceInRupee);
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
        // With 100 per unit, 7 units and 30 pice show as "7.3".
        return ".";
    }
}
