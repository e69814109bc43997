package com.zenberel.delivery.maps;

/**
 * How the courier travels when an external maps app builds the route.
 */
public enum TransportMode {
    /** Public transport. */
    PUBLIC,
    /** By car (the maps app's driving mode). */
    AUTO
}
