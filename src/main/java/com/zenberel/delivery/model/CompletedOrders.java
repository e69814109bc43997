/*
 * Completed-orders variant of OrdersList: requests GET_COMPLETED_ORDERS ten orders per page,
 * refreshes at most every three minutes, and tags its orders as COMPLETED.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;

public class CompletedOrders extends OrdersList {

	/**
	 * 3 * 60 * 1000 = 180,000 ms between refreshes.
	 */
	private static final long THREE_MINUTES = 3 * 60 * 1000;

	private static final long serialVersionUID = 1L;

	public CompletedOrders(User user) {
		super(user);
	}

	@Override
	protected long getTimeBetweenUpdates() {
		return THREE_MINUTES;
	}

	@Override
	protected Consts.Methods getMethod() {
		return Consts.Methods.GET_COMPLETED_ORDERS;
	}

	@Override
	public Order.Type getOrderType() {
		return Order.Type.COMPLETED;
	}

	@Override
	protected int getPageSize() {
		// Orders are requested ten per page.
		return 10;
	}

}
