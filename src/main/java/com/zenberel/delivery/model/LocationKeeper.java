/*
 * Keeps courier location fixes in memory and in a SQLite table, so that they survive a restart,
 * and uploads them to the server in batches. sendLocation saves each fix to the database and to
 * the in-memory list, then calls attemptToResend. attemptToResend allows at most one upload per
 * three minutes, drops fixes that are over an hour old or belong to another user, and starts a
 * SendLocations task on a snapshot of the list. On success the task deletes the sent rows and list
 * entries; on failure it schedules another attempt through the main-thread handler. Creating the
 * singleton reloads any stored fixes and tries to send them at once.
 */
package com.zenberel.delivery.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public enum LocationKeeper {
	INSTANCE;
	
	public static LocationKeeper getInstance() {
		return INSTANCE;
	}
	
	/**
	 * One queued fix, tagged with the email and phone of the user who was logged in when it was
	 * queued; id is the SQLite row id and stays 0 until Database.save assigns it.
	 */
	private static class UserLocation {
		private final String email;
		private final String phone;
		private final double lat, lon;
		private final float acc;
		private long id;
		private final long creationTime;
		
		private UserLocation(String email, String phone, Location loc) {
			this.email = email;
			this.lat =	loc.getLatitude();
			this.lon =	loc.getLongitude();
			this.acc =	loc.getAccuracy();
			// The timestamp is the wall-clock time when the fix is queued, not the time carried by
			// the Location.
			this.creationTime = new Date().getTime();
			this.phone = phone;
		}
		
		/**
		 * The positional reads rely on the column order of the create statement (id, email, time,
		 * lat, lon, acc), because restoreAll asks for all columns; phone, the last column, is
		 * looked up by name instead.
		 */
		private UserLocation(Cursor c) {
			id = c.getLong(0);
			email = c.getString(1);
			creationTime = c.getLong(2);
			lat = c.getDouble(3);
			lon = c.getDouble(4);
			acc = c.getFloat(5);
			// это поле может отсутствовать в старой версии БД
			int phoneColumnIndex = c.getColumnIndex(Database.LocationsTable.COLUMN_PHONE);
			if (phoneColumnIndex != -1) {
				phone = c.getString(phoneColumnIndex);
			} else {
				phone = null;
			}
		}

		public String getEmail() {
			return email;
		}

		public String getPhone() {
			return phone;
		}
		
		/**
		 * Matches by email first and falls back to phone; a null user matches nothing, so every
		 * fix is dropped when nobody is logged in.
		 */
		private boolean belongsToUser(User usr) {
			boolean result = false;
			if (usr != null) {
				if (getEmail() != null && usr.getEmail() != null && getEmail().equals(usr.getEmail())) {
					result = true;
				} else if (getPhone() != null && usr.getPhone() != null && getPhone().equals(usr.getPhone())) {
					result = true;
				}
			}
			return result;
		}
		
		private boolean isOutdated(long currentTime) {
			// One hour is 3,600,000 ms; a fix exactly one hour old is still kept.
			return currentTime - creationTime > 1000 * 60 * 60;
		}

		public JSONArray toJson(long refTime) {
			// Minutes are truncated: with creation at 10:00:00 and refTime at 10:05:59 the gap is
			// 359,000 ms, which gives 5. The array sent is [minutes, lat, lon, accuracy rounded],
			// for example accuracy 12.6 becomes 13.
			int timeSinceRefInMinutes = (int) ((refTime - creationTime) / 1000 / 60);
			
			try {
				JSONArray result = new JSONArray();
				result.put(timeSinceRefInMinutes);
				result.put(lat);
				result.put(lon);
				result.put(Math.round(acc));
				return result;				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 180,000 ms, three minutes.
	 */
	private final long MIN_TIME_BETWEEN_ATTEMPTS = 1000 * 60 * 3;
	
	/**
	 * Bound to the main looper, so scheduled retries run attemptToResend on the main thread.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	private Database database;
	
	private ArrayList<UserLocation> locations;
	/**
	 * Starting at 0 lets the first attempt pass the throttle check.
	 */
	private long lastAttempt = 0;
	
	private Runnable attemptToResendRunnable = new Runnable() {
		public void run() {
			attemptToResend();
		};
	};
	
	/**
	 * Runs on the first access to INSTANCE and reads the table on the calling thread.
	 */
	LocationKeeper() {
		database = new Database();
		locations = database.restoreAll();
		if (locations.size() > 0) {
			attemptToResend();
		}
	}
	
	/**
	 * The fix is dropped when no user is logged in. It is saved before it is added to the list so
	 * that its row id is set for the later delete.
	 */
	public void sendLocation(Location loc) {
		Log.d("Queuing location to server: " + loc.toString());
		User usr = AuthorizationManager.getInstance().getCurrentUser();		
		if (usr != null) {
			UserLocation userLoc = new UserLocation(usr.getEmail(), usr.getPhone(), loc);
			database.save(userLoc);
			locations.add(userLoc);
			attemptToResend();
		}
	}
	
	/**
	 * Uploads a snapshot of the pending fixes. Fixes queued while the request is running are not
	 * in the snapshot, so a success does not remove them.
	 */
	private class SendLocations extends AsyncTask<Void, Void, Response> {
		private User currentUser;
		private long now;
		private List<UserLocation> locationsBeingSend;
		
		public SendLocations(User currentUser, long now) {
			this.currentUser = currentUser;
			this.now = now;
			locationsBeingSend = new ArrayList<UserLocation>(locations);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}		
		
		@Override
		protected Response doInBackground(Void... params) {
			JSONArray coordinatesArray = new JSONArray();
			for (UserLocation userLoc : locationsBeingSend) {
				// Every entry is timed against the same `now` that attemptToResend used for its
				// outdated check.
				coordinatesArray.put(userLoc.toJson(now));
			}
			return Server.postRequest(Consts.Methods.POST_COURIER_LOCATION, currentUser, 
				"email", currentUser.getEmail(),
				"phone", LocaleFactory.getInstance().getPhoneUtils().toServerForm(currentUser.getPhone()),
				"coordinates", coordinatesArray.toString());
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// removeAll uses equals, which UserLocation does not override, so only the exact
			// snapshot objects leave the list.
			if (result.isSuccessful()) {
				database.delete(locationsBeingSend);
				locations.removeAll(locationsBeingSend);
			} else {
				// Replaces any pending retry, so at most one delayed attempt is queued.
				mainThreadHandler.removeCallbacks(attemptToResendRunnable);
				mainThreadHandler.postDelayed(attemptToResendRunnable, MIN_TIME_BETWEEN_ATTEMPTS);
			}
		}
		
	}
	
	/**
	 * Keeps only fixes that belong to usr and are under an hour old, and removes the rest from
	 * both the list and the table. The index advances only when an item is kept, because remove(i)
	 * shifts the later items left.
	 */
	private void deleteOutdatedLocations(User usr, long currentTime) {		
		List<UserLocation> outdatedLocations = new LinkedList<UserLocation>();
		for (int i = 0; i < locations.size(); ) {
			UserLocation loc = locations.get(i);
			if (loc.belongsToUser(usr) && !loc.isOutdated(currentTime)) {
				// все ок, остаемся
				i++;
			} else {
				// удаляемся
				locations.remove(i);
				outdatedLocations.add(loc);
			}
		}
		// Skips opening the database when there is nothing to remove.
		if (outdatedLocations.size() > 0) {
			database.delete(outdatedLocations);
		}
	}
	
	// отправляет на сервер координаты разом, если с момента последней попытки прошло больше MIN_TIME_BETWEEN_ATTEMPTS
	// если меньше, то пытается позже, когда пройдет MIN_TIME_BETWEEN_ATTEMPTS
	// пытается не чаще чем раз в MIN_TIME_BETWEEN_ATTEMPTS
	private void attemptToResend() {
		long now = new Date().getTime();
		// Example: with lastAttempt 100,000 and now 250,000 the gap is 150,000, which is below
		// 180,000, so the else branch reschedules in 30,000 ms.
		if (now - lastAttempt > MIN_TIME_BETWEEN_ATTEMPTS) {
			User currentUser = AuthorizationManager.getInstance().getCurrentUser();
			deleteOutdatedLocations(currentUser, now);
			if (currentUser != null && locations.size() > 0) {
				// lastAttempt moves only when a request actually starts, so an empty queue or a
				// missing user does not delay the next try.
				lastAttempt = now;
				new SendLocations(currentUser, now).execute();
			}
		} else {
			Log.i("Too soon to send location " + (MIN_TIME_BETWEEN_ATTEMPTS - (now - lastAttempt)) + " ms left");
			// Removing the callback first keeps a single pending retry however often this branch
			// runs.
			mainThreadHandler.removeCallbacks(attemptToResendRunnable);
			mainThreadHandler.postDelayed(attemptToResendRunnable, MIN_TIME_BETWEEN_ATTEMPTS - (now - lastAttempt));
		}
	}
	
	/**
	 * Each method opens the database, works and closes it again; synchronized keeps the calls from
	 * overlapping.
	 */
	private static class Database extends SQLiteOpenHelper {
		
		private static final int DATABASE_VERSION = 2;		
		private static final String DATABASE_NAME = "coordinates.db";
		
		 private final class LocationsTable {
			 
			private static final String TABLE_NAME = "coordinates";
			private static final String COLUMN_ID = "id";
			private static final String COLUMN_EMAIL = "email";
			private static final String COLUMN_PHONE = "phone";
			private static final String COLUMN_TIME = "time";
			private static final String COLUMN_LAT = "lat";
			private static final String COLUMN_LON = "lon";
			private static final String COLUMN_ACC = "acc";
		}
		 
		public Database() {
		    super(DApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
		}
		 
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(String.format("create table %s (%s integer primary key, %s text, %s integer, %s real, %s real, %s real, %s text)",
				LocationsTable.TABLE_NAME, LocationsTable.COLUMN_ID,
				LocationsTable.COLUMN_EMAIL, LocationsTable.COLUMN_TIME,
				LocationsTable.COLUMN_LAT, LocationsTable.COLUMN_LON,
				LocationsTable.COLUMN_ACC, LocationsTable.COLUMN_PHONE));
		}
		 
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		    // Any version change drops every stored fix before the table is recreated.
		    db.execSQL("drop table coordinates;");
		    onCreate(db);   
		}
		
		public synchronized UserLocation save(UserLocation loc){
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				String insertStatement = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
						LocationsTable.TABLE_NAME, LocationsTable.COLUMN_ID, LocationsTable.COLUMN_EMAIL, LocationsTable.COLUMN_TIME,
						LocationsTable.COLUMN_LAT, LocationsTable.COLUMN_LON, LocationsTable.COLUMN_ACC, LocationsTable.COLUMN_PHONE);
				SQLiteStatement insert = database.compileStatement(insertStatement);
				// Parameters that are left unbound are NULL; a NULL id in an integer primary key
				// makes SQLite assign the row id, and a null email or phone stays NULL.
				insert.clearBindings();
				// id (параметр 1) не привязывается, чтобы база назначила его сама
				if (loc.email != null) {
					insert.bindString(2, loc.email);
				}
				insert.bindLong(3, loc.creationTime);
				insert.bindDouble(4, loc.lat);
				insert.bindDouble(5, loc.lon);
				insert.bindDouble(6, loc.acc);
				if (loc.phone != null) {
					insert.bindString(7, loc.phone);
				}
				// executeInsert returns the new row id, which delete later uses to find the row.
				loc.id = insert.executeInsert();
			} finally {
				if (database != null) {
					database.close();
				}
			}
			return loc;
		}

		public synchronized void delete(List<UserLocation> locs) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				// All the deletes commit together or none of them do.
				database.beginTransaction();
				for (UserLocation loc : locs) {
					database.delete(LocationsTable.TABLE_NAME, LocationsTable.COLUMN_ID + " = " + Long.toString(loc.id), null);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				if (database != null) {
					database.close();
				}
			}
		}

		/**
		 * Passing null columns selects all of them; there is no ORDER BY, so the row order is
		 * whatever SQLite returns.
		 */
		public synchronized ArrayList<UserLocation> restoreAll() {
			SQLiteDatabase database = getReadableDatabase();
			ArrayList<UserLocation> restoredLocations;
			Cursor cursor = null;
			try {
				cursor = database.query(LocationsTable.TABLE_NAME, null, null, null, null, null, null);
				restoredLocations = new ArrayList<UserLocation>(cursor.getCount());
				while (cursor.moveToNext()) {
				    UserLocation userLocation = new UserLocation(cursor);
				    restoredLocations.add(userLocation);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
			return restoredLocations;
		}
	
	}
	
	
}
