/*
 * A camera overlay made of a timer toggle button and a countdown label. Tapping the button cycles
 * TimerState from OFF to 3 seconds to 10 seconds and back to OFF. startCountdown either completes
 * at once when the timer is OFF, or swaps the button for the label and posts countdownStep to a
 * main-looper Handler every second until zero, then notifies the listener. cancelCountdown removes
 * the pending step and restores the button. countdownInProgress is the shared guard that start,
 * step and cancel all check.
 */
package com.zenberel.delivery.ui.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;

import java.util.ArrayList;
import java.util.List;

public class CameraTimerView extends RelativeLayout {
    /**
     * A new view starts with the timer off.
     */
    private TimerState state = TimerState.OFF;

    public CameraTimerView(Context context) {
        super(context);
        init(context);
    }

    public CameraTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private ImageView timerButton;
    private TextView countdownView;

    /**
     * Skipped in the layout editor. onFinishInflate is called by hand here so the child references
     * exist when the view is built in code. When the view comes from XML the framework also calls
     * it, which repeats the same lookups and resets the button image and visibility.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.camera_timer_view, this);
            onFinishInflate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            timerButton = (ImageView) findViewById(R.id.timerButton);
            countdownView = (TextView) findViewById(R.id.countdownText);

            timerButton.setImageResource(state.imageResourceId);
            timerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleState();
                }
            });

            timerButton.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the button and then the label; both are null in edit mode.
     */
    public List<View> getViews() {
        List<View> result = new ArrayList<View>();
        result.add(timerButton);
        result.add(countdownView);
        return result;
    }

    private void toggleState() {
        state = state.getNextState();
        timerButton.setImageResource(state.imageResourceId);
    }

    public enum TimerState {
        OFF(0, R.drawable.ic_timer_off_white_36dp),
        THREE_SECONDS(3, R.drawable.ic_timer_3_white_36dp),
        TEN_SECONDS(10, R.drawable.ic_timer_10_white_36dp);

        private int durationSeconds;
        private int imageResourceId;

        TimerState(int durationSeconds, int imageResourceId) {
            this.durationSeconds = durationSeconds;
            this.imageResourceId = imageResourceId;
        }

        /**
         * Wraps around: TEN_SECONDS has ordinal 2, which equals values().length - 1, so the next
         * state is values()[0], OFF.
         */
        private TimerState getNextState() {
            return ordinal() < values().length - 1 ? values()[ordinal() + 1] : values()[0];
        }
    }

    public interface OnCountdownCompleteListener {
        void onCountdownComplete();
    }

    private OnCountdownCompleteListener countdownListener;

    public void setOnCountdownCompleteListener(OnCountdownCompleteListener listener) {
        countdownListener = listener;
    }

    public boolean isTimerActive() {
        return state != TimerState.OFF;
    }

    private boolean countdownInProgress;
    private int secondsRemaining;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run decrements first and finishes at zero. For THREE_SECONDS the label shows 3 at
     * start, 2 after one second and 1 after two, and the listener fires at about three seconds. A
     * run already queued when cancelCountdown clears the flag does nothing.
     */
    private Runnable countdownStep = new Runnable() {
        @Override
        public void run() {
            if (isCountdownInProgress()) {
                secondsRemaining--;

                if (secondsRemaining > 0) {
                    updateCountdownInterface();
                    mainThreadHandler.postDelayed(countdownStep, 1000);
                } else {
                    onCountdownComplete();
                }
            }
        }
    };

    /**
     * A call made while a countdown is running is ignored.
     */
    public void startCountdown() {
        if (!isCountdownInProgress()) {
            if (state == TimerState.OFF) {
                onCountdownComplete();
            } else {
                countdownInProgress = true;

                timerButton.setVisibility(View.GONE);
                countdownView.setVisibility(View.VISIBLE);

                secondsRemaining = state.durationSeconds;

                updateCountdownInterface();

                mainThreadHandler.postDelayed(countdownStep, 1000);
            }
        }
    }

    private void updateCountdownInterface() {
        countdownView.setText(String.valueOf(secondsRemaining));

        // Fades the label from opaque to transparent over 1000 ms, the same length as a step.
        // FillAfter keeps it faded until the next update restarts the animation.
        AlphaAnimation outAnimation = new AlphaAnimation(1.f, 0.f);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        outAnimation.setDuration(1000);
        outAnimation.setFillBefore(true);
        outAnimation.setFillAfter(true);

        countdownView.setAnimation(outAnimation);
        outAnimation.start();
    }

    /**
     * Also reached directly from startCountdown when the timer is OFF; the button and label are
     * then already in their idle layout.
     */
    private void onCountdownComplete() {
        countdownInProgress = false;

        timerButton.setVisibility(View.VISIBLE);
        countdownView.setVisibility(View.GONE);

        if (countdownListener != null) {
            countdownListener.onCountdownComplete();
        }
    }

    public boolean isCountdownInProgress() {
        return countdownInProgress;
    }

    public void cancelCountdown() {
        if (isCountdownInProgress()) {
            countdownInProgress = false;

            timerButton.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.GONE);

            // The flag alone would stop a step that is already running; removing the callback also
            // drops the pending post.
            mainThreadHandler.removeCallbacks(countdownStep);
        }
    }
}
