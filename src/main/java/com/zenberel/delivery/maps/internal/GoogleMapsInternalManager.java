/*
 * Records an analytics event that matches the kind of map request, then opens MapActivity for the
 * order. It passes the display type as its enum ordinal, the order itself, and the address id only
 * when an address is given.
 */
package com.zenberel.delivery.maps.internal;

import android.content.Context;
import android.content.Intent;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.map.MapActivity;

public class GoogleMapsInternalManager implements InternalMapsManager {

	@Override
	public String getName(Context context) {
		return context.getString(R.string.map_type_native);
	}

	@Override
	public void display(Context context, DisplayType type, Order order, Address address) {
		// The switch has no default branch, so any other DisplayType value records no event but
		// still opens the map below.
		switch(type)
		{
		case POINT:
			Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_POINT, Analytics.MapsType.IN_APP);
			break;
		case DIRECTION_FROM_CURRENT:
			Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_ROUTE, Analytics.MapsType.IN_APP);
			break;
		case ORDER_DIRECTIONS:
			Analytics.trackMapsEvent(Analytics.MapsEvent.SHOW_FULL_ROUTE, Analytics.MapsType.IN_APP);
			break;
		}

		Intent i = new Intent(context, MapActivity.class);
		// The ordinal is only meaningful while MapActivity decodes it against the same DisplayType
		// constant order.
		i.putExtra("display_type_ordinal", type.ordinal());
		i.putExtra("order", order);
		if (address != null)
			i.putExtra("address_id", address.getId());
		context.startActivity(i);
	}
}
