package com.zenberel.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * EditText that draws a unit suffix (e.g. "kg") right after the typed text. The suffix is only
 * drawn, it is not part of getText(), so the value read from the field is the number alone.
 */
public class SuffixEditText extends AppCompatEditText {

    private String suffix;

    public SuffixEditText(Context context) {
        super(context);
    }

    public SuffixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuffixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        invalidate();
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn over the hint of an empty field.
        if (!TextUtils.isEmpty(suffix) && length() > 0 && getLayout() != null) {
            Paint paint = new Paint(getPaint());
            paint.setColor(getCurrentTextColor());
            // Line 0 holds the text of this single-line field; its right edge already includes the
            // gravity offset.
            float x = getCompoundPaddingLeft() + getLayout().getLineRight(0) + paint.measureText(" ");
            canvas.drawText(suffix, x, getBaseline(), paint);
        }
    }
}
