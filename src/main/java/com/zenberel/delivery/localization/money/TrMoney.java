package com.zenberel.delivery.localization.money;

/**
 * LIRA with KURUSH, 100 per lira, symbol after the amount with a comma: "7.25" shows short as "7,2
 * TL".
 */
public class TrMoney extends Money {

    /**
     * How many kurushs in lira
     */
    private static final int kurushInLira = 100;

    public TrMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.LIRA, Currency.KURUSH, kurushInLira);
    }

    public TrMoney(String jsonValue) {
        super(jsonValue, Currency.LIRA, Currency.KURUSH, kurushInLira);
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
        return ",";
    }
}
