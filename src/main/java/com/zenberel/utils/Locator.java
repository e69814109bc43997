/*
 * Provides one shared entry point for device location that forwards every public request to a
 * backing locator. The backing locator is the Google Play services one when that is available at
 * construction and the standard one otherwise, and it is switched to the standard one if a Play
 * services connection later fails. The class also holds protected quality rules. addLocationFix
 * keeps a short history of fixes, isLocationGoodEnough judges a fix by recency and accuracy limits
 * and by that history, and isBetterLocation compares two fixes. Static helpers check the device
 * location setting and show a dialog when it is off.
 */
package com.zenberel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenberel.delivery.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.ui.alerts.Messenger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Locator {
	private static final String TAG = "Log - Locator";

	public enum Order {COARSE_FIRST, FINE_FIRST}
	public interface LocatorSequentialRequestListener {
		void onRequestComplete(Location location);
		void onRequestFailed();
	}

	public interface LocatorListener {
		void onLocationUpdated(Location location, boolean isGoodEnough);
		void onCannotDetermineLocation();
	}

	protected static final int MINUTE_MS = 60 * 1000;

	protected static final int MAX_UPDATING_TIME_MS = 60 * 1000;
	protected static final int UPDATING_INTERVAL = 1000;
	protected static final int MAX_UPDATING_INTERVAL = 100;
	protected static final int MAX_UPDATING_FREQUENCY_MS = 3 * MINUTE_MS;
	/**
	 * A fix counts as fresh if it is under 180000 ms (three minutes) old, and as accurate if its
	 * radius is under 25 metres.
	 */
	protected static final int SUFFICIENT_RECENCY_MS = 3 * MINUTE_MS;
	protected static final float SUFFICIENT_ACCURACY_M = 25;

	private static final Locator INSTANCE = new Locator();
	/**
	 * Holds up to the ten most recent fixes, oldest first, kept per instance by addLocationFix.
	 */
	private List<Location> locationFixes = new ArrayList<>();

	private Locator actualLocator; 

	// Falls back to the standard locator when Google Play services cannot be reached
	protected final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.d("Failed to connect to google play services, using standart locator instead");
			// Only calls made after this point reach the standard locator; listeners already
			// registered with the previous locator are not moved here.
			actualLocator = LocatorStd.getInstance();
		}
	};

	protected Locator() {
		boolean playServicesAvailable;
		// Any exception from the availability check is treated as Play services being unavailable.
		try {
			playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(DApplication.getInstance()) == ConnectionResult.SUCCESS;
		} catch (Exception ex) {
			Log.e("Cannot determine google play services availability", ex);
			playServicesAvailable = false;
		}

		if (playServicesAvailable)
			actualLocator = LocatorGooglePs.getInstance();
		else
			actualLocator = LocatorStd.getInstance();
	}

	public static Locator getInstance() throws IllegalStateException {
		return INSTANCE;
	}

	public void requestLocationUpdateSequential(Order order, LocatorSequentialRequestListener listener) {
		actualLocator.requestLocationUpdateSequential(order, listener);
	}

	public void requestLocationUpdates() {
		Log.d(TAG, "request location updates");
		actualLocator.requestLocationUpdates();
	}

	public boolean isLocationServicesEnabled() {
		return actualLocator.isLocationServicesEnabled();
	}

	public boolean cannotDetermineLocation() {
		return actualLocator.cannotDetermineLocation();
	}

	public boolean hasValidCurrentLocation() {
		return actualLocator.hasValidCurrentLocation();
	}

	public Location getCurrentLocation() {
		return actualLocator.getCurrentLocation();
	}

	public void addLocatorListener(LocatorListener locatorListener) {
		actualLocator.addLocatorListener(locatorListener);
	}

	public void removeLocatorListener(LocatorListener locatorListener) {
		actualLocator.removeLocatorListener(locatorListener);
	}	

	protected void addLocationFix(Location location) {
		// -1 marks the first fix, when there is nothing to compare against. The value is only
		// logged.
		long timeSinceLastFix = -1;
		if (locationFixes.size() > 0) {
			timeSinceLastFix = location.getTime() - locationFixes.get(locationFixes.size()-1).getTime();
		}

		Log.d(TAG, "time since last fix: " + timeSinceLastFix);
		Log.d(TAG, "fix location accuracy: " + location.getAccuracy());

		locationFixes.add(location);
		// Trims the oldest entry so the history never exceeds ten fixes.
		if (locationFixes.size() > 10)
			locationFixes.remove(0);

		Log.d(TAG, "fixes count: " + locationFixes.size());
	}	

	protected boolean isLocationGoodEnough(Location location) {
		boolean signsMet = false;
		// A fix that passes on its own is accepted only if recent history agrees, so a single good
		// reading is not enough.
		if (locationMetDirectSigns(location)) {
			signsMet = locationMetIndirectSigns();
			if (signsMet) {
				Log.d(TAG, "location is good! ");
			} else {
				Log.d(TAG, "location is bad by indirect");
			}
		} else {
			Log.d(TAG, "location is bad by direct");
		}
		return signsMet;
	}

	protected boolean locationMetDirectSigns(Location location) {
		boolean result = false;		
		if (location != null) {
			// Age is measured against the wall clock, so a fix can pass now and fail a later
			// check. For example, a fix 2 minutes old with 20 m accuracy passes, while at 4
			// minutes old or at 30 m it fails.
			long recency = new Date().getTime() - location.getTime();
			float accuracy = location.getAccuracy();

			if (recency < SUFFICIENT_RECENCY_MS && accuracy < SUFFICIENT_ACCURACY_M) {
				result = true;
			}
		}

		return result;
	}

	private boolean locationMetIndirectSigns() {
		boolean result = false;
		int fixesMetCount = 0;
		if (locationFixes.size() < 3) {
			return result;
		}

		// Walks back from the newest fix and stops at the first one that fails the direct check.
		// The count is therefore of consecutive good fixes at the end of the history.
		for (int i = locationFixes.size()-1; i >= 0; i--) {
			Location location = locationFixes.get(i);
			if (!locationMetDirectSigns(location)) {
				break;
			} else {
				fixesMetCount++;
			}

			if (fixesMetCount >= 4)
				break;
		}

		// The four newest fixes must all pass. With fewer than four fixes stored, the count cannot
		// reach four.
		if (fixesMetCount < 4) {
			return result;
		}

		Log.d(TAG, "fixes Met Count: " + fixesMetCount);

		result = true;

		return result; 
	}

	protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result = false;

		if (location == null) {
			result = false;
		} else if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Five minutes either way is the cut-off: a fix more than 300000 ms newer wins
			// outright, and one more than 300000 ms older loses outright.
			boolean isSignificantlyNewer = timeDelta > 5 * MINUTE_MS;
			boolean isSignificantlyOlder = timeDelta < -5 * MINUTE_MS;

			boolean isNewer = timeDelta > 0;

			// If it's been more than five minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than five minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());

				// Within the five-minute window, a more accurate fix always wins. A newer fix that
				// is not less accurate also wins. A newer fix that is worse by at most 200 m wins
				// only if it comes from the same provider. For example, a fix 2 minutes newer at
				// 30 m against one at 20 m wins with the same provider and loses otherwise.
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				}
			}
		}

		return result;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Checks if location is enabled in device settings
	 * @param context
	 * @return 
	 * 		True if device location setting is enabled
	 * 		False otherwise
	 */
	@SuppressLint("InlinedApi")
	public static boolean isLocationEnabled(Context context) {
		boolean isLocationEnabled = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// KitKat
			int locationMode = 0;

			try {
				// If the setting is missing, the mode stays 0, which is the value of
				// LOCATION_MODE_OFF, so location is reported as disabled.
				locationMode = Settings.Secure.getInt(context.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				Log.e("Cannot check location mode", e);
			}

			if(locationMode == Settings.Secure.LOCATION_MODE_OFF) {
				isLocationEnabled = false;
			}
		} else {
			// Below KitKat
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			// A null or empty list of allowed providers means location is off.
			if (TextUtils.isEmpty(locationProviders)) {
				isLocationEnabled = false;
			}
		} 

		return isLocationEnabled;
	}
	
	public static void showNoLocationMessage(final Context context, final Runnable runOnContinue) {
    	Messenger.MessageBuilder alert = new Messenger.MessageBuilder();

    	alert.setTitle(R.string.warning)
		.setMessage(R.string.no_geo)
		.setCancelable(false)
		.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(R.string.continue_, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// The caller's runnable runs only when the user chooses to continue; choosing
				// settings leaves it unrun.
				runOnContinue.run();
			}
		});

    	alert.create().show();
    }

}
