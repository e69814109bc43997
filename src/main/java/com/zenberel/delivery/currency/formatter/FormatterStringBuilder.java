/*
 * Concatenates string pieces and reports, for each piece, the span it occupies in the result.
 */
package com.zenberel.delivery.currency.formatter;

import com.zenberel.delivery.currency.view.LinearRange;
import com.zenberel.delivery.currency.view.Range;

public class FormatterStringBuilder {
    /**
     * Собранная строка
     */
    private StringBuilder stringBuilder;

    public FormatterStringBuilder() {
    }

    /**
     * Функция добавления значения к собранной строке. Возвращает диапазон, задающий положение добавленного значения в
     * собранной строке.
     */
    public Range appendValue(String value) {
        // The builder is created lazily on first use, here and in toString().
        initBuilder();
        int start = stringBuilder.length();
        stringBuilder.append(value);
        int end = stringBuilder.length();
        // The end is the length after appending, so it is exclusive: appending "¥" and then
        // "1234.5" gives spans 0 to 1 and 1 to 7.
        return new LinearRange(start, end);
    }

    private void initBuilder() {
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }
    }

    @Override
    public String toString() {
        initBuilder();
        // Gives an empty string when nothing has been appended.
        return stringBuilder.toString();
    }
}
