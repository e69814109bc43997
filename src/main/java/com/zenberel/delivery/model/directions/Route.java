/*
 * Represents one directions route parsed from JSON, holding its optional summary and its legs, and
 * draws itself as a map overlay. Drawing renders every step polyline of every leg onto an
 * off-screen bitmap sized to the map view. That bitmap is then copied onto the map canvas.
 * usesSubway is true when any leg has a subway step.
 */
package com.zenberel.delivery.model.directions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route extends Overlay {
    private final ArrayList<Leg> legs = new ArrayList<Leg>();
    private final String summary;

    Route(JSONObject json) throws JSONException {
        // A missing summary is kept as null rather than failing the parse, while a missing legs
        // array throws.
        if (json.has("summary")) {
            summary = json.getString("summary");
        } else {
            summary = null;
        }

        JSONArray arr = json.getJSONArray("legs");
        for (int i = 0; i < arr.length(); i++) {
            legs.add(new Leg(arr.getJSONObject(i)));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        // Bitmap.createBitmap rejects a zero width or height, so drawing is skipped until the map
        // has a size.
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            return;
        }

        // The bitmap and its canvas are reused across frames and rebuilt only when the map size
        // changes.
        if (sharedBitmap == null || sharedBitmap.getWidth() != mapView.getWidth() || sharedBitmap.getHeight() != mapView.getHeight()) {
            sharedBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            sharedCanvas = new Canvas(sharedBitmap);
        }

        // Clearing to transparent wipes the previous frame's lines before they are redrawn.
        sharedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (Leg leg : legs) {
            for (Step step : leg.getSteps()) {
                step.getPolyline().draw(sharedCanvas, mapView);
            }
        }

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawBitmap(sharedBitmap, 0, 0, paint);
    }

    private Bitmap sharedBitmap;
    private Canvas sharedCanvas;

    public List<Leg> getLegs() {
        return Collections.unmodifiableList(legs);
    }

    public boolean usesSubway() {
        boolean result = false;

        for (Leg leg : legs) {
            if (leg.usesSubway()) {
                result = true;
                break;
            }
        }

        return result;
    }
}
