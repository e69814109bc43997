package com.zenberel.delivery.model.directions;

/**
 * Kind of vehicle of a transit line, as Google Directions names it in
 * transit_details.line.vehicle.type.
 */
public enum VehicleType {
    RAIL,
    METRO_RAIL,
    SUBWAY,
    TRAM,
    MONORAIL,
    HEAVY_RAIL,
    COMMUTER_TRAIN,
    HIGH_SPEED_TRAIN,
    BUS,
    INTERCITY_BUS,
    TROLLEYBUS,
    SHARE_TAXI,
    FERRY,
    CABLE_CAR,
    GONDOLA_LIFT,
    FUNICULAR,
    OTHER;

    /**
     * Unknown or missing names give OTHER.
     */
    static VehicleType fromString(String value) {
        if (value != null) {
            for (VehicleType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return OTHER;
    }
}
