package com.zenberel.utils;

import java.util.Locale;

/**
 * Machine readable zone (ICAO 9303) checks.
 */
public class MRZUtils {
    private static final int MAX_DOCUMENT_NUMBER_LENGTH = 9;
    private static final int[] WEIGHTS = {7, 3, 1};

    /**
     * Checks a passport number written as in the MRZ: the document number (up to 9 characters,
     * digits, capital letters or the filler '<') followed by its check digit.
     */
    public static boolean isValidMRZNumber(String number) {
        if (number == null) {
            return false;
        }
        String s = number.trim().toUpperCase(Locale.US);
        if (s.length() < 2 || s.length() > MAX_DOCUMENT_NUMBER_LENGTH + 1) {
            return false;
        }

        char checkChar = s.charAt(s.length() - 1);
        if (checkChar < '0' || checkChar > '9') {
            return false;
        }

        int sum = 0;
        for (int i = 0; i < s.length() - 1; i++) {
            int value = charValue(s.charAt(i));
            if (value < 0) {
                return false;
            }
            sum += value * WEIGHTS[i % WEIGHTS.length];
        }
        // Filler characters count as 0, so a number shorter than 9 characters gives the same sum
        // as its '<'-padded form.
        return sum % 10 == checkChar - '0';
    }

    /** 0-9 for digits, 10-35 for A-Z, 0 for the filler; -1 for anything else. */
    private static int charValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        if (c == '<') {
            return 0;
        }
        return -1;
    }
}
