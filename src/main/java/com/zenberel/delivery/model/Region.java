/*
 * Keeps the list of delivery regions and the user's chosen region, using a server API, a local
 * database copy and the default shared preferences. loadRegions fetches the list, parses it and
 * writes it to the database. updateListIfNeeded runs loadRegions in the background about once a
 * day, and getRegions serves the list from a static cache. The chosen region id is stored under
 * one preference key: loadCurrentRegion and setCurrentRegion write it, and getCurrentRegion
 * resolves it through fromId and caches the result in a static field that loadRegions clears.
 */
package com.zenberel.delivery.model;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region implements Serializable {

    private static final long serialVersionUID = 8441518216956075182L;
    private static final String REGIONS_LIST_UPDATE_DATE = "regionsListUpdateDate";
    /**
     * One day in milliseconds, 86,400,000, which fits in int arithmetic before it is widened to
     * long.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;

    private static final String CURRENT_REGION = "currentRegion";

    private static final int REGION_NOT_SET = -1;

    /**
     * Shared static cache; null means the region must be resolved again from preferences and the
     * database.
     */
    private static Region currentRegion;
    private static List<Region> regions;

    protected long timezoneOffset;
    protected double lat;
    protected double lon;
    protected String name;
    protected String apiUrl;
    protected int id;

    /**
     * Resolves again when nothing is cached or the cached region is a placeholder with id -1. That
     * placeholder appears when no region was stored and the database list is empty, so such calls
     * keep re-reading preferences and the database.
     */
    public static Region getCurrentRegion() {
        Region region = currentRegion;
        if (region == null || region.getId() == REGION_NOT_SET) {
            final int regionId = PreferenceManager.getDefaultSharedPreferences(DApplication.getInstance()).getInt(CURRENT_REGION, REGION_NOT_SET);
            region = fromId(regionId);
            currentRegion = region;
        }

        return region;
    }

    public static void updateListIfNeeded() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DApplication.getInstance());
        // All three conditions must hold: more than DAY since the last successful load, the
        // setRegionShown flag set, and an active connection. A missing timestamp reads as 0, so
        // the first check passes on a first run.
        if (System.currentTimeMillis() - sp.getLong(REGIONS_LIST_UPDATE_DATE, 0) > DAY && sp.getBoolean("setRegionShown", false)
                && InternetConnection.isConnectionActive(DApplication.getInstance())) {
            // loadRegions does network and database work, so it runs off the main thread. The
            // timestamp is written in onPostExecute only on success, so a failed load is tried
            // again on the next call.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    return loadRegions();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        sp.edit().putLong(REGIONS_LIST_UPDATE_DATE, System.currentTimeMillis()).commit();
                    }
                }

            }.execute();
        }
    }

    /**
     * Returns true only when the response is successful and parsing and the database write finish
     * without an exception. A parse exception is logged and reported, and the method returns false
     * before anything is written.
     */
    public static boolean loadRegions() {
        boolean result = false;

        final User user = AuthorizationManager.getInstance().getCurrentUser();
        final Response response = Server.sendRequest(Consts.Methods.GET_REGIONS_LIST, user);
        if (response.isSuccessful()) {
            final ArrayList<Region> list = new ArrayList<Region>();
            final JSONObject data = response.getJsonObject();
            try {
                // A null or absent region_list still counts as success and stores an empty list.
                if (!data.isNull("region_list")) {
                    final JSONArray regionsArray = data.getJSONArray("region_list");
                    final int length = regionsArray.length();
                    for (int i = 0; i < length; ++i) {
                        final JSONObject jsonObject = regionsArray.getJSONObject(i);
                        list.add(fromJSON(jsonObject));
                    }
                }

                CommonDatabase.getInstance().updateRegions(list);
                // Cleared so the next getCurrentRegion looks the region up in the list just
                // written instead of returning an older object.
                currentRegion = null;
                result = true;
            } catch (Exception e) {
                Log.e("Failed to parse regions list", e);
                Log.sendException("SERVER: Cannot parse " + Region.class.getSimpleName(), e);
            }
        }

        return result;
    }

    /**
     * Caches the database list on first use. An empty list is turned back into null, so the
     * database is read again on the next call.
     */
    public static List<Region> getRegions() {
        if (regions == null) {
            regions = CommonDatabase.getInstance().getRegions();

            if (regions.size() == 0) {
                regions = null;
            }
        }

        return regions;
    }

    /**
     * Sends the request on the calling thread. When the response has a region_id, the id is stored
     * in preferences and resolved through fromId. An unsuccessful response or a null region_id
     * changes nothing, and parse errors are logged and reported.
     */
    public static void loadCurrentRegion() {
        final Response response = Server.sendRequest(Consts.Methods.GET_REGION, true);
        try {
            if (response.isSuccessful()) {
                if (!response.getJsonObject().isNull("region_id")) {
                    final int id = ParseUtils.objToInt(response.getJsonObject().get("region_id"));
                    PreferenceManager.getDefaultSharedPreferences(DApplication.getInstance()).edit().putInt(CURRENT_REGION, id).commit();
                    currentRegion = fromId(id);
                }
            }
        } catch (Exception e) {
            Log.e("Cannot load current region", e);
            Log.sendException("SERVER: Cannot parse current region", e);
        }
    }

    /**
     * Only when the server accepts the switch does this clear the default cache and the current
     * user's cache, then record the region in memory and in preferences. On failure it returns
     * false and leaves local state alone. region must be non-null, since its id is read after
     * success.
     */
    public static boolean setCurrentRegion(Region region) {
        boolean result = false;

        final Request request = new Request(Consts.Methods.SET_REGION);
        request.setHttpMethod("POST");
        request.setUser(AuthorizationManager.getInstance().getCurrentUser());
        request.setRegion(region);

        final Response response = Server.sendRequest(request);

        if (response.isSuccessful()) {
            CacheManager.getDefaultManager().resetCache();
            if (AuthorizationManager.getInstance().getCurrentUser() != null) {
                AuthorizationManager.getInstance().getCurrentUser().getCache().resetCache();
            }

            currentRegion = region;

            PreferenceManager.getDefaultSharedPreferences(DApplication.getInstance()).edit().putInt(CURRENT_REGION, region.id).commit();
            result = true;
        }

        return result;
    }

    /**
     * Lookup order: the database entry with a matching id; for REGION_NOT_SET, the first entry in
     * the list; otherwise a placeholder that carries only the id. For example, id 7 missing from
     * the list gives a Region with id 7, a null name and apiUrl, and coordinates 0.
     */
    private static Region fromId(int id) {
        final List<Region> regions = CommonDatabase.getInstance().getRegions();
        for (Region region : regions) {
            if (region.id == id) {
                return region;
            }
        }

        if (id == REGION_NOT_SET && regions != null && regions.size() > 0) {
            return regions.get(0);
        } else {
            final Region region = new Region();
            region.id = id;
            // Device raw time-zone offset in seconds, without daylight saving; a raw offset of
            // 10,800,000 ms becomes 10800.
            region.timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
            return region;
        }
    }

    /**
     * Each key that is absent or JSON null leaves its field at the default: id 0, coordinates 0.0,
     * name and apiUrl null, timezoneOffset 0.
     */
    private static Region fromJSON(JSONObject jObject) throws JSONException {
        Region region = new Region();

        if (!jObject.isNull("region_id")) {
            region.id = ParseUtils.objToInt(jObject.get("region_id"));
        }

        if (!jObject.isNull("region_name")) {
            region.name = ParseUtils.objToStr(jObject.get("region_name"));
        }

        if (!jObject.isNull("map_center_lat")) {
            region.lat = ParseUtils.objToDouble(jObject.get("map_center_lat"));
        }

        if (!jObject.isNull("map_center_lon")) {
            region.lon = ParseUtils.objToDouble(jObject.get("map_center_lon"));
        }

        if (!jObject.isNull("api_server_url")) {
            region.apiUrl = ParseUtils.objToStr(jObject.get("api_server_url"));
        }

        if (!jObject.isNull("timezone_offset")) {
            region.timezoneOffset = ParseUtils.objToLong(jObject.get("timezone_offset"));
        }

        return region;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public long getTimezoneOffset() {
        return timezoneOffset;
    }

    /**
     * Maps ids 1 to 5 to fixed lowercase names; any other id, including a placeholder's, falls
     * back to moscow.
     */
    public String get2GisName() {
        String result = "moscow";

        switch (id) {
            case 1:
                result = "moscow";
                break;
            case 2:
                result = "krasnodar";
                break;
            case 3:
                result = "spb";
                break;
            case 4:
                result = "ekaterinburg";
                break;
            case 5:
                result = "novosibirsk";
                break;
            default:
                result = "moscow";
                break;
        }

        return result;
    }

}
