package com.zenberel.utils;

import com.zenberel.delivery.DApplication;

/**
 * Chooses the plural form of a word for a count by the Russian rules: 1, 21, 101 take the "1"
 * form; 2-4, 22-24 take the "2-4" form; 0, 5-20, 25-30, 111-114 take the "5-0" form.
 */
public class CountableTitle {

    /**
     * The count followed by the word, e.g. "5 minutes".
     */
    public static String getTitle(int count, int res1, int res2_4, int res5_0) {
        return count + " " + getSuffix(count, res1, res2_4, res5_0);
    }

    /**
     * The word alone, in the form that fits the count.
     */
    public static String getSuffix(int count, int res1, int res2_4, int res5_0) {
        int n = Math.abs(count);
        int lastTwo = n % 100;
        int last = n % 10;
        int res;
        if (lastTwo >= 11 && lastTwo <= 14) {
            res = res5_0;
        } else if (last == 1) {
            res = res1;
        } else if (last >= 2 && last <= 4) {
            res = res2_4;
        } else {
            res = res5_0;
        }
        return DApplication.getInstance().getString(res);
    }
}
