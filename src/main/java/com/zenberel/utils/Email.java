/*
 * Validates email strings against the Android platform's email address pattern.
 */
package com.zenberel.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class Email {

    public static boolean isEmailValid(String email) {
        // Null or empty fails first; surrounding whitespace is ignored.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
