/*
 * Supported regions, each with a string code used for lookup.
 */
package com.zenberel.delivery.localization;

public enum  Locale {
    RU("RU"),
    IN("IN"),
    CH("CH"),
    KO("KO"),
    UK("UK"),
    TR("TR"),
    BR("BR"),
    MX("MX"),
    ID("ID");

    private String localeIdentifier;

    Locale(String localeIdentifier) {
        this.localeIdentifier = localeIdentifier;
    }

    /**
     * Case-insensitive match on the code, so "ch" resolves to CH; an unknown code, or null, gives
     * null.
     */
    public static Locale fromString(String localeStringIdentifier) {
        for (Locale locale : Locale.values()) {
            if (locale.localeIdentifier.equalsIgnoreCase(localeStringIdentifier)) {
                return locale;
            }
        }
        return null;
    }
}
