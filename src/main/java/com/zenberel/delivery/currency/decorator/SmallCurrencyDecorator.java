/*
 * Shrinks only the currency range of formatted money text, leaving the digits at their normal
 * size.
 */
package com.zenberel.delivery.currency.decorator;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

import com.zenberel.delivery.currency.view.View;

public class SmallCurrencyDecorator implements Decorator {
    int defaultSizeSpan = 12;
    @Override
    public Spannable getSpannable(View view) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(view.getFormattedString());
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the range from
        // taking the small size.
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(defaultSizeSpan, true), view.getCurrencyRange().getStart(), view.getCurrencyRange().getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }
}
