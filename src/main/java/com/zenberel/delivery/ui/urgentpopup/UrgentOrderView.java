/*
 * Shows one urgent order in a popup view and counts down the time left to answer it. The
 * constructor inflates popup_layout, fills the buttons, earnings, address list and contents from
 * the Order and UrgentOrderData, then starts a java.util.Timer whose task decrements secondsLast
 * every second and posts the countdown text, ring progress and ring colour to the main thread. A
 * take, skip or accept tap reports to the UrgentOrderHandler singleton and then closes; expiry
 * closes without reporting. close() cancels the timer, calls the optional close listener and asks
 * SystemAlertsManager to remove the view by id.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.urgentpopup.PopupType;
import com.zenberel.delivery.model.urgentpopup.UrgentOrderData;
import com.zenberel.delivery.ui.urgentpopup.list.AddressesAdapter;
import com.zenberel.delivery.ui.util.RoundProgressView;
import com.zenberel.utils.ButtonPlus;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Popup for one urgent order with a countdown of the seconds given to the constructor. A
 * Take/Accept/Skip tap or running out of time closes it through close().
 */
public class UrgentOrderView extends RelativeLayout {
	/**
	 * Identifier of this popup, passed to UrgentOrderHandler with every button action and to
	 * SystemAlertsManager.closeView when the popup closes.
	 */
	private long id;
	private ButtonPlus takeOrderButton;
	private ButtonPlus skipOrderButton;
	private ButtonPlus acceptOrderButton;
	private TextView titleTextView;
	private TextView earningsTextView;
	private TextView addressCountTextView;
	private TextView matterTextView;
	private TextView countdownTextView;
	private RecyclerView recyclerView;
	private SystemAlertsManager systemAlertsManager;
	private OnSystemAlertCloseListener onSystemAlertCloseListener;
	private Order order;
	private UrgentOrderData urgentOrderData;

	private static final int SECONDS_IN_MINUTE = 60;
	private static final int TOTAL_SECONDS_ON_STOPWATCH= SECONDS_IN_MINUTE * 1;
	/**
	 * Seconds still to show on the countdown; the Timer thread decrements it and closes the popup
	 * once it drops below zero. The 60-second defaults here are replaced by the constructor's
	 * value.
	 */
	private int secondsLast = TOTAL_SECONDS_ON_STOPWATCH;
	// The countdown's full length, from which the progress ring and its colour are scaled.
	private int totalSeconds = TOTAL_SECONDS_ON_STOPWATCH;
	private final static int SECOND = 1000;
	private RoundProgressView roundProgressView;
	private Timer timer;
	private int circleColor;
	private int startColor, endColor;

	public interface OnSystemAlertCloseListener {
		void onAlertClosed();
	}

	public UrgentOrderView(Context context, long viewId, SystemAlertsManager manager, Order order, UrgentOrderData urgentOrderData, int secondsLast) {
		super(context);
		id = viewId;
		systemAlertsManager = manager;
		this.order = order;
		this.urgentOrderData = urgentOrderData;
		this.secondsLast = secondsLast;
		// Clamped to at least 1 because updateProgress and updateColor divide by it, so a start
		// value of 0 or less cannot cause a division by zero.
		this.totalSeconds = Math.max(1, secondsLast);
		init(context);
		startColor = context.getResources().getColor(R.color.grass);
		endColor = context.getResources().getColor(R.color.light_red);
		// Started last because the first tick fires with no delay, and the update it posts reads
		// the views from init and both colours.
		startTimer();
	}

