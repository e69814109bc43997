/*
 * Renders one month's statistics as three texts: the month name, the earnings and the order count.
 * The child views are found once when the view is built, and setData fills them. The month name
 * comes from the localized names that LocaleFactory supplies, not from the device locale.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Statistics;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonthStatisticsView extends LinearLayout
{
	private TextView monthTextView;
	private TextView earningsTextView;
	private TextView ordersCountTextView;
	private Statistics.MonthStatistics statistics;

	public MonthStatisticsView(Context context)
	{
		super(context);
		init(context);
	}

	public MonthStatisticsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context c)
	{
		// With this as the root, the layout is attached directly, so v is this view and the
		// lookups search its new children.
		View v = inflate(c, R.layout.month_statistics_view, this);

		monthTextView = (TextView) v.findViewById(R.id.monthTextView);
		earningsTextView = (TextView) v.findViewById(R.id.earningsTextView);
		ordersCountTextView = (TextView) v.findViewById(R.id.ordersCountTextView);
	}

	public void setData(Statistics.MonthStatistics statistics)
	{
		this.statistics = statistics;

		// Replacing the month names makes the full-month pattern MMMM print an entry from
		// LocaleFactory's list. For example, a date in March prints the third entry, since index 0
		// is January.
		DateFormatSymbols russSymbol = new DateFormatSymbols();
		russSymbol.setMonths(LocaleFactory.getInstance().getMonthsNominativeNames());
		SimpleDateFormat dateFormater = new SimpleDateFormat("MMMM", russSymbol);

		// getDate is passed to Date(long), so it is read as epoch milliseconds, and the month is
		// taken in the default time zone.
		monthTextView.setText(dateFormater.format(new Date(statistics.getDate())));
		earningsTextView.setText(String.valueOf(statistics.getEarnings().getShortFormatString()));
		ordersCountTextView.setText(String.valueOf(statistics.getOrdersCount()));
	}
}
