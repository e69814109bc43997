/*
 * Monetary units, each carrying the display symbol that Money passes to its format. Money compares
 * units by identity, so units sharing a symbol, such as PENNY and PICE, remain distinct.
 */
package com.zenberel.delivery.localization.money;

public enum Currency {
    POUND("£"),
    PENNY("p"),
    RUBLE("₽"),
    KOPECK("коп"),

    RUPEE("₹"),
    PICE("p"),

    YUAN("¥"),
    TSIAO("角"),

    LIRA("TL"),
    KURUSH(""),

    KRW("원"),
    HVAN("환"),

    REAL("R$"),
    CENTAVO("C"),

    PESO("$"),

    INDONESIA_RUPEE("Rp");

    private Currency(String symbol) {
        this.symbol = symbol;
    }

    private String symbol;

    public String getSymbol() {
        return symbol;
    }

}
