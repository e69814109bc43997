/*
 * Shows one balance transaction as a list row. The constructor inflates one of two layouts and
 * looks up the row's text views; setTransaction then fills them. Missing values are either hidden
 * or shown as a dash.
 */
package com.zenberel.delivery.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.BalanceTransaction;
import com.zenberel.utils.SharedDateFormatter;

import java.util.Locale;

public class BalanceCell extends LinearLayout {
	private BalanceTransaction transaction;
	private TextView date;
	private TextView orderId;
	private TextView balance;
	private TextView income;
	private TextView description;

	public BalanceCell(Context context, AttributeSet attrs, boolean order) {
		super(context, attrs);
		// The order flag picks the layout. orderId and balance are null-checked later, so a layout
		// may leave them out. The date, income and description views are used unchecked and must
		// exist in both layouts.
		LayoutInflater.from(context).inflate(order? R.layout.balance_order_cell : R.layout.balance_cell, this);
		setOrientation(VERTICAL);

		date = (TextView) findViewById(R.id.dateTextView);
		orderId = (TextView) findViewById(R.id.orderId);
		balance = (TextView) findViewById(R.id.balance);
		income = (TextView) findViewById(R.id.income);
		description = (TextView) findViewById(R.id.description);
	}

	@SuppressLint("SimpleDateFormat")
	public void setTransaction(BalanceTransaction transaction, boolean showBalanceAfter) {
		this.transaction = transaction;

		// A timestamp of 0 means "no date", so the view is hidden instead of showing a formatted
		// epoch.
		if (transaction.getTimestamp() != 0) {
			date.setText(SharedDateFormatter.FULL_REVERSE.format(transaction.getTimestamp()));
			date.setVisibility(VISIBLE);
		} else {
			date.setVisibility(GONE);
		}

		if (orderId != null) {
			if (TextUtils.isEmpty(transaction.getOrderId())) {
				// INVISIBLE keeps the view's space in the row, whereas GONE would remove it and
				// shift neighbouring views.
				orderId.setVisibility(View.INVISIBLE);
			} else {
				orderId.setVisibility(View.VISIBLE);
				// Locale.US fixes how the resource pattern formats the order id, whatever the
				// device locale is.
				orderId.setText(String.format(Locale.US, getContext().getString(R.string.balance_transaction_order_no), transaction.getOrderId()));
			}
		}

		if (balance != null){
			// An empty balance string still leaves the view visible, showing "-" in its place.
			if (TextUtils.isEmpty(transaction.getBalanceStr())) {
				balance.setText("-");
			} else {
				balance.setText(transaction.getBalanceStr());
			}
		}

		if (TextUtils.isEmpty(transaction.getAmountStr())) {
			income.setText("-");
		} else {
			income.setText(transaction.getAmountStr());
		}

		// Unlike the amount, an empty description collapses the view entirely rather than showing
		// a dash.
		if (TextUtils.isEmpty(transaction.getDescription())) {
			description.setVisibility(View.GONE);
		} else {
			description.setVisibility(View.VISIBLE);
			description.setText(transaction.getDescription());
		}

	}

}
