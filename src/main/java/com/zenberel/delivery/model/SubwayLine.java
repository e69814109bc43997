package com.zenberel.delivery.model;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Moscow metro lines with their map colours, used when an address names its station's line but
 * carries no colour. A line is recognised by its number or by its Russian or transliterated name.
 */
public enum SubwayLine {
    SOKOLNICHESKAYA("1", "Сокольническая", "Sokolnicheskaya", 0xFFEF161E),
    ZAMOSKVORETSKAYA("2", "Замоскворецкая", "Zamoskvoretskaya", 0xFF2DBE2C),
    ARBATSKO_POKROVSKAYA("3", "Арбатско-Покровская", "Arbatsko-Pokrovskaya", 0xFF0078BE),
    FILYOVSKAYA("4", "Филёвская", "Filyovskaya", 0xFF00BFFF),
    KOLTSEVAYA("5", "Кольцевая", "Koltsevaya", 0xFF8D5B2D),
    KALUZHSKO_RIZHSKAYA("6", "Калужско-Рижская", "Kaluzhsko-Rizhskaya", 0xFFED9121),
    TAGANSKO_KRASNOPRESNENSKAYA("7", "Таганско-Краснопресненская", "Tagansko-Krasnopresnenskaya", 0xFF800080),
    KALININSKAYA("8", "Калининская", "Kalininskaya", 0xFFFFD702),
    SERPUKHOVSKO_TIMIRYAZEVSKAYA("9", "Серпуховско-Тимирязевская", "Serpukhovsko-Timiryazevskaya", 0xFF999999),
    LYUBLINSKO_DMITROVSKAYA("10", "Люблинско-Дмитровская", "Lyublinsko-Dmitrovskaya", 0xFF99CC00),
    KAKHOVSKAYA("11", "Каховская", "Kakhovskaya", 0xFF82C0C0),
    BUTOVSKAYA("12", "Бутовская", "Butovskaya", 0xFFA1B3D4);

    private final String number;
    private final String name;
    private final String latinName;
    private final int color;

    SubwayLine(String number, String name, String latinName, int color) {
        this.number = number;
        this.name = name;
        this.latinName = latinName;
        this.color = color;
    }

    /**
     * ARGB colour of the named line, or 0 when the name is empty or no line matches. Case, "ё",
     * surrounding spaces and a trailing "линия"/"line" word are ignored, so "1", "сокольническая
     * линия" and "Sokolnicheskaya line" all give the red line.
     */
    public static int getSubwayLineColor(String lineName) {
        if (TextUtils.isEmpty(lineName)) {
            return 0;
        }
        String key = normalize(lineName);
        for (SubwayLine line : values()) {
            if (key.equals(line.number) || key.equals(normalize(line.name)) || key.equals(normalize(line.latinName))) {
                return line.color;
            }
        }
        return 0;
    }

    private static String normalize(String value) {
        String result = value.trim().toLowerCase(new Locale("ru")).replace('ё', 'е');
        if (result.endsWith(" линия")) {
            result = result.substring(0, result.length() - " линия".length());
        } else if (result.endsWith(" line")) {
            result = result.substring(0, result.length() - " line".length());
        }
        return result.trim();
    }
}
