/*
 * Shows the paging state of a Pageable as a tappable row and asks it for the next page when
 * tapped. setPageable swaps the observed Pageable, moving this cell's listener from the old paging
 * observer to the new one. Every paging callback re-reads the Pageable through refresh. The child
 * views are looked up in onFinishInflate, so the cell is meant to be inflated from a layout before
 * setPageable is called.
 */
package com.zenberel.delivery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Pageable;
import com.zenberel.delivery.model.server.Consts;

public class LoadMoreCell extends LinearLayout implements Pageable.OnPagingListener {

	private Pageable<?> pageable;
	private ProgressBar progressBar;
	private TextView textView;

	public LoadMoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored when there is no Pageable or when it reports that no more pages
				// can be loaded.
				if (pageable != null && pageable.canLoadMore()) {
					pageable.loadMore();
				}
			}
		});
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		textView = (TextView) findViewById(R.id.textView);
	}

	public void setPageable(Pageable<?> pageable) {

		// Detaching from the previous observer first stops its callbacks from updating this cell.
		if (this.pageable != null) {
			this.pageable.getPagingObserver().removeListener(this);
		}

		this.pageable = pageable;

		refresh();

		if (this.pageable != null) {
			this.pageable.getPagingObserver().addListener(this);
		}
	}

	private void refresh() {

		// With a null Pageable nothing changes, so the last shown state stays on screen.
		if (pageable != null) {

			if (pageable.isPagingInProgress()) {
				progressBar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(R.string.loading);
			} else if (pageable.getLastPagingError() == null) {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(R.string.paging_press_to_load);
			} else {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(R.string.paging_failed);
			}
		}
	}

	@Override
	public void onPagingStrated(Pageable<?> pageable) {
		refresh();
	}

	@Override
	public void onPagingComplete(Pageable<?> pageable) {
		refresh();
	}

	@Override
	public void onPagingFailed(Pageable<?> pageable, Consts.Errors error) {
		refresh();
	}
}
