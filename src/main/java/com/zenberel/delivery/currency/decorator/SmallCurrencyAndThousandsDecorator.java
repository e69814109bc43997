/*
 * Shrinks the currency part of formatted money text, and also everything from the grouping
 * separator onward when there is one.
 */
package com.zenberel.delivery.currency.decorator;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

import com.zenberel.delivery.currency.view.View;

public class SmallCurrencyAndThousandsDecorator implements Decorator {
    /**
     * Text size in density-independent pixels, since each AbsoluteSizeSpan is created with dip set
     * to true.
     */
    int defaultSizeSpan = 12;

    @Override
    public Spannable getSpannable(View view) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(view.getFormattedString());
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(defaultSizeSpan, true), view.getCurrencyRange().getStart(), view.getCurrencyRange().getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A value of -1 means there is no grouping separator. Otherwise, for a 9-character string
        // with the separator at 2, characters 2 to 8 become small.
        if (view.getGroupingSeparatorPosition() != -1){
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(defaultSizeSpan, true), view.getGroupingSeparatorPosition(), view.getFormattedString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }
}
