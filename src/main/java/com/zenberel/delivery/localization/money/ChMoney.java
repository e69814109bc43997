package com.zenberel.delivery.localization.money;

/**
 * YUAN with TSIAO (jiao), 10 per yuan, symbol first: "12.34" parses to 12 and 3 and shows short as
 * "¥12.3". Fen below a jiao are dropped.
 */
public class ChMoney extends Money {

    /**
     * How many tsiaos in yuan
     */
    private static final int tsiaoInYuan = 10;

    public ChMoney(int baseValue, int bargainValue) {
        super(baseValue, bargainValue, Currency.YUAN, Currency.TSIAO, tsiaoInYuan);
    }

    public ChMoney(String jsonValue) {
        super(jsonValue, Currency.YUAN, Currency.TSIAO, tsiaoInYuan);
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
