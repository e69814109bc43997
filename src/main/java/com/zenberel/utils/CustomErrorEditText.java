/*
 * Text field whose single-argument setError shows the message in the color of the
 * edittext_error_color resource, by wrapping it in an HTML font tag.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zenberel.delivery.R;

public class CustomErrorEditText extends EditText {

    public CustomErrorEditText(Context context) {
        super(context);
    }

    public CustomErrorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomErrorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setError(CharSequence error) {
        // Null clears the error without any formatting.
        if (error == null) {
            super.setError(null);
            return;
        }
        // Masking off the alpha byte leaves the RGB part for the HTML color, e.g. 0xFFE53935
        // becomes "e53935".
        String color = Integer.toHexString(getContext().getResources().getColor(R.color.edittext_error_color) & 0x00FFFFFF);
        super.setError(Html.fromHtml(String.format("<font color='#%s'>%s</font>", color, error)));
    }

    /**
     * The two-argument form is passed through uncolored.
     */
    @Override
    public void setError(CharSequence error, Drawable icon) {
        super.setError(error, icon);
    }
}
