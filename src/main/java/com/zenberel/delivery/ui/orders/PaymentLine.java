/*
 * One row of the payment table: a minus sign, an amount and a description. The order of the three
 * views depends on the locale. The setters fill the row from text, Money or Points; Money and
 * Points amounts are printed without their sign, with a separate view showing the minus. Styling
 * methods apply a colour, weight or indent to the row.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.Points;
import com.zenberel.utils.DIPConvertor;

/**
 * Строка с информацией по оплате заказа
 *
 */
public class PaymentLine extends TableRow {

	private TextView amountView;
	private TextView descriptionView;
	private TextView minusSign;
	
	public PaymentLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			minusSign = (TextView)findViewById(R.id.minusSign);
			amountView = (TextView)findViewById(R.id.amountView);
			descriptionView = (TextView)findViewById(R.id.descriptionView);
			// The inflated children are detached and re-added: for CH the description comes first
			// and then the sign and amount, otherwise the sign, amount and description. This makes
			// a TableRow column's content depend on the locale.
			removeAllViews();
			if (BaseLocale.is(Locale.CH)) {
				addView(descriptionView);
				addView(minusSign);
				addView(amountView);				
			}
			else {
				addView(minusSign);
				addView(amountView);
				addView(descriptionView);				
			}
		}
	}
	
	public void setData(String strAmount, String strDescription) {
		minusSign.setVisibility(View.INVISIBLE);
		amountView.setText(strAmount);
		descriptionView.setText(buildDescriptionText(strDescription));
	}

	/**
	 * A negative amount shows the minus view and prints its absolute value, so -150 appears as "−"
	 * and "150".
	 */
	public void setData(Money amount, String strDescription) {
		if (amount.isNegative()) {
			minusSign.setVisibility(View.VISIBLE);
		}
		else {
			minusSign.setVisibility(View.INVISIBLE);
		}
		amountView.setText(Money.getAbsoluteValue(amount).getShortFormatString());
		descriptionView.setText(buildDescriptionText(strDescription));
	}

	/**
	 * Unlike the other setters, this only adds a leading space to the description, never the CH
	 * colon.
	 */
	public void setTextData(String strValue, String strDescription) {
		amountView.setText(strValue);
		minusSign.setVisibility(View.INVISIBLE);
		descriptionView.setText(" " + strDescription);
	}
	
	/**
	 * The sign is handled by hand: a value string "-5" shows the minus view and "5", while zero or
	 * positive values get a plus, so "5" becomes "+5".
	 */
	public void setBonusData(Points points, String strDescription) {
		String strAmount = points.getValueString();
		if (points.isNegative()) {
			minusSign.setVisibility(View.VISIBLE);
			// The sign is shown by its own view, so the amount is printed unsigned.
			strAmount = strAmount.startsWith("-") ? strAmount.substring(1) : strAmount;
		}
		else {
			minusSign.setVisibility(View.INVISIBLE);
			strAmount = "+" + strAmount;
		}
		amountView.setText(strAmount);
		descriptionView.setText(buildDescriptionText(strDescription));
	}
	
	@NonNull
	private String buildDescriptionText(String strDescription) {
		StringBuilder builder = new StringBuilder();
		builder.append(" ");
		builder.append(strDescription);

		if (BaseLocale.is(Locale.CH)) {
			builder.append(getResources().getString(R.string.colon));
		}

		return builder.toString();
	}
	
	public void setGrayedOut(boolean grayedOut) {
		int grayColorId = grayedOut ? R.color.text_light_gray : R.color.text_dark_gray;
		int grayColor = getResources().getColor(grayColorId);
		minusSign.setTextColor(grayColor);
		amountView.setTextColor(grayColor);
		descriptionView.setTextColor(grayColor);
	}
	
	public void addMargin() {
		// The cast holds because TableRow's layout params are a kind of LinearLayout params. The
		// amount's existing margins are replaced by an 8dp left margin.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)amountView.getLayoutParams();
		params.setMargins(DIPConvertor.dptopx(8), 0, 0, 0);
		amountView.setLayoutParams(params);
	}
	
	public void setBold(boolean bold) {
		int style = bold ? Typeface.BOLD : Typeface.NORMAL;
		minusSign.setTypeface(null, style);
		amountView.setTypeface(null, style);
		descriptionView.setTypeface(null, style);
	}

	public void setColor(int color) {
		minusSign.setTextColor(color);
		amountView.setTextColor(color);
		descriptionView.setTextColor(color);
	}
}
