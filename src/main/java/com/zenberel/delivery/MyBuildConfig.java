package com.zenberel.delivery;

/**
 * Build-time switches. This build talks to the default (test) API host, Consts.DEFAULT_API_URL,
 * instead of the per-region production hosts.
 */
public class MyBuildConfig {

    /**
     * False: Consts.getBaseUrl() ignores the region's api_server_url and uses DEFAULT_API_URL.
     */
    private static final boolean PROD_SERVER = false;

    /**
     * Key for the in-app Google map (ui.map.MapActivity). This build has none; the in-app Google
     * map is not offered by its locale.
     */
    private static final String MAP_API_KEY = "";

    public static boolean isProdServer() {
        return PROD_SERVER;
    }

    public static String getMapApiKey() {
        return MAP_API_KEY;
    }
}
