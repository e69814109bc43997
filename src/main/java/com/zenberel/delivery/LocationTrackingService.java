package com.zenberel.delivery;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.LocationKeeper;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tracks the courier while they are available or have an order in execution. It keeps the
 * Locator asking for fixes and queues every fix with LocationKeeper, which uploads them in
 * batches. User starts it with startService and asks it to stop with the extra "stop_request";
 * the service stops only when tracking is no longer needed.
 */
public class LocationTrackingService extends Service {

    public static final String EXTRA_STOP_REQUEST = "stop_request";

    /**
     * How often the Locator is asked for a new burst. The Locator itself limits bursts to one
     * every 3 minutes once it knows a location.
     */
    private static final long UPDATE_REQUEST_INTERVAL_MS = 60 * 1000;

    private static volatile boolean running;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True when the current user is available, or has an active order whose start time has
     * passed. These are the two cases in which User asks for tracking.
     */
    public static boolean shouldBeRunning() {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        if (user.getStatus() == User.Status.AVAILABLE) {
            return true;
        }

        long now = new Date().getTime();
        ArrayList<Order> orders = user.getCache().getActiveOrders().getOrders();
        for (Order order : orders) {
            if (now >= order.getStartDate()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Log.d("Location tracking started");
        Locator.getInstance().addLocatorListener(locatorListener);
        handler.post(requestUpdatesRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopRequested = intent != null && intent.getBooleanExtra(EXTRA_STOP_REQUEST, false);
        // A restart by the system (null intent) or a stop request both end here when tracking is
        // not needed any more.
        if ((stopRequested || intent == null) && !shouldBeRunning()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(requestUpdatesRunnable);
        Locator.getInstance().removeLocatorListener(locatorListener);
        running = false;
        Log.d("Location tracking stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable requestUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            Locator.getInstance().requestLocationUpdates();
            handler.postDelayed(this, UPDATE_REQUEST_INTERVAL_MS);
        }
    };

    private final Locator.LocatorListener locatorListener = new Locator.LocatorListener() {
        @Override
        public void onLocationUpdated(Location location, boolean isGoodEnough) {
            // A logout or a status change may have made tracking unnecessary since the start.
            if (!shouldBeRunning()) {
                stopSelf();
                return;
            }
            LocationKeeper.getInstance().sendLocation(location);
        }

        @Override
        public void onCannotDetermineLocation() {
            Log.w("Location tracking: cannot determine location");
        }
    };
}
