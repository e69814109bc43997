/*
 * Map layer that draws one pin per Address and opens a PopupView when a tap lands near a pin.
 * Items are added through addPlace or addPlaces, after which populate rebuilds the markers through
 * size and createItem. onTap picks the pin nearest the tap in screen pixels and, if it is within
 * 48dp, shows a popup anchored above it, closing any earlier popup first so at most one is open.
 * The overlay acts as the popup's route listener and opens directions from the current location to
 * the chosen address.
 */
package com.zenberel.delivery.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.orders.ShowLocationDialog;
import com.zenberel.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.List;

public class PlacesOverlay extends ItemizedOverlay<Place> implements OnRouteRequestListener {

    private static final int TAP_ZONE_DP = 48;

    private ArrayList<Place> items = new ArrayList<Place>();
    private Context context;

    private PopupView popup;
    private int popupOffset;
    private Order order;
    /**
     * Passed to each popup to decide whether the phone number and call button are shown.
     */
    private boolean canRevealContactPhone;

    public PlacesOverlay(Context context, Order order) {
        super(ItemizedOverlay.boundCenterBottom(context.getResources().getDrawable(R.drawable.ic_place_black_24dp)));
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_place_black_24dp);
        // A negative y offset of the pin height less 6dp places the popup's bottom edge just over
        // the top of the pin.
        popupOffset = -drawable.getIntrinsicHeight() + DIPConvertor.dptopx(6);
        this.order = order;
        this.context = context;
    }

    public void setCanRevealContactPhone(boolean canRevealContactPhone) {
        this.canRevealContactPhone = canRevealContactPhone;
    }

    public void addPlace(Address address) {
        items.add(new Place(address));
        // populate must follow any change to items so the base overlay reads the new size and
        // creates the new markers.
        if (items.size() > 0) {
            populate();
        }
    }

    public void addPlaces(List<? extends Address> addresses) {
        for (Address address: addresses) {
            items.add(new Place(address));
        }

        if (items.size() > 0) {
            populate();
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Ignores the shadow flag and always asks the base class for non-shadow drawing.
        super.draw(canvas, mapView, false);
    }

    @Override
    protected Place createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (items.size() == 0) return false;

        // Any tap closes the open popup, even when no pin is hit.
        if (popup != null) {
            mapView.removeView(popup);
            popup = null;
        }

        // Distances are compared in screen pixels, so the tap zone stays the same size at every
        // zoom level.
        Point center = mapView.getProjection().toPixels(p, null);
        Place closestItem = null;
        double minDist = Double.MAX_VALUE;

        for (Place item: items) {
            Point point = mapView.getProjection().toPixels(item.getPoint(), null);
            double dx = center.x - point.x;
            double dy = center.y - point.y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist < minDist) {
                minDist = dist;
                closestItem = item;
            }
        }

        // A popup opens only if the nearest pin lies within the 48dp tap zone; otherwise the tap
        // is not consumed.
        if (minDist <= DIPConvertor.dptopx(TAP_ZONE_DP)) {
            Address address = closestItem.getAddress();
            mapView.getController().animateTo(address.getCoordinates());
            popup = (PopupView) LayoutInflater.from(mapView.getContext()).inflate(R.layout.map_popup, null);
            popup.setAddress(address);
            popup.setOnRouteRequestListener(this);
            popup.setShowsPhone(canRevealContactPhone, address);
            MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, closestItem.getPoint(), 0, popupOffset, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
            mapView.addView(popup, params);
            return true;
        }

        return false;
    }

    @Override
    public void onRouteRequest(String addressId) {
        // Reopens the map with a route from the current location to the tapped address.
        ShowLocationDialog.showOnMap(context, order, order.getAddress(addressId), DisplayType.DIRECTION_FROM_CURRENT);
    }
}
