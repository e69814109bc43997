package com.zenberel.delivery.localization;

import java.util.HashMap;

/**
 * Формат маски (для ввода номера телефона)
 */
public class BaseMaskFormat {
    /**
     * Key is the number of digits in the mask before the separator; value is the separator text.
     * E.g. "(***) ***" gives {0: "(", 3: ") "}.
     */
    private HashMap<Integer, String> divideSymbols = new HashMap<Integer, String>();
    /**
     * Строка маски
     */
    private String format;

    /**
     * Количетво цифровых символов в маске
     */
    private int digitsNumber;

    public BaseMaskFormat(String format) {
        this.format = format;

        saveDivideSymbols(this.format);
        countDigits(this.format);
    }

    /**
     * Сохранение разделительных символов
     */
    private void saveDivideSymbols(String format) {
        int i = 0;
        int counter = 0;
        while (i < format.length()) {
            if (!isNumberCharacter(format.charAt(i))) {
                // counter counts separator characters seen so far, so i - counter is the number of
                // '*' before position i.
                int pos = i - counter;
                counter++;

                String symbol = String.valueOf(format.charAt(i));
                // Adjacent separators are stored together under one key.
                while (i + 1 < format.length() && !isNumberCharacter(format.charAt(i + 1))) {
                    i++;
                    counter++;

                    symbol += format.charAt(i);
                }

                divideSymbols.put(pos, symbol);
            }
            i++;
        }
    }

    /**
     * Подсчет количетва цифровых символов
     */
    private void countDigits(String format) {
        int i = 0;
        while (i < format.length()){
            if (isNumberCharacter(format.charAt(i))){
                digitsNumber++;
            }
            i++;
        }
    }

    /**
     * Only '*' marks a digit slot; every other character counts as a separator.
     */
    public boolean isNumberCharacter(char ch) {
        return "*".equalsIgnoreCase(String.valueOf(ch));
    }

    /**
     * Получение разделительных символов по позиции
     */
    public String symbolForPosition(int position) {
        // null when no separator comes before that digit index.
        return divideSymbols.containsKey(position) ? divideSymbols.get(position) : null;
    }

    /**
     * Получение количества символов в маске
     */
    public int getSymbolsNumber() {
        return format.length();
    }

    /**
     * Получение количества цифровых символом в маске
     */
    public int getDigitsNumber() {
        return digitsNumber;
    }
}
