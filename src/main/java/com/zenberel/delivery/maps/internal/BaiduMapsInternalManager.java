/*
 * Starts an activity that is looked up by class name at runtime, to show an order on the in-app
 * map. The display type is passed as its enum ordinal, the order as a whole extra, and the address
 * only as its id, when one is given. If the class cannot be loaded, the call logs the error and
 * returns without starting anything.
 */
package com.zenberel.delivery.maps.internal;

import android.content.Context;
import android.content.Intent;

import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.utils.Log;

/**
 * Opens the Baidu map screen for an order; the chooser lists it as the in-app map.
 */
public class BaiduMapsInternalManager implements InternalMapsManager {

    @Override
    public String getName(Context context) {
        return context.getString(R.string.map_type_native);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void display(Context context, DisplayType type, Order order, Address address) {
        final Class mapActitivty;
        try {
            // The class is resolved by its string name, so a wrong name or a missing class only
            // shows up here at runtime, where the catch ends the call without any screen opening.
            mapActitivty = Class.forName("com.zenberel.delivery.ui.map.BaiduMapActivity");
        } catch (ClassNotFoundException e) {
            Log.e("Cannot find BaiduMapActivity class " + e.getMessage());
            e.printStackTrace();
            return;
        }
        
        Intent i = new Intent(context, mapActitivty);
        // Only the ordinal is sent, so the receiving screen must read it back against the same
        // DisplayType constant order; reordering that enum changes what an existing ordinal means.
        i.putExtra("display_type_ordinal", type.ordinal());
        i.putExtra("order", order);
        // A null address sends no address_id extra at all, so the receiver must treat a missing
        // key as no particular point.
        if (address != null)
            i.putExtra("address_id", address.getId());
        context.startActivity(i);
    }

}
