/*
 * Shows an order on a Baidu map in one of three modes read from the launching intent: a single
 * marker, a transit route from the device location to one address, or chained transit routes
 * through the order's addresses. onCreate resolves the mode, falling back when the order or the
 * location cannot support it, and display dispatches to addMarker or to a RouteBuilder.
 * RouteBuilder creates one RouteRequest per segment. Each request runs its own RoutePlanSearch,
 * draws its first route line when it answers, and calls back so the builder can dismiss the
 * progress dialog and report failures after the last reply. The geocoder and every search are kept
 * in fields so onDestroy can release them.
 */
package com.zenberel.delivery.ui.map;

import android.location.Location;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Locator;
import com.zenberel.utils.baidu.overlayutil.TransitRouteOverlay;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	/**
	 * Holds a DisplayType ordinal, not a name, so it must match the enum's declaration order.
	 */
	public static final String INTENT_PARAM_DISPLAY_TYPE = "display_type_ordinal";
	public static final String INTENT_PARAM_ADDRESS_ID = "address_id";
	/**
	 * Serializable Order. onCreate dereferences it whenever an address id is passed or the mode is
	 * ORDER_DIRECTIONS.
	 */
	public static final String INTENT_PARAM_ORDER = "order";

	private Order order;
	private Address address;
	private DisplayType displayType;
	private MapView baiduMapView;
	private GeoCoder geocoder;
	/**
	 * Every RoutePlanSearch created by RouteRequest.sendRequest is added here so onDestroy can
	 * destroy it.
	 */
	private List<RoutePlanSearch> routePlanSearches = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_map_activity);

		baiduMapView = (MapView) findViewById(R.id.baiduMapView);
		baiduMapView.getMap().setMyLocationEnabled(true);

		order = (Order) getIntent().getSerializableExtra(INTENT_PARAM_ORDER);

		if(getIntent().hasExtra(INTENT_PARAM_ADDRESS_ID)) {
			String addressId = getIntent().getStringExtra(INTENT_PARAM_ADDRESS_ID);
			// The address id is resolved against the order's own addresses.
			address = order.getAddress(addressId);
		}

		int displayTypeOrdinal = getIntent().getIntExtra(INTENT_PARAM_DISPLAY_TYPE, 0);
		Location location = Locator.getInstance().getCurrentLocation();
		// A missing extra gives ordinal 0, the first DisplayType constant.
		displayType = DisplayType.values()[displayTypeOrdinal];

		// Example: an order with one address has no address-to-address segment, so it becomes a
		// route from the device location to that single address.
		if (displayType == DisplayType.ORDER_DIRECTIONS && order.getAddresses().size() == 1) {
			displayType = DisplayType.DIRECTION_FROM_CURRENT;
			address = order.getAddresses().get(0);
		}

		// Without a device location there is no start point, so only a marker at the address is
		// shown.
		if(displayType == DisplayType.DIRECTION_FROM_CURRENT && location == null) {
			displayType = DisplayType.POINT;
		}

		// Places the my-location indicator when a fix exists; direction is fixed at 100.
		if (location != null) {
			BaiduMap mBaiduMap = baiduMapView.getMap();
			mBaiduMap.setMyLocationEnabled(true);
			MyLocationData locData = new MyLocationData.Builder()
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
		}

		display();
	}

	/**
	 * POINT and DIRECTION_FROM_CURRENT both need address to be set by this point.
	 */
	private void display() {
		switch (displayType) {
			case DIRECTION_FROM_CURRENT:
				RouteBuilder routeBuilder = new RouteBuilder();
				routeBuilder.addAddress(address)
						.setRoutToMyLocation(true)
						.build();
				break;
			case ORDER_DIRECTIONS:
				List<Address> addresses = order.getAddresses();
				routeBuilder = new RouteBuilder();
				routeBuilder.setAddresses(addresses)
						.setRoutToMyLocation(true)
						.build();
				break;
			case POINT:
				addMarker(address);
				break;
		}
	}


	private void addMarker(Address address) {
		// A zero in either coordinate counts as missing, and the address is then looked up by
		// name.
		if (address.getLat() != 0 && address.getLon() != 0) {
			addMarker(new LatLng(address.getLat(), address.getLon()));
		} else {
			// No coordinates: geocode the address name within the current region
			if (geocoder != null) {
				// A previous geocoder is destroyed before it is replaced, so at most one stays
				// alive.
				geocoder.destroy();
			}
			geocoder = GeoCoder.newInstance();
			geocoder.setOnGetGeoCodeResultListener(this);
			// The current region's name scopes the lookup as the city, so a current region must be
			// set.
			GeoCodeOption geoCodeOption = new GeoCodeOption().address(address.getName()).city(Region.getCurrentRegion().getName());
			geocoder.geocode(geoCodeOption);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
		// Any geocoding error shows the route-building error box, and no marker is drawn.
		if (geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
			 MessageBox.show(R.string.error, R.string.error_build_route);
		} else {
			// The geocoded point is passed to the LatLng overload, which draws the marker.
			addMarker(geoCodeResult.getLocation());
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

	}

	/**
	 * Adds a draggable pin at zIndex 9, then centres the map on it without changing zoom.
	 */
	private void addMarker(LatLng latLng) {
		OverlayOptions markerOverlay = new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_black_24dp))
				.zIndex(9)
				.draggable(true);

		Marker marker = (Marker) baiduMapView.getMap().addOverlay(markerOverlay);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		baiduMapView.getMap().setMapStatus(u);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (geocoder != null) {
			geocoder.destroy();
			geocoder = null;
		}
		// The searches are destroyed before the map view they draw on.
		for (RoutePlanSearch search : routePlanSearches) {
			search.destroy();
		}
		routePlanSearches.clear();
		baiduMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		baiduMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		baiduMapView.onPause();
	}

	/**
	 * Called by a RouteRequest each time it finishes, whether it succeeded or failed.
	 */
	interface OnBuildLastPointListener {
		void onBuildLastPoint();
	}

	/**
	 * Chains addresses into consecutive route segments. build gives every request the completion
	 * listener; once all of them have answered it dismisses the progress dialog and reports failed
	 * segments.
	 */
	private class RouteBuilder  {
		private List<Address> addressList = new ArrayList<>();
		/**
		 * One request per consecutive pair in addressList, kept in route order.
		 */
		private List<RouteRequest> routeRequestList = new ArrayList<>();
		/**
		 * Set only in build, and only when routing from a usable device location.
		 */
		private RouteRequest myLocationRequest;
		private boolean isRoutToMyLocation;
		/**
		 * Shown in build and dismissed only once every request is done.
		 */
		private DProgressDialog progressDialog;

		// Called as each route segment answers; once all have, reports failed segments
		private OnBuildLastPointListener onBuildLastPointListener = new OnBuildLastPointListener() {
			@Override
			public void onBuildLastPoint() {
				// Returns early until the my-location request and every segment are done. A
				// request that fails inside sendRequest calls back before later requests are sent;
				// those are not yet done, so the call stops here.
				if ((myLocationRequest != null && !myLocationRequest.isDone())) {
					return;
				}
				for (RouteRequest req : routeRequestList) {
					if (!req.isDone()) {
						return;
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				List<String> args = new ArrayList<String>();
				boolean isError = false;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(getResources().getString(R.string.error_build_route_between));

				// The leg from the current location is listed first in the message, when it
				// failed.
				if (isRoutToMyLocation && myLocationRequest != null && myLocationRequest.isError()) {
					isError = true;
					args.add(getString(R.string.current_location));
					args.add(myLocationRequest.getTo().getName());
					stringBuilder.append("%s - %s");
				}

				for (int i = 0; i < routeRequestList.size(); i++) {
					RouteRequest req = routeRequestList.get(i);
					if (req.isError()) {
						if (isError) {
							stringBuilder.append(", ");
						}
						isError = true;
						args.add(req.getFrom().getName());
						args.add(req.getTo().getName());
						stringBuilder.append("%s - %s");
					}
				}

				// Example: if segments A→B and C→D failed, the format string is the prefix plus
				// "%s - %s, %s - %s", filled as "A - B, C - D".
				String message = String.format(stringBuilder.toString(), args.toArray(new String[args.size()]));

				// When everything succeeded the formatted message is discarded and nothing is
				// shown.
				if (isError) {
					MessageBox.show(getString(R.string.error), message);
				}

			}
		};

		/**
		 * Replaces the list and rebuilds the segments from consecutive pairs. Example: A, B, C
		 * give A→B and B→C; zero or one address gives none. The listener is attached to the last
		 * request only.
		 */
		public RouteBuilder setAddresses(List<Address> addresses) {
			addressList = addresses;

			routeRequestList = new ArrayList<>();
			for (int i = 0; i < addressList.size() - 1; i++) {
				RouteRequest req = new RouteRequest(addressList.get(i), addressList.get(i + 1));
				if (i == addressList.size() - 2) {
					req.setOnBuildLastPointListener(onBuildLastPointListener);
				}
				routeRequestList.add(req);
			}

			return this;
		}

		/**
		 * The first address adds no segment. Each later one adds a segment from the previous
		 * address to the new one.
		 */
		public RouteBuilder addAddress(Address address) {
			addressList.add(address);

			if (addressList.size() != 1) {
				// The listener moves from the former last segment to the new one, so only the
				// newest carries it until build.
				routeRequestList.get(routeRequestList.size() - 1).setOnBuildLastPointListener(null);
				RouteRequest req = new RouteRequest(addressList.get(addressList.size() - 2), address);
				req.setOnBuildLastPointListener(onBuildLastPointListener);
				routeRequestList.add(req);
			}

			return this;
		}

		public RouteBuilder setRoutToMyLocation(boolean isRoutToMyLocation) {
			this.isRoutToMyLocation = isRoutToMyLocation;
			return this;
		}


		public void build() {
			// An empty route throws InvalidParameterException, so at least one address must be
			// added first.
			if (addressList.isEmpty()) {
				throw new InvalidParameterException("Cannot build empty route");
			}

			progressDialog = DProgressDialog.show(BaiduMapActivity.this, R.string.please_wait, R.string.build_route);

			if (isRoutToMyLocation) {
				Location location = Locator.getInstance().getCurrentLocation();

				// A zero latitude or longitude is treated as no fix. In that case no leg from the
				// current location is requested, and only address-to-address segments are sent.
				if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
					LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
					// The current-location leg starts at the device position and ends at the first
					// address.
					myLocationRequest = new RouteRequest(myLocation, addressList.get(0));

					myLocationRequest.setOnBuildLastPointListener(onBuildLastPointListener);

					myLocationRequest.sendRequest();
				}
			}

			for (int i = 0; i < routeRequestList.size(); i++) {
				RouteRequest request = routeRequestList.get(i);
				request.setOnBuildLastPointListener(onBuildLastPointListener);
				request.sendRequest();
			}

		}
	}

	/**
	 * Each end is either an Address or a LatLng, chosen by the constructor; the other field for
	 * that end stays null.
	 */
	private class RouteRequest implements OnGetRoutePlanResultListener {
		private boolean isError = false;
		private boolean isDone = false;
		private LatLng fromCoord;
		private LatLng toCoord;
		private Address from;
		private Address to;
		private OnBuildLastPointListener onBuildLastPointListener;
		private TransitRouteResult transitRouteResult;

		RouteRequest(LatLng from, LatLng to) {
			this.fromCoord = from;
			this.toCoord = to;
		}

		RouteRequest(LatLng from, Address to) {
			this.fromCoord = from;
			this.to = to;
		}

		RouteRequest(Address from, LatLng to) {
			this.from = from;
			this.toCoord = to;
		}

		RouteRequest(Address from, Address to) {
			this.from = from;
			this.to = to;
		}


		public boolean isError() {
			return isError;
		}

		public boolean isDone() {
			return isDone;
		}

		public void setOnBuildLastPointListener(OnBuildLastPointListener onBuildLastPointListener) {
			this.onBuildLastPointListener = onBuildLastPointListener;
		}

		/**
		 * Uses coordinates when both are non-zero. Otherwise it uses the current region's name as
		 * the city and the address name as the place.
		 */
		private PlanNode buildPlanNode(Address address) {
			if (address.getLat() != 0 && address.getLon() != 0) {
				return PlanNode.withLocation(new LatLng(address.getLat(), address.getLon()));
			} else {
				return PlanNode.withCityNameAndPlaceName(Region.getCurrentRegion().getName(), address.getName());
			}
		}

		public void sendRequest() {
			RoutePlanSearch routePlanSearch =  RoutePlanSearch.newInstance();
			// Registered before the search starts, so it is destroyed on exit even if no answer
			// arrives.
			routePlanSearches.add(routePlanSearch);
			routePlanSearch.setOnGetRoutePlanResultListener(this);

			PlanNode planNodeFrom = null;
			PlanNode planNodeTo = null;

			// An Address end takes precedence over a coordinate end.
			if (from != null) {
				planNodeFrom = buildPlanNode(from);
			} else {
				if (fromCoord != null) {
					planNodeFrom = PlanNode.withLocation(fromCoord);
				}
			}

			if (to != null) {
				planNodeTo = buildPlanNode(to);
			} else {
				if (toCoord != null) {
					planNodeTo = PlanNode.withLocation(toCoord);
				}
			}

			if (planNodeFrom != null && planNodeTo != null) {
				TransitRoutePlanOption transitRoutePlanOption = new TransitRoutePlanOption();
				transitRoutePlanOption.from(planNodeFrom);
				transitRoutePlanOption.to(planNodeTo);
				// The transit search is scoped to the current region's city.
				transitRoutePlanOption.city(Region.getCurrentRegion().getName());
				routePlanSearch.transitSearch(transitRoutePlanOption);
			} else {
				// If either end cannot be built, the request fails and finishes at once. The
				// listener is then called synchronously, with no search sent.
				isError = true;
				isDone = true;
				if (onBuildLastPointListener != null) {
					onBuildLastPointListener.onBuildLastPoint();
				}
			}
		}

		public TransitRouteResult getResult() {
			return transitRouteResult;
		}

		/**
		 * Null when the request started from a coordinate, such as the current-location leg; the
		 * error report only reads that leg's destination.
		 */
		public Address getFrom() {
			return from;
		}

		public Address getTo() {
			return to;
		}

		/**
		 * Only transit searches are issued, so the other result callbacks have nothing to handle.
		 */
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
			this.transitRouteResult = transitRouteResult;
			// A request is marked done even on error, so the completion check can still proceed.
			isError = transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR;
			isDone = true;
			TransitRouteOverlay overlay = new TransitRouteOverlay(baiduMapView.getMap());
			// Only the first route line is drawn. zoomToSpan runs for each answering segment, so
			// the one that answers last sets the final view.
			if (transitRouteResult.getRouteLines() != null && transitRouteResult.getRouteLines().size() > 0) {
				overlay.setData(transitRouteResult.getRouteLines().get(0));
				overlay.addToMap();
				overlay.zoomToSpan();
			}

			if (onBuildLastPointListener != null) {
				onBuildLastPointListener.onBuildLastPoint();
			}
		}

		@Override
		public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {

		}

		@Override
		public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

		}

		@Override
		public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

		}
	}
}
