package com.zenberel.delivery.localization.money;

/**
 * KRW with HVAN as the fractional unit, 100 per won, symbol after the amount: "1500" shows short
 * as "1500 원".
 */
public class KoMoney extends Money {

    /**
     * How many hvans in krw
     */
    private static final int hvanInKrw = 100;

    public KoMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.KRW, Currency.HVAN, hvanInKrw);
    }

    public KoMoney(String jsonValue) {
        super(jsonValue, Currency.KRW, Currency.HVAN, hvanInKrw);
    }

    @Override
    protected CurrencyFormat getShortCurrencyFormat() {
        return CurrencyFormat.SHORT;
    }

    @Override
    public CurrencyFormat getShortCurrencyMoreFormat() {
        return CurrencyFormat.MORE_FORMAT;
    }

    @Override
    protected String getSeparator() {
        return ".";
    }
}
