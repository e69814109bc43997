package com.zenberel.utils;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenberel.delivery.DApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide locator on the Google Play services fused location provider. It works like
 * LocatorStd: it keeps the best fix seen so far, listens at no power cost all the time, and asks
 * for accurate fixes only in short bursts. Work that needs the Play services connection waits
 * until it is up. If the connection fails, the failure is reported to Locator, which then
 * forwards every later call to LocatorStd.
 */
public class LocatorGooglePs extends Locator {
    private static final String TAG = "Log - LocatorGooglePs";

    /** Background fixes (made for other apps) at most once a minute and after 25 m of movement. */
    private static final long BACKGROUND_INTERVAL_MS = MINUTE_MS;
    private static final float BACKGROUND_DISPLACEMENT_M = 25.0f;

    private static final LocatorGooglePs INSTANCE = new LocatorGooglePs();
    public static LocatorGooglePs getInstance() {
        return INSTANCE;
    }

    /**
     * Play services callbacks and the burst and request timers all run on the main thread.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    private GoogleApiClient client;
    private Location currentLocation;
    private List<LocatorListener> listeners;
    private boolean cannotDetermineLocation;
    private long lastLocationUpdatesRequest;
    private boolean burstInProgress;
    /** Work asked for before the connection was up, run once it is. */
    private List<Runnable> pendingUntilConnected = new LinkedList<>();

