/*
 * Draws a row of tappable star images in which the first rateCurrent of rateMax stars are lit, and
 * lets a tap set the rating. Every change goes through setRate, which stores both values and
 * rebuilds all children in update.
 */
package com.zenberel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenberel.delivery.R;

public class RateSelectView extends LinearLayout implements View.OnClickListener {

	private int rateMax = 5;
	/**
	 * Both default to 5, so a fresh view shows five lit stars.
	 */
	private int rateCurrent = 5;
	private boolean selectionEnabled = true;
	
	public RateSelectView(Context context) {
		super(context);
		update();
	}

	public RateSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		update();
	}
	
	@TargetApi(23)
	public RateSelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleResId) {
		super(context, attrs, defStyleAttr, defStyleResId);
		update();
	}
	
	private void update() {
		removeAllViews();
		
		for(int i = 0; i < rateMax; i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setOnClickListener(this);
			
			// Stars before index rateCurrent are lit, so setRate(3, 5) gives three on and two off.
			// No bounds are enforced, so a current above max lights every star.
			if(i < rateCurrent) imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_on));
			else imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_off));
			
			LayoutParams params = new LayoutParams(DIPConvertor.dptopx(35), DIPConvertor.dptopx(35));
			params.gravity = Gravity.CENTER;
			
			addView(imageView, params);
		}
	}
	
	public void setRate(int current, int max) {
		this.rateCurrent = current;
		this.rateMax = max;
		update();
	}

	@Override
	public void onClick(View view) {
		if(!selectionEnabled) return;
		
		for(int i = 0; i < getChildCount(); i++) {
			// The tapped star's position sets the rating: tapping the third child (i = 2) gives
			// setRate(3, rateMax).
			if(getChildAt(i).equals(view)) {
				setRate(i + 1, rateMax);
				break;
			}
		}
	}
	
	public int getRateMax() {
		return this.rateMax;
	}
	
	public int getRateCurrent() {
		return this.rateCurrent;
	}
	
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}

}
