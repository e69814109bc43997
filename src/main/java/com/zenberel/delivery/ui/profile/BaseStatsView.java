/*
 * Shows the current user's rating, three balances, order counts, earned totals and a per-month
 * list grouped by year. While attached, the view follows the current user through
 * AuthorizationManager and listens to that user's updates. It rebuilds everything in refresh
 * whenever the user changes or an update completes, and update events toggle the refresh indicator
 * of the ProfileActivity given through setProfileActivity. The locale decides which balance rows
 * and buttons are visible, and each balance button opens BalanceActivity with the type stored in
 * its tag.
 */
package com.zenberel.delivery.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Balance;
import com.zenberel.delivery.model.Statistics;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;

import org.joda.time.DateTime;

public class BaseStatsView extends ScrollView implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener, ProfileActivity.RefreshableView {
	/**
	 * The user whose update listener is currently registered. It must be the same object that is
	 * later unregistered on user change or detach.
	 */
	protected User currentUser;
	protected LinearLayout contentContainer;
	/**
	 * May be null, in which case update callbacks skip the refresh indicator.
	 */
	protected ProfileActivity profileActivity;
	private LabeledTextView ratingLabeledView;
	private LabeledTextView completedOrdersLabeledView;
	private LabeledTextView cashOrdersLabeledView;
	private LabeledTextView cashlessOrdersLabeledView;
	private LabeledTextView serviceLabeledView;
	private LabeledTextView portalLabeledView;
	private LabeledTextView pointsLabeledView;
	private PeriodStatisticsView earnedStatisticsView;
	private LinearLayout monthStatisticsContainer;
	private LinearLayout balanceContainer;
	private LinearLayout statisticsContainer;
	private TextView monthStatisticsTitle;
	private TextView earnedStatisticsTitle;
	private Button showServiceBalance;
	private Button showPortalBalance;
	private Button showBonusBalance;

