/*
 * Callback through which a popup asks for directions to the address with the given id.
 */
package com.zenberel.delivery.ui.map;

public interface OnRouteRequestListener {
    void onRouteRequest(String addressId);
}
