/*
 * Drives the timer tab from the state of one Order. setOrder and attaching to a window both call
 * refresh, which works out whether the order is active, started and running. It then shows the
 * matching buttons and state text and starts or stops a one-second Handler loop that redraws the
 * elapsed time. Button taps go to each listener in the signature observer; only the start button
 * changes the order itself.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.utils.Observer;

import java.util.Locale;

/**
 * The timer tab of a timed (hourly) order. It shows the time worked and the hourly and per-address
 * prices, and offers the three signatures of a timed order: the first one at the start address
 * (it starts the timer), a check-in at each pickup while the timer runs, and the last one that
 * stops it. The signatures themselves are made by the listeners.
 */
public class TimerView extends FrameLayout {

    public interface OnSignatureRequestedListener {
        void onFirstSignatureRequested(Order order);

        void onAddressSignatureRequested(Order order);

        void onLastSignatureRequested(Order order);
    }

    /**
     * Delay between redraws of the elapsed time, in milliseconds.
     */
    private static final long TICK_MS = 1000;

    private TextView stateView;
    private TextView elapsedTimeView;
    private TextView hourPriceView;
    private TextView dropoffPriceView;
    private Button startButton;
    private Button addressSignatureButton;
    private Button finishButton;

    private Order order;
    private Observer<OnSignatureRequestedListener> signatureRequestObserver = new Observer<>();
    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking;

    /**
     * The runnable reposts itself while ticking is true. setTicking(false) clears the flag and
     * also removes any pending post, so the loop stops either way.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            showElapsedTime();
            if (ticking) {
                // The time is read again from the order on each tick, so the view keeps no count
                // of its own.
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.timer_view, this);

        stateView = (TextView) findViewById(R.id.timerStateView);
        elapsedTimeView = (TextView) findViewById(R.id.elapsedTimeView);
        hourPriceView = (TextView) findViewById(R.id.hourPriceView);
        dropoffPriceView = (TextView) findViewById(R.id.dropoffPriceView);
        startButton = (Button) findViewById(R.id.startTimerButton);
        addressSignatureButton = (Button) findViewById(R.id.timerAddressSignatureButton);
        finishButton = (Button) findViewById(R.id.finishTimerButton);

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer starts once the server has the first signature; until the next list
                // update brings the start time, the order shows as waiting.
                order.setTimedWaitingForStart(true);
                for (OnSignatureRequestedListener l : signatureRequestObserver.getListeners()) {
                    l.onFirstSignatureRequested(order);
                }
                // Redraws from the order after the listeners have run.
                refresh();
            }
        });

        addressSignatureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnSignatureRequestedListener l : signatureRequestObserver.getListeners()) {
                    l.onAddressSignatureRequested(order);
                }
            }
        });

        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (OnSignatureRequestedListener l : signatureRequestObserver.getListeners()) {
                    l.onLastSignatureRequested(order);
                }
            }
        });
    }

    public Observer<OnSignatureRequestedListener> getSignatureRequestObserver() {
        return signatureRequestObserver;
    }

    public void setOrder(Order order) {
        this.order = order;
        refresh();
    }

    private void refresh() {
        // For a null or untimed order nothing changes, including the state of the tick loop.
        if (order == null || !order.isTimed()) {
            return;
        }

        hourPriceView.setText(String.format(getContext().getString(R.string.timer_hour_price_format),
                order.getTimedHourPrice().getShortFormatString()));
        dropoffPriceView.setText(String.format(getContext().getString(R.string.timer_address_price_format),
                order.getTimedDropoffPrice().getShortFormatString()));

        boolean active = order.getType() == Order.Type.ACTIVE;
        // Started means the order has some elapsed time recorded.
        boolean started = order.getTimerElapsed() > 0;
        boolean running = active && order.isTimerEnabled() && started;

        // Start is offered only for an active order whose timer is neither enabled nor has any
        // elapsed time. Check-in and finish are offered only while running.
        startButton.setVisibility(active && !order.isTimerEnabled() && !started ? View.VISIBLE : View.GONE);
        addressSignatureButton.setVisibility(running ? View.VISIBLE : View.GONE);
        finishButton.setVisibility(running ? View.VISIBLE : View.GONE);

        // Enabled but with zero elapsed time shows waiting. An order with elapsed time that is not
        // running shows stopped.
        if (running) {
            stateView.setText(R.string.timer_state_running);
        } else if (active && order.isTimerEnabled()) {
            stateView.setText(R.string.timer_state_waiting);
        } else if (started) {
            stateView.setText(R.string.timer_state_stopped);
        } else {
            stateView.setText(R.string.timer_state_not_started);
        }

        showElapsedTime();
        setTicking(running);
    }

    private void showElapsedTime() {
        if (order == null) {
            return;
        }
        // Whole seconds: 3,725,000 ms gives 3725 s, shown as "01:02:05". Hours do not wrap at 24,
        // so 90000 s shows "25:00:00".
        long seconds = order.getTimerElapsed() / 1000;
        elapsedTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }

    private void setTicking(boolean ticking) {
        // Removing first means repeated refresh calls never leave two loops posted.
        handler.removeCallbacks(tick);
        this.ticking = ticking;
        if (ticking) {
            // The first tick comes one second later, because refresh has just drawn the current
            // time.
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop while off-screen; reattaching calls refresh, which restarts it if the
        // order is still running.
        setTicking(false);
    }
}
