package com.zenberel.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.zenberel.delivery.ui.util.ColorUtils;

/**
 * Draws its text over a rounded rectangle of the given colour, in a colour that contrasts with
 * it. The span takes the width of the text alone; the rectangle reaches a few pixels past it on
 * both sides, so the text stays where an unstyled copy of it would be.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private static final int HORIZONTAL_PADDING_DP = 4;
    private static final int CORNER_RADIUS_DP = 4;

    private final int backgroundColor;

    public RoundedBackgroundSpan(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        float padding = DIPConvertor.dptopx(HORIZONTAL_PADDING_DP);
        float radius = DIPConvertor.dptopx(CORNER_RADIUS_DP);
        RectF rect = new RectF(x - padding, top, x + width + padding, bottom);

        int textColor = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(ColorUtils.getContrastColor(backgroundColor));
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(textColor);
    }
}
