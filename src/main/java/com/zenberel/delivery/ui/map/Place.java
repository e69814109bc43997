package com.zenberel.delivery.ui.map;

import com.google.android.maps.OverlayItem;
import com.zenberel.delivery.model.Address;

/**
 * A map pin for one order address: placed at the address coordinates, titled with its name and
 * with the contact person as snippet. PlacesOverlay reads the address back for the popup.
 */
public class Place extends OverlayItem {
    private Address address;

    public Place(Address address) {
        super(address.getCoordinates(), address.getName(), address.getPerson());
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
