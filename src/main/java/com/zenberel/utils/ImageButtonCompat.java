/*
 * AppCompatImageButton subclass that declares only the constructor taking attributes, so it can be
 * inflated from layout XML but not built from a context alone.
 */
package com.zenberel.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class ImageButtonCompat extends AppCompatImageButton {

    public ImageButtonCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