    private LocatorGooglePs() {
        listeners = new LinkedList<LocatorListener>();

        Log.d(TAG, "Starting locator");

        client = new GoogleApiClient.Builder(DApplication.getInstance())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .setHandler(mainLoopHandler)
                .build();

        // The connection must be started on the main thread so its callbacks arrive there.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                client.connect();
            }
        });
    }

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.d(TAG, "Connected to google play services");

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
            Log.d(TAG, "Last known location: " + locationToString(lastLocation));
            if (isBetterLocation(lastLocation, currentLocation)) {
                setCurrentLocation(lastLocation);
            }

            LocationRequest background = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_NO_POWER)
                    .setInterval(BACKGROUND_INTERVAL_MS)
                    .setFastestInterval(BACKGROUND_INTERVAL_MS)
                    .setSmallestDisplacement(BACKGROUND_DISPLACEMENT_M);
            LocationServices.FusedLocationApi.requestLocationUpdates(client, background,
                    backgroundLocationListener, Looper.getMainLooper());

            List<Runnable> pending = new ArrayList<>(pendingUntilConnected);
            pendingUntilConnected.clear();
            for (Runnable r : pending) {
                r.run();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The client reconnects by itself; requests made meanwhile wait for onConnected.
            Log.d(TAG, "Connection to google play services suspended, cause: " + cause);
        }
    };

    /**
     * Switches the app-wide Locator to the standard locator. Work still waiting for the
     * connection is handed to it.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(TAG, "Connection to google play services failed: " + connectionResult);
            Locator.getInstance().onConnectionFailedListener.onConnectionFailed(connectionResult);

            // Work that never started here is handed to the standard locator.
            List<Runnable> pending = new ArrayList<>(pendingUntilConnected);
            pendingUntilConnected.clear();
            for (Runnable r : pending) {
                if (r instanceof SequentialStart) {
                    SequentialStart start = (SequentialStart) r;
                    LocatorStd.getInstance().requestLocationUpdateSequential(start.order, start.listener);
                } else if (r instanceof BurstStart) {
                    LocatorStd.getInstance().requestLocationUpdates();
                }
            }
        }
    };

    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainLoopHandler.post(r);
        }
    }

    /** Runs now when connected, otherwise once the connection is up. Main thread only. */
    private void whenConnected(Runnable r) {
        if (client.isConnected()) {
            r.run();
        } else {
            pendingUntilConnected.add(r);
            if (!client.isConnecting()) {
                client.connect();
            }
        }
    }

    private class SequentialStart implements Runnable {
        final Order order;
        final LocatorSequentialRequestListener listener;

        SequentialStart(Order order, LocatorSequentialRequestListener listener) {
            this.order = order;
            this.listener = listener;
        }

        @Override
        public void run() {
            new SequentialLocationUpdateTask(order, listener).startRequest();
        }
    }

    private class BurstStart implements Runnable {
        @Override
        public void run() {
            startBurst();
        }
    }

    @Override
    public void requestLocationUpdateSequential(final Order order, final LocatorSequentialRequestListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                whenConnected(new SequentialStart(order, listener));
            }
        });
    }

    @Override
    public void requestLocationUpdates() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                long now = new Date().getTime();
                // As in LocatorStd: with a known location a burst starts at most every 3 minutes,
                // without one every 61 seconds, just over the burst length.
                if ((currentLocation == null || now - lastLocationUpdatesRequest >= MAX_UPDATING_FREQUENCY_MS)
                        && (currentLocation != null || now - lastLocationUpdatesRequest >= MAX_UPDATING_TIME_MS + 1000)) {
                    lastLocationUpdatesRequest = now;
                    whenConnected(new BurstStart());
                }
            }
        });
    }

    private void startBurst() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATING_INTERVAL)
                .setFastestInterval(MAX_UPDATING_INTERVAL);
        burstInProgress = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationListener, Looper.getMainLooper());
        // Ends the burst after 60 seconds even if no good fix arrived.
        mainLoopHandler.removeCallbacks(stopBurst);
        mainLoopHandler.postDelayed(stopBurst, MAX_UPDATING_TIME_MS);
    }

    private final Runnable stopBurst = new Runnable() {
        @Override
        public void run() {
            stopLocationUpdates();
        }
    };

    /**
     * Ends the running burst. Failure is reported only when no location was ever obtained.
     */
    private void stopLocationUpdates() {
        if (burstInProgress && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
        }
        burstInProgress = false;
        mainLoopHandler.removeCallbacks(stopBurst);
        if (currentLocation == null) {
            setCannotDetermineLocation(true);
        }
    }

    /**
     * The fused provider works when location is switched on in the device settings.
     */
    @Override
    public boolean isLocationServicesEnabled() {
        return isLocationEnabled(DApplication.getInstance());
    }

    /**
     * Listeners hear only the switch to true; clearing the flag is silent.
     */
    private void setCannotDetermineLocation(boolean cannot) {
        cannotDetermineLocation = cannot;
        if (cannotDetermineLocation) {
            for (LocatorListener listener : new ArrayList<LocatorListener>(listeners)) {
                listener.onCannotDetermineLocation();
            }
        }
    }

    @Override
    public boolean cannotDetermineLocation() {
        return cannotDetermineLocation;
    }

    private final LocationListener backgroundLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Background location listener recieved location: " + locationToString(location));
            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Burst fixes are recorded before the better-check; background fixes are not.
            addLocationFix(location);

            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };

    /**
     * Every accepted non-null fix is sent to listeners with whether it is good enough. A good
     * enough fix also ends the running burst.
     */
    private void setCurrentLocation(Location location) {
        currentLocation = location;
        if (currentLocation != null) {
            boolean good = isLocationGoodEnough(currentLocation);
            setCannotDetermineLocation(false);
            for (LocatorListener listener : new ArrayList<LocatorListener>(listeners)) {
                listener.onLocationUpdated(currentLocation, good);
            }
        }

        if (isLocationGoodEnough(currentLocation)) {
            stopLocationUpdates();
        }
    }

    @Override
    public boolean hasValidCurrentLocation() {
        return isLocationGoodEnough(currentLocation);
    }

    @Override
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    @Override
    public void addLocatorListener(LocatorListener listener) {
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
        return (good ? "good " : "bad ") + (better ? "better " : "worse ") + l.toString();
    }

    /**
     * One-shot request that completes on the first good enough fix. The preferred accuracy is
     * asked for first (high accuracy for FINE_FIRST, balanced for COARSE_FIRST) and the other one
     * after 60 seconds without a good fix; after that the request fails.
     */
    private class SequentialLocationUpdateTask {
        private final Order order;
        private final LocatorSequentialRequestListener listener;
        private boolean inProgress;
        private boolean secondStage;

        SequentialLocationUpdateTask(Order order, LocatorSequentialRequestListener listener) {
            this.order = order;
            this.listener = listener;
        }

        void startRequest() {
            request(order == Order.FINE_FIRST);
        }

        private void request(boolean fine) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(fine ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(UPDATING_INTERVAL)
                    .setFastestInterval(MAX_UPDATING_INTERVAL);
            inProgress = true;
            mainLoopHandler.postDelayed(timeoutRequest, MAX_UPDATING_TIME_MS);
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, taskLocationListener, Looper.getMainLooper());
        }

        private void stop() {
            inProgress = false;
            mainLoopHandler.removeCallbacks(timeoutRequest);
            if (client.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, taskLocationListener);
            }
        }

        /**
         * Fixes that are not good enough are ignored. A good one ends the request and is reported
         * before it may become the shared current location.
         */
        private void proceedLocation(Location location) {
            if (inProgress && isLocationGoodEnough(location)) {
                stop();

                if (listener != null) {
                    listener.onRequestComplete(location);
                }

                if (isBetterLocation(location, currentLocation)) {
                    setCurrentLocation(location);
                }
            }
        }

        private final LocationListener taskLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                proceedLocation(location);
            }
        };

        private final Runnable timeoutRequest = new Runnable() {
            @Override
            public void run() {
                if (!inProgress) {
                    return;
                }
                stop();
                if (!secondStage && client.isConnected()) {
                    secondStage = true;
                    request(order != Order.FINE_FIRST);
                } else if (listener != null) {
                    listener.onRequestFailed();
                }
            }
        };
    }
}
