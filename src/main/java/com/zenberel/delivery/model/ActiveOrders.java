package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;

import java.util.List;

public class ActiveOrders extends OrdersList {

	/**
	 * 3 * 60 * 1000 = 180,000 ms between refreshes.
	 */
	private static final long THREE_MINUTES = 3 * 60 * 1000;

	private static final long serialVersionUID = 1L;

	public ActiveOrders(User user) {
		super(user);
	}

	@Override
	protected long getTimeBetweenUpdates() {
		return THREE_MINUTES;
	}

	@Override
	protected Consts.Methods getMethod() {
		return Consts.Methods.GET_ACTIVE_ORDERS;
	}

	@Override
	public Order.Type getOrderType() {
		return Order.Type.ACTIVE;
	}

	@Override
	protected int getPageSize() {
		// Orders are requested ten per page.
		return 10;
	}

	/**
	 * For each order, compares its newest version with the version just before it, so arrival
	 * promises made for points whose time window moved are asked for again.
	 */
	@Override
	protected void listUpdated(List<Order> list) {
		for (Order newest : list) {
			Order previous = null;
			boolean isNewest = true;
			for (Order other : list) {
				if (other == newest || !other.getId().equals(newest.getId())) {
					continue;
				}
				if (other.getVersion() > newest.getVersion()) {
					isNewest = false;
					break;
				}
				if (other.getVersion() < newest.getVersion() && (previous == null || other.getVersion() > previous.getVersion())) {
					previous = other;
				}
			}
			if (isNewest && previous != null) {
				AddressPromiseManager.getInstance().updatePromisesFromPreviousVersion(newest, previous);
			}
		}
	}

}
