package com.zenberel.delivery.maps;

public interface Point {
    public String getAddress();
    public String getAddressSmart(); //should return address, but if address is not present, coords are returned
    /**
     * Latitude then longitude, comma-separated, with no space.
     */
    public String getCoordsSmart();
    public double getLat();
    public double getLon();
}
