/*
 * Turns a formatted money View into styled text.
 */
package com.zenberel.delivery.currency.decorator;

import android.text.Spannable;

import com.zenberel.delivery.currency.view.View;

public interface Decorator {
    Spannable getSpannable(View view);
}
