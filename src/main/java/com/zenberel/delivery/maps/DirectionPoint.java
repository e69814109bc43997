/*
 * Adapts an Android Location or an app Address to the Point interface that the external map
 * managers read. Only the Address constructor sets the address text, so a point built from a
 * Location always falls back to its coordinates wherever getAddressSmart is used.
 */
package com.zenberel.delivery.maps;

import android.location.Location;
import android.text.TextUtils;

import com.zenberel.delivery.model.Address;

public class DirectionPoint implements Point {

    private String address;
    private double lat, lon;


    public DirectionPoint(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
    }
    public DirectionPoint(Address address) {
        this.address = address.getName();
        lat = address.getLat();
        lon = address.getLon();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getAddressSmart() {
        if(!TextUtils.isEmpty(address))
            return address;
        return getCoordsSmart();
    }

    @Override
    public String getCoordsSmart() {
        // Example: lat 55.75 and lon 37.62 give "55.75,37.62".
        return String.valueOf(lat) + "," + String.valueOf(lon);
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLon() {
        return lon;
    }
}
