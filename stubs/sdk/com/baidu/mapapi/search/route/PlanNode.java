// Stand-in for the Baidu Map SDK (com.baidu.mapapi.search.route.PlanNode): a route end given as a point or as a city and place name.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
    private final LatLng location;
    private final String name;

    private PlanNode(LatLng location, String name) {
        this.location = location;
        this.name = name;
    }

    public static PlanNode withLocation(LatLng location) {
        return new PlanNode(location, null);
    }

    /** The stand-in locates a place by its name alone (see PlaceNames), so the city is not kept. */
    public static PlanNode withCityNameAndPlaceName(String city, String placeName) {
        return new PlanNode(null, placeName);
    }

    public LatLng getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}
