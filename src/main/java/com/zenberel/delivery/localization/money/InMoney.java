package com.zenberel.delivery.localization.money;

/**
 * RUPEE with PICE as the fractional unit, 100 per rupee, symbol first: "9.5" shows short as
 * "₹9.5".
 */
public class InMoney extends Money {

    /**
     * How many pices in rupee
     */
    private static final int piceInRupee = 100;

    public InMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.RUPEE, Currency.PICE, piceInRupee);
    }

    public InMoney(String jsonValue) {
        super(jsonValue, Currency.RUPEE, Currency.PICE, piceInRupee);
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
