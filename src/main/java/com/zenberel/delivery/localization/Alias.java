package com.zenberel.delivery.localization;

/**
 * The build's country by name, as BaseLocale.getAlias gives it. One alias per Locale.
 */
public enum Alias {
    RUSSIA("russia"),
    INDIA("india"),
    CHINA("china"),
    KOREA("korea"),
    UK("uk"),
    TURKEY("turkey"),
    BRAZIL("brazil"),
    MEXICO("mexico"),
    INDONESIA("indonesia");

    private final String aliasString;

    Alias(String aliasString) {
        this.aliasString = aliasString;
    }

    /**
     * Matches ignoring case, so "China" gives CHINA; unknown or null input returns null.
     */
    public static Alias fromString(String value) {
        for (Alias alias : values()) {
            if (alias.aliasString.equalsIgnoreCase(value)) {
                return alias;
            }
        }
        return null;
    }
}
