package com.zenberel.delivery.maps;

/**
 * What a map screen shows. Intents carry the ordinal ("display_type_ordinal"), so the order of the
 * constants must not change; POINT is what a missing extra means.
 */
public enum DisplayType {
    /** One address pin. */
    POINT,
    /** A route from the courier's current location to one address. */
    DIRECTION_FROM_CURRENT,
    /** A route through all the order's addresses. */
    ORDER_DIRECTIONS
}
