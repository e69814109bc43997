/*
 * Row holder for a pack list that shows the contact person, pack number and a verified mark, and
 * passes taps on its action button to the hosting PackVerificationManager. setPack copies the
 * pack's ids and verified flag into fields. The click listener, set once in the constructor, reads
 * those fields, so a tap reports the pack last bound.
 */
package com.zenberel.delivery.ui.orders.financial;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.findelivery.Pack;

public class PackViewHolder extends RecyclerView.ViewHolder
{
	private TextView contactPersonTextView;
	private TextView packNumberTextView;
	private AppCompatButton actionButton;
	private ImageView packVerifiedImageView;
	private String packId;
	private String pointId;
	private boolean isPackVerified;


	public PackViewHolder(View itemView)
	{
		super(itemView);

		this.contactPersonTextView = (TextView) itemView.findViewById(R.id.contactPersonTextView);
		this.packNumberTextView = (TextView) itemView.findViewById(R.id.packNumberTextView);
		this.actionButton = (AppCompatButton) itemView.findViewById(R.id.actionButton);
		this.packVerifiedImageView = (ImageView) itemView.findViewById(R.id.packVerifiedImageView);

		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Taps do nothing unless the row's context implements PackVerificationManager; the
				// code argument is null, so the actions open without one.
				if (itemView.getContext() instanceof PackVerificationManager) {
					((PackVerificationManager)itemView.getContext()).showActions(pointId, packId, isPackVerified, null);
				}
			}
		});
	}
	
	public void setPack(Pack pack) {
		packId = pack.getPackId();
		pointId = pack.getPointId();
		isPackVerified = pack.isPackIdVerified();
		contactPersonTextView.setText(pack.getContactPerson());
		// A null or empty pack number is shown as a dash.
		if (! TextUtils.isEmpty(pack.getPackId())) {
			packNumberTextView.setText(pack.getPackId());
		} else {
			packNumberTextView.setText("-");
		}
		packVerifiedImageView.setVisibility(pack.isPackIdVerified() ? View.VISIBLE : View.GONE);
	}

}
