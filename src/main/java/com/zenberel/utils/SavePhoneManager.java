package com.zenberel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.localization.LocaleFactory;

/**
 * Remembers the phone number last typed on the sign-in screen.
 */
public class SavePhoneManager {
    private static final String PREFERENCES_NAME = "saved_phone";
    private static final String PHONE_KEY = "phone";

    private final SharedPreferences preferences;

    public SavePhoneManager() {
        preferences = DApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getSavedPhone() {
        return preferences.getString(PHONE_KEY, null);
    }

    /**
     * True when a phone is saved and its digits form a valid number for the current locale, the
     * same check sign-in applies.
     */
    public boolean isSavedPhoneValid() {
        String phone = getSavedPhone();
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return LocaleFactory.getInstance().getPhoneUtils().isValidNumber(phone.replaceAll("[^\\d]", ""));
    }

    public void savePhone(String phone) {
        preferences.edit().putString(PHONE_KEY, phone).apply();
    }
}
