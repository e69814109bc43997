/*
 * Gives MaskedEditView its own type with no added behaviour; it has no Context-only constructor,
 * so it is always created with attributes.
 */
package com.zenberel.utils;

import android.content.Context;
import android.util.AttributeSet;

public class PhoneNumberEditView extends MaskedEditView {

    public PhoneNumberEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PhoneNumberEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
