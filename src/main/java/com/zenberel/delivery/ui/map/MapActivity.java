/*
 * Shows an order's addresses on a map and, depending on the display type from the intent, fetches
 * transit directions between consecutive points and reports total distance and travel time.
 * onCreate reads the display type, order and optional address id, builds the MapView and marker
 * overlays, fills geoPoints, and starts the first directions request. startNextRequest then walks
 * geoPoints one leg at a time, sharing requestIndex, requestsCount and allRequestsSuccessful with
 * its completion callback, and waits one second between legs. After the last leg,
 * onAllRequestsComplete draws the chosen routes, writes the totals and warns once if any leg
 * failed.
 */
package com.zenberel.delivery.ui.map;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.zenberel.delivery.MyBuildConfig;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.directions.DirectionsRequest;
import com.zenberel.delivery.model.directions.Leg;
import com.zenberel.delivery.model.directions.Route;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Geo;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends com.google.android.maps.MapActivity {

    public static final String INTENT_PARAM_DISPLAY_TYPE = "display_type_ordinal";
    public static final String INTENT_PARAM_ORDER = "order";
    public static final String INTENT_PARAM_ADDRESS_ID = "address_id";

    /**
     * Converts degrees to the microdegree integers GeoPoint uses, e.g. 55.75 becomes 55750000.
     */
    public static final int MAP_SCALE = 1000000;

    private MapView mapView;
    private PlacesOverlay overlay;
    private TextView lenghtView;
    private TextView durationView;
    private Order order;
    private Address address;
    private ProgressBar progressBar;
    /**
     * Holds one chosen Route per successful leg, in completion order; display() draws and sums
     * them.
     */
    private ArrayList<Route> routes = new ArrayList<Route>();
    /**
     * Index in geoPoints of the start of the next leg; leg i runs from geoPoints[i] to geoPoints[i
     * + 1].
     */
    private int requestIndex;
    private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
    /**
     * Number of legs still awaiting a response; each callback decrements it and the one that
     * reaches zero finishes the run.
     */
    private int requestsCount;
    /**
     * Stays true only if every leg's response was OK; any other status clears it.
     */
    private boolean allRequestsSuccessful;
    private View statsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        lenghtView = (TextView) findViewById(R.id.lenghtView);
        durationView = (TextView) findViewById(R.id.durationView);
        statsContainer = findViewById(R.id.statsContainer);

        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.mapContainer);

        mapView = new MapView(this, MyBuildConfig.getMapApiKey());
        mapView.setBuiltInZoomControls(true);
        mapContainer.addView(mapView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Without the extra the ordinal defaults to 0; a value outside the enum's range makes
        // values()[...] throw.
        int displayTypeOrdinal = getIntent().getIntExtra(INTENT_PARAM_DISPLAY_TYPE, 0);
        DisplayType displayType = DisplayType.values()[displayTypeOrdinal];

        order = (Order)getIntent().getSerializableExtra(INTENT_PARAM_ORDER);

        // address stays null unless this extra is present or the single-address case below sets
        // it.
        if (getIntent().hasExtra(INTENT_PARAM_ADDRESS_ID)) {
            String addressId = getIntent().getStringExtra(INTENT_PARAM_ADDRESS_ID);
            address = order.getAddress(addressId);
        }

        mapView.getController().setZoom(13);
        // The initial centre is the first address, so the order must have at least one address.
        mapView.getController().setCenter(order.getAddresses().get(0).getCoordinates());
        mapView.setClickable(true);
        // This field overlay holds every address in the order and is what centerOverlays measures,
        // even when the switch below removes it from the map.
        overlay = new PlacesOverlay(this, order);
        overlay.addPlaces(order.getAddresses());
        overlay.setCanRevealContactPhone(order.getType() != Order.Type.AVAILABLE);

        mapView.getOverlays().add(overlay);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        requestIndex = 0;
        allRequestsSuccessful = true;
        Location location = Locator.getInstance().getCurrentLocation();

        // With one address, ORDER_DIRECTIONS becomes a route from the current location to that
        // address; with several, a known current location is prepended as the first stop.
        if (displayType == DisplayType.ORDER_DIRECTIONS) {
            if (order.getAddresses().size() == 1) {
                displayType = DisplayType.DIRECTION_FROM_CURRENT;
                address = order.getAddresses().get(0);
            }
            else if (location != null)
                geoPoints.add(new GeoPoint(Geo.dblToE6(location.getLatitude()), Geo.dblToE6(location.getLongitude())));
        }

        // Directions from the current position need a location fix, so without one the screen
        // falls back to a single marker.
        if (displayType == DisplayType.DIRECTION_FROM_CURRENT && location == null)
            displayType = DisplayType.POINT;

        switch (displayType) {
            case DIRECTION_FROM_CURRENT: {
                // Removes the all-places overlay so only the destination marker is shown.
                mapView.getOverlays().clear();
                geoPoints.add(new GeoPoint(Geo.dblToE6(location.getLatitude()), Geo.dblToE6(location.getLongitude())));
                geoPoints.add(new GeoPoint(Geo.dblToE6(address.getLat()), Geo.dblToE6(address.getLon())));
                showLocation(address, false);
                startNextRequest();
                break;
            }
            case ORDER_DIRECTIONS:
                // Totals for a multi-stop route are computed later but their container is hidden
                // here.
                statsContainer.setVisibility(View.GONE);
                List<Address> addresses = order.getAddresses();
                for (Address address : addresses) {
                    showLocation(address, false);
                    geoPoints.add(new GeoPoint(Geo.dblToE6(address.getLat()), Geo.dblToE6(address.getLon())));
                }
                startNextRequest();
                break;
            case POINT:
                showLocation(address, true);
                break;
        }

        // N points give N - 1 legs, e.g. current location plus three addresses is 4 points and 3
        // requests; the countdown depends on this value being set before the first completion
        // callback runs.
        requestsCount = geoPoints.size() - 1;

        // Fits the view to every order address, whatever the display type.
        centerOverlays();
    }

	/**
	 * Position the overlays to fit items
	 */
    public void centerOverlays() {

        // Find max and min values using plain old iterative technique
        int maxLat = -81000000, maxLon = -181000000;
        // Min and max start outside the valid latitude and longitude ranges in microdegrees, so
        // the first item replaces each of them.
        int minLat = 81000000, minLon = 181000000;
        // For each object with coordinates
        for (int i = 0; i < this.overlay.size(); i++) {

            // Obtain coordinates of the item
            final Address s = this.overlay.getItem(i).getAddress();

            // Find the min and max values
            minLat = (int) (minLat > s.getLat() * MAP_SCALE ? s.getLat() * MAP_SCALE
                    : minLat);
            maxLat = (int) (maxLat < s.getLat() * MAP_SCALE ? s.getLat() * MAP_SCALE
                    : maxLat);

            minLon = (int) (minLon > s.getLon() * MAP_SCALE ? s.getLon() * MAP_SCALE
                    : minLon);
            maxLon = (int) (maxLon < s.getLon() * MAP_SCALE ? s.getLon() * MAP_SCALE
                    : maxLon);
        }

        // Zoom in to the required latitude and longitude spans
        mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
        // Centres on the midpoint of the bounds, e.g. latitudes 55.70 and 55.80 give 55750000.
        mapView.getController().animateTo(
                new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
    }

    /**
     * Adds a separate one-marker overlay; with clearPrevious true every existing overlay is
     * removed first, so only this marker remains.
     */
    private void showLocation(Address address, boolean clearPrevious) {
        PlacesOverlay overlay = new PlacesOverlay(this, order);
        overlay.addPlace(address);
        overlay.setCanRevealContactPhone(order.getType() != Order.Type.AVAILABLE);
        if (clearPrevious) {
            mapView.getOverlays().clear();
        }
        mapView.getOverlays().add(overlay);
    }

    /**
     * Requires requestIndex + 1 to be a valid index in geoPoints; each call consumes one leg.
     */
    private void startNextRequest() {

        GeoPoint from = geoPoints.get(requestIndex);
        GeoPoint to = geoPoints.get(requestIndex + 1);
        requestIndex++;

        ArrayList<GeoPoint> requestPoints = new ArrayList<GeoPoint>();
        requestPoints.add(from);
        requestPoints.add(to);

        DirectionsRequest request = new DirectionsRequest(requestPoints);
        request.setTravelMode(DirectionsRequest.TravelMode.TRANSIT);
        request.setListener(new DirectionsRequest.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(DirectionsRequest request, DirectionsRequest.Status responseStatus, List<Route> routes) {
                if (responseStatus == DirectionsRequest.Status.OK) {
                    Log.d("directions request complete");

                    Route selectedRoute = null;

                    // Keeps the last route that uses the subway; if none does, the first returned
                    // route is used.
                    for (Route r : routes) {
                        if (r.usesSubway()) {
                            selectedRoute = r;
                        }
                    }

                    if (selectedRoute == null)
                        selectedRoute = routes.get(0);

                    MapActivity.this.routes.add(selectedRoute);

                }
                else {
                    Log.e("directions request failed with status " + responseStatus.toString());
                    allRequestsSuccessful = false;
                }

                // Pre-decrement: with 3 legs the callbacks see 2, 1, then 0, and only the third
                // finishes the run.
                if (--requestsCount == 0)
                    onAllRequestsComplete();
                else {
                    // Schedules the next leg one second later on the looper of the thread running
                    // this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startNextRequest();
                        }
                    }, 1000);
                }
            }
        });
        request.execute();
    }

    /**
     * Routes from the legs that succeeded are still drawn before the warning appears.
     */
    private void onAllRequestsComplete() {
        progressBar.setVisibility(View.GONE);
        display();
        if (!allRequestsSuccessful) {
            MessageBox.show(R.string.error, R.string.map_cannot_build_route, Icon.WARNING);
        }
    }

    /**
     * Picks a plural form from the last digit: 1 and 21 use res_1, 3 and 23 use res_2_4, 10 to 20
     * and every other count use res_5_0.
     */
    private String stringForCount(int count, int res_1, int res_2_4, int res_5_0) {
        int rem = count % 10;
        if (count >=10 && count <= 20)
            return getString(res_5_0);
        else if (rem == 1)
            return getString(res_1);
        else if (rem >= 2 && rem <= 4)
            return getString(res_2_4);
        else
            return getString(res_5_0);

    }

    /**
     * Adds each chosen route to the map as an overlay and sums distance and duration over all
     * their legs.
     */
    private void display() {

        int totalLenght = 0;
        int totalTime = 0;

        for (Route route : routes) {
            mapView.getOverlays().add(route);

            for (Leg leg : route.getLegs()) {
                totalLenght += leg.getDistanceInMeters();
                totalTime += leg.getDurationInSeconds();
            }
        }

        // Prints kilometres with one truncated decimal: 12345 m gives 12 and 123 - 120 = 3, i.e.
        // "12,3 км.".
        lenghtView.setText(String.format("%d,%d км.", totalLenght /1000,
                totalLenght / 100 - totalLenght/1000 * 10));

        // Truncates to whole minutes: 5000 s gives 1 hour and 83 - 60 = 23 minutes.
        int hours = totalTime / 60 / 60;
        int minutes = totalTime / 60  - hours * 60;

        if (hours == 0) {
            durationView.setText(String.format("%d %s", minutes, stringForCount(minutes, R.string.minutes_1, R.string.minutes_2_4, R.string.minutes_5_0)));
        }
        else {
            durationView.setText(String.format("%d %s, %d %s", hours, stringForCount(hours, R.string.hours_1, R.string.hours_2_4, R.string.hours_5_0), minutes, stringForCount(minutes, R.string.minutes_1, R.string.minutes_2_4, R.string.minutes_5_0)));
        }
        // Redraws so the newly added route overlays appear.
        mapView.invalidate();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        // Registered as the current activity only while in the foreground; onPause clears it.
        BaseActivity.setCurrentActivity(MapActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        BaseActivity.setCurrentActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start here pairs with the stop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
