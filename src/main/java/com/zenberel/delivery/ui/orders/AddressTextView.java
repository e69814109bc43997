/*
 * Shows one route address as a numbered badge tinted with the address's subway station colour, the
 * address name and, on request, a distance line. Both constructors inflate address_view into this
 * layout and keep its three text views for setText.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;

public class AddressTextView extends LinearLayout {

	private TextView numberText;
	private TextView addressText;
	private TextView addressDistance;

	public AddressTextView(Context context) {
		super(context);

		initView();
	}

	public AddressTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	private void initView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.address_view, this);
		numberText = (TextView) v.findViewById(R.id.addressNumberText);
		addressText = (TextView) v.findViewById(R.id.addressText);
		addressDistance = (TextView) v.findViewById(R.id.addressDistance);
	}

	public void setText(Address address, int addressNumber) {
		setText(address, addressNumber, false);
	}

	public void setText(Address address, int addressNumber, boolean withDistance) {
		// addressNumber is zero-based: index 0 is shown as 1.
		setNumberColor(addressNumber + 1, address.getSubwayStationColor());

		addressText.setText(address.getName());

		// With withDistance false the distance view's visibility and text are left as they were.
		if (withDistance) {
			addressDistance.setVisibility(VISIBLE);

			String text;
			int distance;

			// Courier distance wins over the distance from the previous point; with neither, the
			// line is hidden.
			if (address.getCourierDistance() != null) {
				// Дистанция от курьера
				text = getContext().getString(R.string.from_person_to_address);
				distance = address.getCourierDistance();
			} else if (address.getPointDistance() != null) {
				// Дистанция от предыдущей точки для этой
				text = getContext().getString(R.string.from_prev_address_to_address);
				distance = address.getPointDistance();
			} else {
				// Ну вот совсем нет расстояния
				addressDistance.setVisibility(GONE);
				return;
			}

			// Only a positive distance is written; for 0 or less the view stays visible with its
			// earlier text. The format string receives the distance already turned into text by
			// the locale's distance format.
			if (distance > 0) {
				addressDistance.setText(String.format(text,
						LocaleFactory.getInstance().getDistanceFormat().metersToString(getContext(), distance)));
			}
		}
	}

	public void setNumberColor(int number, int color) {
		numberText.setText(String.valueOf(number));
		// SRC_ATOP tints the pixels the background drawable draws with the station colour, keeping
		// its shape.
		numberText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
