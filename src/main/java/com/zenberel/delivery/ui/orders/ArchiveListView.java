/*
 * Shows an order list in a list view when it holds archived orders, or a message view when it
 * holds none, and opens OrderDetailsActivity for a tapped order. setList stores the list and
 * redraws; onResume and onPause attach and detach this view as the list's update listener, and
 * each completed update redraws it.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrdersList;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;

import java.util.ArrayList;
import java.util.List;

public class ArchiveListView extends RelativeLayout implements Updatable.OnUpdateListener {

	private TextView messageView;
	private ListView listView;
	private OrdersList list;
	private DividedAdapter adapter;

	public ArchiveListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.list_archive, this, true);

		listView = (ListView) findViewById(R.id.listView);
		messageView = (TextView) findViewById(R.id.messageView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions for which the adapter returns null are ignored.
				Order clickedOrder = adapter.getItem(position);
				if (clickedOrder == null) {
					return;
				}

				Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
				intent.putExtra("order", clickedOrder);
				getContext().startActivity(intent);
			}
		});
	}

	public void onResume() {
		if (getList() != null) {
			// Removing first keeps repeated onResume calls from registering this view twice.
			getList().removeOnUpdateListener(this);
			getList().addOnUpdateListener(this);
		}

		// Redrawing here picks up changes made while the view was paused and not listening.
		refresh();
	}

	public void onPause() {
		if (getList() != null) {
			getList().removeOnUpdateListener(this);
		}
	}

	public void refresh() {
		if (getList() != null) {
			// The archived subset only chooses between list and message; the adapter below is
			// built from the whole OrdersList, divided by start date.
			List<Order> archievedOrders = new ArrayList<Order>();
			for (Order order: getList().getOrders()) {
				if (order.isArchived()) {
					archievedOrders.add(order);
				}
			}

			if (archievedOrders.size() == 0) {
				adapter = null;
				listView.setAdapter(null);

				listView.setVisibility(GONE);
				messageView.setVisibility(VISIBLE);
			} else {
				adapter = new DividedAdapter(getContext(), getList(), DividedAdapter.DivideBy.BY_START_DATE, true, false);
				listView.setAdapter(adapter);

				listView.setVisibility(VISIBLE);
				messageView.setVisibility(GONE);
			}
		}
	}

	public OrdersList getList() {
		return list;
	}

	/**
	 * Does not register for updates; that happens only in onResume.
	 */
	public void setList(OrdersList list) {
		this.list = list;
		refresh();
	}

	@Override
	public void onUpdateStrated(Updatable updatable) {}

	@Override
	public void onUpdateComplete(Updatable updatable) {
		refresh();
	}

	@Override
	public void onUpdateFailed(Updatable updatable, Consts.Errors error) {}
}
