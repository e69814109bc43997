/*
 * Captures a finger-drawn signature and uploads it as a bitmap. onCreate places a full-size
 * PaintView in the container and wires two bar buttons: erase clears the drawing, and send renders
 * the view onto a white bitmap. Send then passes that bitmap, with the order and address ids from
 * the intent, to either a check-in or a signature upload, with this activity as the callback.
 * PaintView keeps strokes in an off-screen bitmap that onSizeChanged creates or enlarges and that
 * onTouchEvent draws line segments into, tracked separately for each pointer.
 */
package com.zenberel.delivery.ui.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.utils.DIPConvertor;

import java.util.HashMap;

public class HandSignatureActivity extends SignatureActivity {

    private PaintView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_activity);

        mView = new PaintView(this);

        ActivityBar activityBar = (ActivityBar) findViewById(R.id.activityBar);
        activityBar.setTitle(getIntent().getStringExtra("title"));
        activityBar.addButton(R.drawable.erase, new View.OnClickListener() {
            public void onClick(View v) {
                mView.clear();
            }
        });

        activityBar.addButton(R.drawable.send, new View.OnClickListener() {
            public void onClick(View v) {
                // The snapshot uses the view's current size, so it needs a laid-out view; a zero
                // width or height makes createBitmap throw.
                Bitmap b = Bitmap.createBitmap(mView.getWidth(),
                        mView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // Untouched pixels of the stroke bitmap are transparent, so filling white first
                // produces an opaque image with black strokes.
                c.drawColor(Color.WHITE);
                mView.draw(c);

                showProgressDialog();

                User user = AuthorizationManager.getInstance().getCurrentUser();

                // Timed points other than the last go out as a check-in; every other case sends
                // the signature.
                if (isTimed() && !isLastPoint()) {
                    user.getActionsManager().sendCheckin(getIntent().getStringExtra("order_id"),
                            getIntent().getStringExtra("address_id"), b, HandSignatureActivity.this);
                }
                else{
                    user.getActionsManager().sendSignature(getIntent().getStringExtra("order_id"),
                            getIntent().getStringExtra("address_id"), b, HandSignatureActivity.this);
                }
            }
        });

        FrameLayout paintContainer = (FrameLayout) findViewById(R.id.paintContainer);
        paintContainer.addView(mView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mView.requestFocus();
    }

    @Override
    protected boolean isLandscape() {
        return true;
    }

    class PaintView extends View {
        /**
         * mBitmap and mCanvas are always replaced together and hold every stroke drawn so far;
         * onDraw only copies the bitmap to the screen.
         */
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private final Paint mPaint;
        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, PointF> previousCoordinates = new HashMap<Integer, PointF>();

        public PaintView(Context c) {
            super(c);
            setFocusable(true);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(DIPConvertor.dptopx(2));
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        public void clear() {
            if (mCanvas != null) {
                // CLEAR mode sets every pixel to transparent whatever the color argument is; the
                // paint is then reset to black for new strokes.
                mCanvas.drawColor(0x00ffffff, PorterDuff.Mode.CLEAR);
                mPaint.setColor(Color.BLACK);

                invalidate();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The bitmap only grows. For example, an 800x400 bitmap and a new size of 600x500 give
            // an 800x500 bitmap with the old strokes copied at the origin. A smaller new size
            // keeps the current bitmap, so strokes outside the visible area are kept.
            int curW = mBitmap != null ? mBitmap.getWidth() : 0;
            int curH = mBitmap != null ? mBitmap.getHeight() : 0;

            if (curW >= w && curH >= h) {
                return;
            }

            if (curW < w)
                curW = w;
            if (curH < h)
                curH = h;

            Bitmap newBitmap = Bitmap
                    .createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (mBitmap != null) {
                newCanvas.drawBitmap(mBitmap, 0, 0, null);
            }
            mBitmap = newBitmap;
            mCanvas = newCanvas;

            mPaint.setColor(Color.BLACK);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // The number of batched samples in this event, which is the same for every pointer.
            int N = event.getHistorySize();
            int P = event.getPointerCount();

            // getAction is compared whole, so a second finger's pointer-down does not match; that
            // finger starts drawing from its first MOVE.
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE) {
                for (int j = 0; j < P; j++) {
                    // Points are stored by pointer id, not by pointer index
                    PointF previousPoint = previousCoordinates.get(event.getPointerId(j));

                    // Batched samples are replayed oldest first, each joined to the one before. If
                    // the pointer has no stored point, the first sample only seeds the start and
                    // draws nothing.
                    for (int i = 0; i < N; i++) {
                        if (previousPoint != null) {
                            paintLine(event.getHistoricalX(j, i),
                                    event.getHistoricalY(j, i), previousPoint.x,
                                    previousPoint.y);
                            previousPoint.set(event.getHistoricalX(j, i),
                                    event.getHistoricalY(j, i));
                        } else {
                            previousPoint = new PointF(
                                    event.getHistoricalX(j, i),
                                    event.getHistoricalY(j, i));
                        }
                    }

                    // Joins the last point to the current position. On a first DOWN with no stored
                    // point nothing is drawn; the position is only recorded below.
                    if (previousPoint != null) {
                        paintLine(event.getX(j), event.getY(j), previousPoint.x,
                                previousPoint.y);
                    }

                    // The current position becomes the start of this pointer's next segment.
                    previousCoordinates.remove(event.getPointerId(j));
                    previousCoordinates.put(event.getPointerId(j),
                            new PointF(event.getX(j), event.getY(j)));
                }
            }

            // Lifting the last finger or cancelling the gesture forgets every pointer in the
            // event, so the next touch does not connect to old strokes.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                for (int j = 0; j < P; j++) {
                    previousCoordinates.remove(event.getPointerId(j));
                }
            }

            // Only the lifted finger is forgotten; the other fingers keep drawing. A finger that
            // touches again starts a new line instead of jumping from its old spot.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                previousCoordinates.remove(event.getPointerId(event.getActionIndex()));
            }

            return true;
        }

        /**
         * Nothing is drawn until the first onSizeChanged has created the bitmap, but a redraw is
         * still requested.
         */
        private void paintLine(float x1, float y1, float x2, float y2) {
            if (mBitmap != null) {
                mCanvas.drawLine(x1, y1, x2, y2, mPaint);
            }

            invalidate();
        }
    }
}