	public BaseStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ratingLabeledView = (LabeledTextView) findViewById(R.id.ratingLabeledTextView);
		completedOrdersLabeledView = (LabeledTextView) findViewById(R.id.completedOrdersLabeledTextView);
		cashOrdersLabeledView = (LabeledTextView) findViewById(R.id.cashOrdersLabeledTextView);
		cashlessOrdersLabeledView = (LabeledTextView) findViewById(R.id.cashlessOrdersLabeledTextView);
		serviceLabeledView = (LabeledTextView) findViewById(R.id.serviceBalanceLabeledTextView);
		portalLabeledView = (LabeledTextView) findViewById(R.id.portalBalanceLabeledTextView);
		pointsLabeledView = (LabeledTextView) findViewById(R.id.pointsBalanceLabeledTextView);
		earnedStatisticsView = (PeriodStatisticsView) findViewById(R.id.earnedStatisticsView);
		monthStatisticsContainer = (LinearLayout) findViewById(R.id.monthStatisticsContainer);
		monthStatisticsTitle = (TextView) findViewById(R.id.monthStatisticsTitle);
		earnedStatisticsTitle = (TextView) findViewById(R.id.earnedStatisticsTitle);
		statisticsContainer = (LinearLayout) findViewById(R.id.statisticsContainer);
		balanceContainer = (LinearLayout) findViewById(R.id.balanceContainer);
		contentContainer = (LinearLayout) findViewById(R.id.container);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the BalanceType attached to each button below. The extra key is a
				// literal string, so anything reading it must use the same text.
				Balance.BalanceType type = (Balance.BalanceType) v.getTag();
				Intent i = new Intent(v.getContext(), BalanceActivity.class);
				i.putExtra("INTENT_PARAM_BALANCE_TYPE", type);
				v.getContext().startActivity(i);
			}
		};

		showServiceBalance = (Button) findViewById(R.id.showServiceBalance);
		showServiceBalance.setTag(Balance.BalanceType.SERVICE);
		showServiceBalance.setOnClickListener(listener);

		showPortalBalance = (Button) findViewById(R.id.showPortalBalance);
		showPortalBalance.setTag(Balance.BalanceType.PORTAL);
		showPortalBalance.setOnClickListener(listener);

		showBonusBalance = (Button) findViewById(R.id.showBonusBalance);
		showBonusBalance.setTag(Balance.BalanceType.POINTS);
		showBonusBalance.setOnClickListener(listener);

		// Locale-based visibility is applied only here, once, after inflation.
		updateBalanceVisibility();
	}

	private void updateBalanceVisibility() {
		Locale locale = LocaleFactory.getInstance().getCurrentLocale();
		// Each case changes only some views; the rest keep their layout defaults, and locales not
		// listed change nothing. For IN, the whole balance block and the cash and cashless rows
		// are hidden.
		switch (locale) {
			case CH:
				portalLabeledView.setVisibility(VISIBLE);
				pointsLabeledView.setVisibility(GONE);
				showBonusBalance.setVisibility(GONE);
				showPortalBalance.setVisibility(VISIBLE);
				break;

			case KO:
				serviceLabeledView.setVisibility(GONE);
				showServiceBalance.setVisibility(GONE);
				break;

			case UK:
				portalLabeledView.setVisibility(GONE);
				pointsLabeledView.setVisibility(GONE);
				showBonusBalance.setVisibility(GONE);
				showPortalBalance.setVisibility(GONE);
				break;

			case RU:
				serviceLabeledView.setVisibility(GONE);
				showServiceBalance.setVisibility(GONE);
				portalLabeledView.setVisibility(VISIBLE);
				pointsLabeledView.setVisibility(VISIBLE);
				showBonusBalance.setVisibility(VISIBLE);
				showPortalBalance.setVisibility(VISIBLE);
				break;

			case IN:
				balanceContainer.setVisibility(GONE);
				cashOrdersLabeledView.setVisibility(GONE);
				cashlessOrdersLabeledView.setVisibility(GONE);
				break;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
			// Registering before reading the current user means a later user switch still reaches
			// onCurrentUserChanged.
			authorizationManager.addOnCurrentUserChangedListener(this);

			currentUser = authorizationManager.getCurrentUser();
			if (currentUser != null) {
				currentUser.addOnUpdateListener(this);
			}
			refresh();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			// Mirrors onAttachedToWindow, so neither the singleton nor the user keeps a reference
			// to a detached view.
			AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
			if (currentUser != null) {
				currentUser.removeOnUpdateListener(this);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String getCurrencyString(int amount) {
		// Both overloads format the amount through LocaleFactory with the short currency label;
		// one takes an int, the other a String.
		return LocaleFactory.getInstance().getAmountLocal(amount, getResources().getString(R.string.currency_short_dot));
	}

	@SuppressLint("DefaultLocale")
	private String getCurrencyString(String amount) {
		return LocaleFactory.getInstance().getAmountLocal(amount, getResources().getString(R.string.currency_short_dot));
	}

	protected void refresh() {
		if (currentUser != null) {
			// The US locale forces a dot and two decimals, so a rating of 4.5 is shown as "4.50"
			// on any device.
			String ratingString = String.format(java.util.Locale.US, "%.2f", currentUser.getRating());
			ratingLabeledView.setValue(ratingString);

			// A null balance leaves its row's previous value in place.
			if (currentUser.getServiceBalanceMoney() != null) {
				serviceLabeledView.setValue(currentUser.getServiceBalanceMoney().getShortFormatString());
			}
			if (currentUser.getPortalBalanceMoney() != null) {
				portalLabeledView.setValue(currentUser.getPortalBalanceMoney().getShortFormatString());
			}
			if (currentUser.getPointsBalancePoints() != null) {
				pointsLabeledView.setValue(currentUser.getPointsBalancePoints().getShortFormatString());
			}

			Statistics statistics = currentUser.getStatistics();
			if (statistics != null) {
				statisticsContainer.setVisibility(VISIBLE);

				final String total = Integer.toString(statistics.getOrdersTotal());
				final String cashed =  Integer.toString(statistics.getOrdersCashedCount());
				final String cashless = Integer.toString(statistics.getOrdersCashlessCount());
				completedOrdersLabeledView.setValue(total);
				// With 12 orders in total and 5 paid in cash, the row shows "5/12".
				cashOrdersLabeledView.setValue(String.format("%s/%s",cashed,total));
				cashlessOrdersLabeledView.setValue(String.format("%s/%s",cashless,total));

				// The earned block is hidden when the earned statistics are missing or empty.
				if (statistics.getEarnedStatistics()==null || statistics.getEarnedStatistics().isEmpty()){
					earnedStatisticsView.setVisibility(View.GONE);
					earnedStatisticsTitle.setVisibility(View.GONE);
				} else{
					earnedStatisticsView.setVisibility(View.VISIBLE);
					earnedStatisticsTitle.setVisibility(View.VISIBLE);
					earnedStatisticsView.setStatistics(getCurrencyString(statistics.getEarnedStatistics().getTotal()),
							getCurrencyString(statistics.getEarnedStatistics().getForWeek()),
							getCurrencyString(statistics.getEarnedStatistics().getForMonth()));
				}

				// Cleared on every refresh so rows are rebuilt rather than appended to.
				monthStatisticsContainer.removeAllViews();
				// With no month data the title ends up hidden and no header row is added;
				// otherwise a header row is added and the title is shown.
				if (statistics.getMonthStatisticsData().size() == 0) {
					monthStatisticsTitle.setVisibility(View.VISIBLE);
					monthStatisticsTitle.setVisibility(View.GONE);
				} else {
					monthStatisticsContainer.addView(inflate(getContext(), R.layout.month_statistics_header, null));
					monthStatisticsTitle.setVisibility(View.VISIBLE);
				}
				// Starting at 0 makes the first entry always emit a year row, and a new year row
				// follows whenever the year differs from the previous entry. For example, Dec
				// 2015, Jan 2016, Feb 2016 yields 2015, Dec, 2016, Jan, Feb. Entries that are not
				// in year order would repeat year rows.
				int currentYear = 0;
				boolean backgroundGreen = true;
				for (Statistics.MonthStatistics stat : statistics.getMonthStatisticsData()) {
					DateTime date = new DateTime(stat.getDate());
					int year = date.getYear();
					if (currentYear != year) {
						View view = inflate(getContext(), R.layout.year_statistics_view, null);
						TextView yearTextView = (TextView) view.findViewById(R.id.yearTextView);
						yearTextView.setText(String.valueOf(year));
						monthStatisticsContainer.addView(view);
						currentYear = year;
					}
					MonthStatisticsView view = new MonthStatisticsView(getContext());
					view.setData(stat);

					// Month rows alternate: the first, third and so on are tinted, while year rows
					// do not affect the alternation.
					if (backgroundGreen) {
						view.setBackgroundColor(getContext().getResources().getColor(R.color.semi_transparent_primary));
						backgroundGreen = false;
					} else {
						backgroundGreen = true;
					}

					monthStatisticsContainer.addView(view);
				}
			} else {
				statisticsContainer.setVisibility(GONE);
			}
		}
	}

	@Override
	public void onCurrentUserChanged(User newUser) {
		// The update listener moves from the old user to the new one, and refresh runs in between
		// using the new user.
		if (currentUser != null) {
			currentUser.removeOnUpdateListener(this);
		}
		currentUser = newUser;
		refresh();
		if (currentUser != null) {
			currentUser.addOnUpdateListener(this);
		}
	}

	@Override
	public void onUpdateStrated(Updatable updatable) {
		if (profileActivity != null) {
			profileActivity.getActivityBar().setRefreshInProgress(true);
		}
	}

	@Override
	public void onUpdateComplete(Updatable updatable) {
		refresh();
		if (profileActivity != null) {
			profileActivity.getActivityBar().setRefreshInProgress(false);
		}
	}

	@Override
	public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
		if (profileActivity != null) {
			profileActivity.getActivityBar().setRefreshInProgress(false);
		}
	}

    /**
     * These return the details buttons inside the LabeledTextView rows, which are separate from
     * the show buttons wired in onFinishInflate.
     */
    public Button getDetailsServiceButton() {
        return serviceLabeledView.getDetailsButton();
    }

	public Button getDetailsPortalButton() {
		return portalLabeledView.getDetailsButton();
	}

	public Button getDetailsPointsButton() {
		return pointsLabeledView.getDetailsButton();
	}

	@Override
	public void refreshClicked() {
		// Reads the singleton's user rather than the field. Results arrive through
		// onUpdateComplete only if this view is subscribed to that user.
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null) {
			currentUser.update();
		}
	}

	public void setProfileActivity(ProfileActivity profileActivity) {
		this.profileActivity = profileActivity;
	}
}
