/*
 * Contract for in-app map screens: a label to show in a chooser, and a call that opens the map for
 * an order.
 */
package com.zenberel.delivery.maps.internal;

import android.content.Context;

import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;

public interface InternalMapsManager {
	
	/**
	 * The label is read from resources, so it needs a Context.
	 */
	public String getName(Context context);

	/**
	 * Implementations treat a null address as "no specific point".
	 */
	public void display(Context context, DisplayType type, Order order, Address address);
}
