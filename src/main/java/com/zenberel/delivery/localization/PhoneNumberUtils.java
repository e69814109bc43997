/*
 * Defines how one locale's phone numbers are validated and converted between normalized, server,
 * decorated and prefix-less forms; subclasses supply the conversions. call and sendSms build on
 * toNormalizedForm: they normalize the number, wrap it in a tel: or smsto: URI and start the
 * matching activity.
 */
package com.zenberel.delivery.localization;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public abstract class PhoneNumberUtils {

    public abstract boolean isValidNumber(String number);

    public abstract String toNormalizedForm(String number);

    /**
     * For cases when the server does not accept the normalized number
     * but needs some other form of it.
     */
    public String toServerForm(String number) {
        return number;
    }

    public abstract String toDecoratedForm(String number);

    /**
     * Used to display the number in cases when the prefix
     * is not required.
     */
    public abstract String toNoPrefixForm(String number);

    public abstract BaseMaskFormat getPhoneFormat();

    public boolean call(Context context, CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Any exception while normalizing or starting the activity, such as no app handling the
        // intent or a missing call permission, yields false instead of propagating.
        try {
            String num = toNormalizedForm(number.toString());
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean sendSms(Context context, CharSequence number) {
        // Same contract as call: false on empty input or any exception, true once the activity was
        // started.
        if(TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            String num = toNormalizedForm(number.toString());
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num));
            context.startActivity(intent);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public abstract String getPhonePrefix();
}
