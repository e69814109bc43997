/*
 * Holds the views of one row in the urgent popup's address list and fills them from an ItemHolder.
 * The constructor looks up every view once, makes the station name bold, expands the container and
 * keeps the station text's starting colours. bind then sets the number, station, distance,
 * address, time window and comment text, falling back to those kept colours when the item has no
 * station colour.
 */
package com.zenberel.delivery.ui.urgentpopup.list;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;

public class AddressViewHolder extends RecyclerView.ViewHolder {
	private TextView metroTextView;
	private TextView distanceTextView;
	private TextView numberTextView;
	private TextView addressTextView;
	private TextView timeIntervalTextView;
	private TextView commentTextView;
	private ExpandableContainer expandableContainer;
	private ColorStateList defaultMetroTextColors;

	public AddressViewHolder(View itemView) {
		super(itemView);
		numberTextView = (TextView)itemView.findViewById(R.id.numberTextView);
		metroTextView = (TextView)itemView.findViewById(R.id.metroTextView);
		// Read before any station colour is applied, so a recycled row that showed a coloured
		// station can return to the layout's own colours.
		defaultMetroTextColors = metroTextView.getTextColors();
		distanceTextView = (TextView)itemView.findViewById(R.id.distanceTextView);
		addressTextView = (TextView)itemView.findViewById(R.id.addressTextView);
		timeIntervalTextView = (TextView)itemView.findViewById(R.id.timeIntervalTextView);
		commentTextView = (TextView)itemView.findViewById(R.id.commentTextView);
		expandableContainer = (ExpandableContainer)itemView.findViewById(R.id.expandableContainer);
		metroTextView.setTypeface(metroTextView.getTypeface(), Typeface.BOLD);
		// The container is expanded once here; bind never changes it.
		expandableContainer.setExpanded(true);
	}

	public void bind(ItemHolder itemHolder) {
		numberTextView.setText(String.valueOf(itemHolder.getNumber()));
		metroTextView.setText(itemHolder.getMetroName());
		// -1 is ItemHolder's default and means no station colour. The default text colour is then
		// restored.
		if (itemHolder.getSubwayStationColor() != -1) {
			metroTextView.setTextColor(itemHolder.getSubwayStationColor());
		}
		else {
			metroTextView.setTextColor(defaultMetroTextColors);
		}
		distanceTextView.setText(itemHolder.getDistanceFrom());
		addressTextView.setText(itemHolder.getAddress());
		timeIntervalTextView.setText(itemHolder.getTimeInterval());

		// Both branches set visibility because holders are reused, and a row without a comment
		// must hide the comment left from an earlier bind.
		if (!TextUtils.isEmpty(itemHolder.getComment())) {
			commentTextView.setVisibility(View.VISIBLE);
			commentTextView.setText(itemHolder.getComment());
		}
		else {
			commentTextView.setVisibility(View.GONE);
		}
	}
}
