/*
 * Handles phone numbers for a locale with no prefix and 11-character numbers. Normalizing strips
 * everything except digits and '+'.
 */
package com.zenberel.delivery.localization;

import android.text.TextUtils;

public class PhoneNumberUtilsImpl extends PhoneNumberUtils {

    private BaseMaskFormat basePhoneFormat = new BaseMaskFormat("*** ********");

    @Override
    public boolean isValidNumber(String number) {
        // '+' survives the stripping and counts toward the 11, so "123-4567-8901" is valid while
        // "+123 4567 8901" (12 characters) is not.
        return !TextUtils.isEmpty(number) && number.replaceAll("[^0-9+]", "").length() == 11;
    }

    @Override
    public String toNormalizedForm(String number) {
        if (!TextUtils.isEmpty(number)) {
            number = number.trim().replaceAll("[^0-9+]", "");
        }
        return number;
    }

    @Override
    public String toDecoratedForm(String number) {
        if(TextUtils.isEmpty(number)) {
            return number;
        }

        String normalizedNumber = toNormalizedForm(number);
        if (normalizedNumber.length() == 11) {
            // Splits after the third character to match the "*** ********" mask, so "12345678901"
            // becomes "123 45678901". Other lengths come back normalized but undecorated.
            return String.format("%s %s", normalizedNumber.substring(0, 3), normalizedNumber.substring(3));
        } else {
            return normalizedNumber;
        }
    }

    @Override
    public String toNoPrefixForm(String number) {
        return toNormalizedForm(number);
    }

    @Override
    public BaseMaskFormat getPhoneFormat() {
        return basePhoneFormat;
    }

    @Override
    public String getPhonePrefix() {
        return "";
    }
}
