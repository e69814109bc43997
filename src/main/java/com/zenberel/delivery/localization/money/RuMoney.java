package com.zenberel.delivery.localization.money;

/**
 * RUBLE with KOPECK, 100 per ruble, symbol after the amount with a comma: "7.25" shows short as
 * "7,2 ₽".
 */
public class RuMoney extends Money {

    /**
     * How many kopecks in ruble
     */
    private static final int kopecksInRuble = 100;

    public RuMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.RUBLE, Currency.KOPECK, kopecksInRuble);
    }

    public RuMoney(String jsonValue) {
        super(jsonValue, Currency.RUBLE, Currency.KOPECK, kopecksInRuble);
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