	private void startTimer() {
		timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
               secondsLast--;
	            // The first tick runs at once, so a start of 60 shows 59 first and reaches 0 after
	            // 59 seconds; the tick at about 60 seconds sees -1 and closes.
	            if (secondsLast <= -1) {
		            close();
	            } else {
					updateProgress();
	            }
            }
        };

        timer.scheduleAtFixedRate(timerTask, 0, SECOND);
	}

	private void updateProgress() {
		// TimerTask runs on the Timer's own thread, so view changes are posted to the main looper;
		// the colour is computed first because setColor uses it.
		executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateColor();
				countdownTextView.setText(String.valueOf(secondsLast));
				// Example: 45 of 60 seconds left gives (60 - 45) * 100 / 60 = 25 percent.
				roundProgressView.setProgress((totalSeconds - secondsLast) * 100 / (totalSeconds));
				roundProgressView.setColor(circleColor);
			}
		});
	}

	// Interpolates the circle colour from startColor (full time left) to endColor (no time left)
	private void updateColor() {
		int r1 = Color.red(startColor);
		int b1 = Color.blue(startColor);
		int g1 = Color.green(startColor);

		int r2 = Color.red(endColor);
		int b2 = Color.blue(endColor);
		int g2 = Color.green(endColor);

		// Each channel moves linearly with secondsLast / totalSeconds: with 60 total and 30 left,
		// red = r2 + (r1 - r2) * 30000 / 60000, halfway between the two colours, and with 0 left
		// it equals r2. Integer division truncates toward zero.
		int red = r2 + (r1 - r2) * secondsLast * 1000 / (totalSeconds * 1000);
		int blue = b2 + (b1 - b2) * secondsLast * 1000 / (totalSeconds * 1000);
		int green = g2 + (g1 - g2) * secondsLast * 1000 / (totalSeconds * 1000);
		circleColor = Color.rgb(red, green, blue);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Logs DIALOG_SHOWN each time the view is attached to a window, which can be more than
		// once per construction.
		Analytics.trackUrgentOrderEvent(getContext(), Analytics.UrgentOrderPopupEvent.DIALOG_SHOWN, null);
	}

	public void init(final Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as the parent attaches the layout's views as children of the popup,
		// so the findViewById calls below can find them.
		inflater.inflate(R.layout.popup_layout, this);
		takeOrderButton = (ButtonPlus) findViewById(R.id.takeButton);
		skipOrderButton = (ButtonPlus) findViewById(R.id.cancelButton);
		acceptOrderButton = (ButtonPlus) findViewById(R.id.acceptButton);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		earningsTextView = (TextView) findViewById(R.id.earningsTextView);
		addressCountTextView = (TextView) findViewById(R.id.addressCountTextView);
		matterTextView = (TextView) findViewById(R.id.matterTextView);
		roundProgressView = (RoundProgressView)findViewById(R.id.roundProgressView);
		countdownTextView = (TextView)findViewById(R.id.countdownTextView);
		CalligraphyUtils.applyFontToTextView(context, titleTextView, "fonts/Roboto-Bold.ttf");
		CalligraphyUtils.applyFontToTextView(context, earningsTextView, "fonts/Roboto-Bold.ttf");
		CalligraphyUtils.applyFontToTextView(context, addressCountTextView, "fonts/Roboto-Bold.ttf");
		CalligraphyUtils.applyFontToTextView(context, countdownTextView, "fonts/Roboto-Bold.ttf");

		takeOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Take and skip send only the view id and popup id, while accept below also sends
				// the order id; each action closes the popup right after reporting.
				UrgentOrderHandler.getInstance().takeOrder(id, urgentOrderData.getPopupId());
				close();
			}
		});

		skipOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UrgentOrderHandler.getInstance().skipOrder(id, urgentOrderData.getPopupId());
				close();
			}
		});

		acceptOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UrgentOrderHandler.getInstance().acceptOrder(order.getId(), id, urgentOrderData.getPopupId());
				close();
			}
		});

		// update reads urgentOrderData and order, so both must be assigned before init runs, as
		// the constructor does.
		update(context);
	}

	private void update(Context context) {
		// Only one of take and accept is shown, chosen by popup type; the skip button keeps
		// whatever visibility the layout gives it.
		if (urgentOrderData.getPopupType().equals(PopupType.TAKE_ORDER)) {
			takeOrderButton.setVisibility(View.VISIBLE);
			acceptOrderButton.setVisibility(View.GONE);
		} else {
			takeOrderButton.setVisibility(View.GONE);
			acceptOrderButton.setVisibility(View.VISIBLE);
		}

		final AddressesAdapter adapter = new AddressesAdapter(context, order);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		// Payment methods not matched below keep this zero amount, and QIWI and ON_ACCOUNT also
		// fall back to zero when their value is null.
		Money amount = MoneyFactory.createMoney(0, 0);
		switch (order.getPaymentMethod()) {
			case CASH:
				amount = order.getCurrencyEarnings();
				break;

			case QIWI:
				if (order.getCurrencyToBalance() != null) {
					amount = order.getCurrencyToBalance();
				}
				else {
					amount = MoneyFactory.createMoney(0, 0);
				}
				break;

			case ON_ACCOUNT:
				if (order.getTotalCurrency() != null) {
					amount = order.getTotalCurrency();
				}
				else {
					amount = MoneyFactory.createMoney(0, 0);
				}
				break;
		}

		earningsTextView.setText(amount.getShortFormatString());
		addressCountTextView.setText(String.valueOf(order.getAddresses().size()));
		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.urgent_popup_whats_in));
		builder.append(" ");
		builder.append(order.getMatter());
		matterTextView.setText(builder);
	}

	public void close() {
		// Cancelling first stops further countdown ticks from updating the views or closing the
		// popup again.
		timer.cancel();
		if (onSystemAlertCloseListener != null) {
			onSystemAlertCloseListener.onAlertClosed();
		}
		// The listener is told before the manager removes the view by id; both are optional.
		if (systemAlertsManager != null)
		{
			systemAlertsManager.closeView(id);
		}
	}

	private void executeOnUiThread(Runnable runnable) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	public void setOnSystemAlertCloseListener(final OnSystemAlertCloseListener listener) {
		onSystemAlertCloseListener = listener;
	}

	/**
	 * Clears the single listener slot; setOnSystemAlertCloseListener replaces the listener rather
	 * than adding one.
	 */
	public void removeOnSystemAlertCloseListener() {
		onSystemAlertCloseListener = null;
	}
}
