/*
 * Draws a filled circle with a translucent stroked arc over it, used as a round progress
 * indicator. setProgress turns a percentage into the arc's sweep and setColor changes the circle's
 * fill; both invalidate so onDraw repaints. The geometry is computed on the first draw from the
 * measured size and reused afterwards.
 */
package com.zenberel.delivery.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zenberel.delivery.R;
import com.zenberel.utils.Log;

public class RoundProgressView extends View
{
    /**
     * In pixels. Half of it equals the 10px inset used in onDraw, so the stroke's outer edge meets
     * the circle's edge.
     */
    private static final int STROKE_WIDTH = 20;

    private RectF mRect;
    private Paint centerPaint;
    private Paint arcPaint;

    private int centerX;
    private int centerY;
    private int radius;

    /**
     * -90 degrees is 12 o'clock. sweepDegrees is the sweep from there; it draws a
     * quarter ring until setProgress is called.
     */
    private int degreesStart = -90;
    private int sweepDegrees = 90;
    private int color;

    public RoundProgressView(Context context)
    {
        super(context);
        init();
    }

    public RoundProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(ContextCompat.getColor(getContext(), R.color.grass));
        centerPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(STROKE_WIDTH);
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.white_transparent));
    }

    /**
     *
     * @param progress progress in percents [0 ...100]
     */
    public void setProgress(int progress)
    {
        // Integer math: 25 gives 9000/100 = 90 degrees, 33 gives 118, and 100 gives 360, a full
        // ring.
        this.sweepDegrees = (progress * 360) / 100;

        invalidate();
    }

    public void setColor(int color)
    {
        Log.d("COLOR_UPDATE", "set color: " + color);
        this.color = color;
        centerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Built once from the measured size. For example, a 200x160 view gives center (100, 80),
        // radius 80 and an arc rect of (30, 10, 170, 150), inset 10px inside the circle.
        if (mRect == null)
        {
            centerX = this.getMeasuredWidth() / 2;
            centerY = this.getMeasuredHeight() / 2;

            radius = Math.min(centerX, centerY);

            int startTop = 10;
            int startLeft = startTop;
            int endBottom = radius * 2 - startTop;
            int endRight = endBottom;

            mRect = new RectF(centerX - radius + startLeft, centerY - radius + startTop,
                    centerX - radius + endRight, centerY - radius + endBottom);
        }

        canvas.drawCircle(centerX, centerY, radius, centerPaint);

        // useCenter is false, so only the ring segment is stroked, starting at 12 o'clock and
        // running clockwise for a positive sweep.
        canvas.drawArc(mRect, degreesStart, sweepDegrees, false, arcPaint);
    }
}
