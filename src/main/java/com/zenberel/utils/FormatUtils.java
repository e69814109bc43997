/*
 * Builds "description value" as one string with the value in bold.
 */
package com.zenberel.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

/**
 * Util methods for text formatting
 */
public class FormatUtils {

    public static SpannableString getSpannableBoldText(String description, String value){
        String res = TextUtils.join(" ", new String[]{description, value});
        SpannableString spannableContent = new SpannableString(res);
        // The span starts where description ends, so it covers the joining space and the value.
        // "Total:" and "5" give "Total: 5" with offsets 6 to 8, " 5", in bold.
        spannableContent.setSpan(new StyleSpan(Typeface.BOLD), description.length(), spannableContent.length(), 0);
        return spannableContent;
    }
}
