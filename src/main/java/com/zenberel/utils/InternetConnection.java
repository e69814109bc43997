/*
 * Checks the device's network state and reports it in two ways. notifyUserIfNoConnection shows a
 * dialog offering wireless settings when the device is offline. onReceive re-checks the state on
 * each broadcast and passes it to every listener in a static list. That list is shared by all
 * receiver instances, so listeners added through the static methods hear from whichever instance
 * receives the broadcast.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;

import java.util.LinkedList;
import java.util.List;

public class InternetConnection extends BroadcastReceiver {

	/**
	 * Static, so it outlives any one receiver. A listener added twice is held and called twice,
	 * and remove drops only one entry.
	 */
	private static List<OnConnectionStatusChanged> listeners = new LinkedList<>();

	public static final  boolean isConnectionActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as offline, and a network that is still connecting counts as
		// online.
		return activeNetwork == null ? false : activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Show alert if no connection
	 * 
	 * @param context
	 * @return true if no connection
	 */
	public static final  boolean notifyUserIfNoConnection(final Activity context) {
		// Returns true when offline, so the caller can stop the action that needed the network.
		boolean noConnection = !isConnectionActive(context);
		if (noConnection) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.no_internet);
			builder.setIcon(Icon.WARNING);
			builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						MessageBox.show(R.string.error, R.string.settings_error, Icon.WARNING);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		return noConnection;
	}

	public interface OnConnectionStatusChanged {
		void onConnectionStatusChanged(boolean newStatus);
	}

	public static void addOnConnectionStatusChanged(OnConnectionStatusChanged listener) {
		listeners.add(listener);
	}

	public static void removeOnConnectionStatusChanged(OnConnectionStatusChanged listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The state is read fresh from ConnectivityManager rather than taken from the broadcast
		// intent.
		boolean internetAvailable = isConnectionActive(context);
		Log.i("Internet connections is now " + (internetAvailable ? "available" : "not available"));
		for (OnConnectionStatusChanged listener : listeners)
			listener.onConnectionStatusChanged(internetAvailable);
	}
}
