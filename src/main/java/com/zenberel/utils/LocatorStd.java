/*
 * Tracks the app's best known device location through one shared instance. It combines last known
 * fixes, a long-lived passive subscription and short bursts of network and GPS updates. Each new
 * fix passes through setCurrentLocation, which stores it, notifies the registered LocatorListener
 * objects and ends any active burst once the fix is good enough. A burst that ends with no
 * location sets a cannot-determine flag and tells the listeners. SequentialLocationUpdateTask runs
 * a separate one-shot request that tries one provider and may fall back to the other on timeout,
 * with provider registrations made on the main thread.
 */
package com.zenberel.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.DApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LocatorStd extends Locator {
    private static final String TAG = "Log - LocatorStd";

    // Singleton =)
    private static final LocatorStd INSTANCE = new LocatorStd();
    public static LocatorStd getInstance(){
        return INSTANCE;
    }

    /**
     * Handler bound to the main looper, used to move work onto the main thread and to schedule the
     * timeouts that end update bursts.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    private LocationManager manager;
    private boolean hasGpsSupport;
    private boolean hasNetworkSupport;
    private Location currentLocation;
    private List<LocatorListener> listeners;
    /**
     * Set when a burst ends with no location at all, cleared by the next non-null fix, and read
     * through cannotDetermineLocation().
     */
    private boolean cannotDetermineLocation;
    /**
     * Wall-clock time in ms of the last burst started by requestLocationUpdates; it starts at 0,
     * so the first call normally passes the throttle below.
     */
    private long lastLocationUpdatesRequest;

    private LocatorStd() {
        listeners = new LinkedList<LocatorListener>();

        Log.d(TAG, "Starting locator");

        manager = (LocationManager) DApplication.getInstance().getSystemService(DApplication.getInstance().LOCATION_SERVICE);

        // These flags record whether a provider exists on the device, not whether the user has it
        // switched on; isProviderEnabled is checked separately where that matters.
        hasGpsSupport = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        hasNetworkSupport = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);

        Log.d(TAG, "GPS support enabled: " + hasGpsSupport);

        // The network fix is stored unconditionally first, and the GPS fix replaces it only if
        // isBetterLocation prefers it.
        if (hasNetworkSupport) {
            Location networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "Last known network location: " + locationToString(networkLocation));
            if (networkLocation != null) {
                setCurrentLocation(networkLocation);
            }
        }

        if (hasGpsSupport) {
            Location gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "Last known gps location: " + locationToString(gpsLocation));
            if (isBetterLocation(gpsLocation, currentLocation)) {
                setCurrentLocation(gpsLocation);
            }
        }

        // The passive provider exists from API level 8 and receives fixes requested by other apps
        // without starting hardware itself; here it is subscribed with a minimum interval of
        // MINUTE_MS and a minimum distance of 25 m.
        if (Build.VERSION.SDK_INT >= 8) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MINUTE_MS, 25.0f /* meters */, passiveLocationListener);
                }
            };
            // requestLocationUpdates delivers callbacks on the calling thread's looper, so the
            // registration is made on the main thread, either directly or by posting to it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(r);
            }
        }
    }

    @Override
    public void requestLocationUpdateSequential(final Order order, final LocatorSequentialRequestListener listener) {
        // Off the main thread the call re-posts itself unchanged, so the task, its provider
        // callbacks and its timeouts all live on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestLocationUpdateSequential(order, listener);
                }
            });
        } else {
            // Each call creates an independent task, so several may run at once, each with its own
            // listeners and timeout.
            SequentialLocationUpdateTask task = new SequentialLocationUpdateTask(order, listener);
            task.startRequest();
        }
    }

    @Override
    public void requestLocationUpdates() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestLocationUpdates();
                }
            });
        } else {
            long now = new Date().getTime();
            // A burst starts only if enough time has passed. With a location, at least
            // MAX_UPDATING_FREQUENCY_MS must have passed since the last burst. Without one, at
            // least MAX_UPDATING_TIME_MS plus one second must have passed, so the previous burst's
            // timeout has already fired. Calls that fail this test do nothing.
            if ((currentLocation == null || now - lastLocationUpdatesRequest >= MAX_UPDATING_FREQUENCY_MS)
                && (currentLocation != null || now - lastLocationUpdatesRequest >= MAX_UPDATING_TIME_MS + 1000)) {
                lastLocationUpdatesRequest = now;
                if (hasNetworkSupport) {
                    // Both providers share locationListener with zero minimum time and distance,
                    // so every fix is delivered until the listener is removed.
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
                if (hasGpsSupport) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                // Caps the burst at MAX_UPDATING_TIME_MS. The timer is not cancelled when a good
                // fix stops updates earlier, so stopLocationUpdates can run again later.
                mainLoopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLocationUpdates();
                    }
                }, MAX_UPDATING_TIME_MS);
            }
        }
    }

    /**
     * Ends only the active burst; the passive subscription and sequential tasks keep their own
     * listeners. If no location has ever been obtained, it raises the cannot-determine flag and
     * notifies listeners.
     */
    public void stopLocationUpdates() {
        manager.removeUpdates(locationListener);
        if (currentLocation == null) {
            setCannotDetermineLocation(true);
        }
    }

    @Override
    public boolean isLocationServicesEnabled() {
        // Reads the user-facing enabled state at call time; a provider missing from the device
        // counts as disabled.
        boolean networkEnabled = hasNetworkSupport ? manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
        boolean gpsEnabled = hasGpsSupport ? manager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
        return networkEnabled || gpsEnabled;
    }

    /**
     * Only a true value notifies listeners. Clearing the flag is silent, and every true call
     * notifies again even if the flag was already set.
     */
    private void setCannotDetermineLocation(boolean cannot) {
        cannotDetermineLocation = cannot;
        if (cannotDetermineLocation) {
            // Iterates over a copy so a listener can add or remove listeners from inside its
            // callback without breaking the loop.
            for (LocatorListener listener : new ArrayList<LocatorListener>(listeners)) {
                listener.onCannotDetermineLocation();
            }
        }
    }

    @Override
    public boolean cannotDetermineLocation() {
        return cannotDetermineLocation;
    }

    /**
     * Long-lived subscription registered in the constructor. It only updates the current location
     * and does not record fixes with addLocationFix.
     */
    private LocationListener passiveLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Passive location listener recieved location: " + locationToString(location));
            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };

    /**
     * Listener for active bursts. It records every fix through addLocationFix before the
     * comparison, including fixes that are not kept as current.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {
            addLocationFix(location);

            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };

    /**
     * Listeners receive each stored non-null fix together with whether it is good enough.
     */
    private void setCurrentLocation(Location location) {
        currentLocation = location;
        if (currentLocation != null) {
            boolean good = isLocationGoodEnough(currentLocation);
            // A real fix clears the failure flag before listeners hear about the new location.
            setCannotDetermineLocation(false);
            for (LocatorListener listener : new ArrayList<LocatorListener>(listeners)) {
                listener.onLocationUpdated(currentLocation, good);
            }
        }

        // A good fix from any source, including the passive listener and sequential tasks, also
        // stops an active burst here.
        if (isLocationGoodEnough(currentLocation)) {
            stopLocationUpdates();
        }
    }

    @Override
    public boolean hasValidCurrentLocation() {
        // A fix can be current without being valid; this is true only when the stored fix passes
        // isLocationGoodEnough.
        return isLocationGoodEnough(currentLocation);
    }

    @Override
    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void addLocatorListener(LocatorListener listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeLocatorListener(LocatorListener listener) {
        listeners.remove(listener);
    }

    private String locationToString(Location l) {
        if (l == null) {
            return "unknown";
        }

        boolean good = isLocationGoodEnough(l);
        boolean better = isBetterLocation(l, currentLocation);
        // Debug text marks the fix as good or bad and as better or worse than the current one; a
        // null fix reads "unknown".
        return (good ? "good " : "bad ") + (better ? "better " : "worse ") + l.toString();
    }

    /**
     * One-shot request that tries the provider chosen by order first. The enabled flags are
     * captured once at construction and are not rechecked afterwards.
     */
    private class SequentialLocationUpdateTask {
        private boolean fineInProgress;
        private boolean coarseInProgress;
        private Order order;
        private LocatorSequentialRequestListener listener;
        private boolean gpsEnabled;
        private boolean networkEnabled;

        public SequentialLocationUpdateTask(Order order, LocatorSequentialRequestListener listener) {
            this.order = order;
            this.listener = listener;

            gpsEnabled = hasGpsSupport ? manager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
            networkEnabled = hasNetworkSupport ? manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
        }

        public void startRequest() {
            // If the preferred provider is switched off, the task starts with the other one; for
            // example, FINE_FIRST with GPS off goes straight to network.
            if (order == Order.FINE_FIRST) {
                if (gpsEnabled) {
                    requestFine();
                } else {
                    requestCoarse();
                }
            } else {
                if (networkEnabled) {
                    requestCoarse();
                } else {
                    requestFine();
                }
            }
        }

        private void requestFine() {
            fineInProgress = true;
            // The timeout is posted before registering. proceedLocation cancels it on success, and
            // timeoutRequest decides on a fallback.
            mainLoopHandler.postDelayed(timeoutRequest, MAX_UPDATING_TIME_MS);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fineLocationListener);
        }

        private void requestCoarse() {
            coarseInProgress = true;
            mainLoopHandler.postDelayed(timeoutRequest, MAX_UPDATING_TIME_MS);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, coarseLocationListener);
        }

        /**
         * Fixes that are not good enough are ignored, and the request keeps running until a good
         * fix arrives or the timeout fires. On success, both possible registrations and the
         * timeout are removed before the listener is told, and the fix becomes current if it is
         * better.
         */
        private void proceedLocation(Location location) {
            if (isLocationGoodEnough(location)) {
                if (fineInProgress) {
                    fineInProgress = false;
                    manager.removeUpdates(fineLocationListener);
                }
                if (coarseInProgress) {
                    coarseInProgress = false;
                    manager.removeUpdates(coarseLocationListener);
                }
                mainLoopHandler.removeCallbacks(timeoutRequest);

                if (listener != null) {
                    listener.onRequestComplete(location);
                }

                if (isBetterLocation(location, currentLocation)) {
                    setCurrentLocation(location);
                }
            }
        }

        private LocationListener fineLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                proceedLocation(location);
            }
        };

        private LocationListener coarseLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                proceedLocation(location);
            }
        };

        /**
         * Falls back only when the stage that timed out was the preferred one: FINE_FIRST with GPS
         * timing out moves to network if network is enabled. If the task started on its second
         * choice, for example FINE_FIRST with GPS off so network ran first, the network timeout
         * fails the COARSE_FIRST test and reports failure.
         */
        private Runnable timeoutRequest = new Runnable() {
            @Override
            public void run() {
                if (fineInProgress) {
                    fineInProgress = false;
                    manager.removeUpdates(fineLocationListener);
                    if (order == Order.FINE_FIRST && networkEnabled) {
                        requestCoarse();
                    } else if (listener != null) {
                        listener.onRequestFailed();
                    }
                } else if (coarseInProgress) {
                    coarseInProgress = false;
                    manager.removeUpdates(coarseLocationListener);
                    if (order == Order.COARSE_FIRST && gpsEnabled) {
                        requestFine();
                    } else if (listener != null) {
                        listener.onRequestFailed();
                    }
                }
            }
        };
    }
}
