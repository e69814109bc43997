/*
 * A single row combining a label, a selectable value and an optional details button, inflated from
 * its own layout. Its initial texts and button visibility come from XML attributes. Callers can
 * later change the texts or reach the child views through the getters.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;

public class LabeledTextView extends RelativeLayout
{
	private TextView labelTextView;
	private TextView valueTextView;
	private Button detailsButton;

	public LabeledTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.profile_labeled_textview, this);
		labelTextView = (TextView)findViewById(R.id.labelTextView);
		valueTextView = (TextView)findViewById(R.id.valueTextView);
		detailsButton = (Button)findViewById(R.id.detailsButton);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledTextView, 0, 0);
		try {
			// Attribute indices within the LabeledTextView styleable: label, value, details button flag
			labelTextView.setText(a.getString(0));
			valueTextView.setText(a.getString(1));
			// The button is hidden unless the flag is true, and GONE removes the space it would
			// take.
			detailsButton.setVisibility(a.getBoolean(2, false) ? VISIBLE : GONE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The TypedArray is recycled on every path, including after an exception.
			a.recycle();
		}

		// Makes the value text selectable, so the user can select and copy it.
		valueTextView.setTextIsSelectable(true);
	}

	public void setValue(String value)
	{
		valueTextView.setText(value);
	}

	public void setLabel(String label)
	{
		labelTextView.setText(label);
	}

	public Button getDetailsButton()
	{
		return detailsButton;
	}

	public TextView getLabelTextView()
	{
		return labelTextView;
	}

	public TextView getValueTextView()
	{
		return valueTextView;
	}
}
