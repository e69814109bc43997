/*
 * Records, per user, order and delivery point, the time a courier promised to arrive, keeps these
 * promises in a local SQLite table and forwards each one to the server. promise() replaces the
 * stored row, notifies listeners, then posts the promise in the background when online. A row
 * stays marked unsent until the server accepts it, and sendCachedPromises retries unsent rows when
 * the manager is created and whenever connectivity returns. The query methods combine stored rows
 * with the point's own state (an arrival due time, the finished flag, pending queued actions) to
 * decide whether a promise exists or is still needed. Rows are keyed by the user's phone, or by
 * the user's database id when the phone is empty.
 */
package com.zenberel.delivery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.Observer;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * address promise manager class.
 */
public class AddressPromiseManager {

    private static AddressPromiseManager instance;

    /**
     * Get instance.
     */
    public static AddressPromiseManager getInstance() {
        if (instance == null) {
            instance = new AddressPromiseManager();
        }
        return instance;
    }

    private Database database;

    /**
     * Listeners are called synchronously on the thread that calls promise().
     */
    private Observer<OnAddressPromiseListener> observer = new Observer<AddressPromiseManager.OnAddressPromiseListener>();

    /**
     * Address promise manager.
     */
    private AddressPromiseManager() {
        database = new Database();

        // Each time connectivity returns, the current user's unsent rows are retried; this is
        // registered once because the constructor runs once for the singleton.
        InternetConnection.addOnConnectionStatusChanged(new InternetConnection.OnConnectionStatusChanged() {

            @Override
            public void onConnectionStatusChanged(boolean internetAvailable) {
                if (internetAvailable) {
                    sendCachedPromises();
                }
            }
        });

        // Also flushes at creation, which covers promises left unsent by an earlier run while the
        // device is already online.
        sendCachedPromises();
    }

    /**
     * Update promises from previous version.
     */
    public void updatePromisesFromPreviousVersion(Order o, Order oldOrder) {
        // Drops the stored promise of each unfinished point whose time window differs between the
        // old and new copy of the order, so needsPromise() asks for a fresh one. Finished points
        // and points absent from the old order keep their rows, and nothing happens without a
        // current user.
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (oldOrder != null && user != null && o != null) {
            for (Address address : o.getAddresses()) {
                if (!address.isFinished()) {
                    Address oldAddress = oldOrder.getAddress(address.getId());
                    if (oldAddress != null) {
                        // The end date is null for points without one, so it is compared null-safely.
                        if (!address.getDateStart().equals(oldAddress.getDateStart()) || !(address.getDateEnd() == null ? oldAddress.getDateEnd() == null : address.getDateEnd().equals(oldAddress.getDateEnd()))) {
                            database.deletePromise(user, o, address);
                        }
                    }
                }
            }
        }
    }

    /**
     * Promise.
     */
    public void promise(User user, Order order, Address address, long time) {
        // The time is in epoch milliseconds, since sendPromise later passes it to a Joda DateTime.
        final AddressPromise addressPromise = new AddressPromise(user, order, address, time);

        // The table's only key is the autoincrement id, and a new promise has none, so INSERT OR
        // REPLACE alone would add a second row. Deleting first keeps one row per user, order and
        // point.
        database.deletePromise(user, order, address);
        database.savePromise(addressPromise);

        // Listeners run before any network work, so the promise is already stored when they see
        // it.
        for (OnAddressPromiseListener listener : observer.getListeners()) {
            listener.onNewPromise(user, order, address);
        }

        // When offline, the row simply keeps sent = 0, and sendCachedPromises picks it up once the
        // connection returns.
        if (InternetConnection.isConnectionActive(DApplication.getInstance())) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    sendPromise(addressPromise);

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Is promised.
     */
    public boolean isPromised(User user, Order order) {
        // A point with an arrival due time counts as promised without any stored row, unless it is
        // finished or still has queued actions. Only when no point qualifies this way are the
        // stored rows consulted.
        if (user != null && order != null) {
            for (Address address : order.getAddresses()) {
                if (address.hasArrivalDue() && !address.isFinished()) {
                    if (!isAddressInQueue(user, order, address)) {
                        return true;
                    }
                }
            }

            return database.isPromised(user, order);
        }

        return false;
    }

    /**
     * Get promised date.
     */
    public long getPromisedDate(User user, Order order, Address address) {
        if (user != null && order != null && address != null) {
            // Returns the stored epoch-millisecond time, or 0 when there is no row or any argument
            // is null.
            return database.getPromisedDate(user, order, address);
        }

        return 0;
    }

    /**
     * Needs promise.
     */
    public boolean needsPromise(User user, Order order, Address address) {
        if (user != null && order != null && address != null) {
            // True only for an unfinished point that has no arrival due time, no pending queued
            // action and no stored row. Example: after updatePromisesFromPreviousVersion deletes
            // the row of a shifted point, this becomes true again for that point.
            return !address.hasArrivalDue() && !address.isFinished() && !isAddressInQueue(user, order, address) && !database.isPromised(user, order, address);
        }

        return false;
    }

    private void sendCachedPromises() {
        // Only the current user's rows are sent; rows stored under another user key stay unsent.
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null) {
            if (InternetConnection.isConnectionActive(DApplication.getInstance())) {
                // The query runs on the calling thread, and only the uploads move to a background
                // task.
                final List<AddressPromise> promises = database.getNotSentPromises(user);
                if (promises.size() > 0) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            for (AddressPromise promise : promises) {
                                sendPromise(promise);
                            }

                            return null;
                        }
                    }.execute();
                }
            }
        }

    }

    private void sendPromise(AddressPromise promise) {
        // Checked again because the task may start after the connection has dropped; a skipped
        // send leaves sent = 0.
        if (InternetConnection.isConnectionActive(DApplication.getInstance())) {
            Log.i("Sending promise " + promise.toString());

            User user = AuthorizationManager.getInstance().getCurrentUser();
            // The epoch milliseconds are interpreted in the device's default time zone before
            // formatting as ISO 8601.
            DateTime dt = new DateTime(promise.time, DateTimeZone.getDefault());

            Response response = Server.postRequest(Consts.Methods.SEND_ADDRESS_PROMISE, user,
                                                   "point_id", promise.addressId,
                                                   "time", SharedDateFormatter.toISO8601Format(dt)
                                                   );

            // The promise already has an id here, so only that row is marked sent. A row deleted
            // in the meantime stays deleted.
            if (response.isSuccessful()) {
                // A failed response changes nothing, so the row stays unsent and is retried on the
                // next reconnect or the next manager creation.
                promise.sent = true;
                database.markPromiseSent(promise);
            }
        }
    }

    private static boolean isAddressInQueue(User user, Order order, Address address) {
        ActionManager actionsManager = user.getActionsManager();

        // Queued actions count only for ACTIVE orders, and a user without an actions manager never
        // has a queued point.
        return order.getType() == Order.Type.ACTIVE && actionsManager != null && actionsManager.hasPendingAddressActions(order, address);
    }

    /**
     * Subscribe for address promise.
     */
    public void addOnAddressPromiseListener(OnAddressPromiseListener listener) {
        observer.addStrongListener(listener);
    }

    /**
     * Unsubscribe for address promise.
     */
    public void removeOnAddressPromiseListener(OnAddressPromiseListener listener) {
        observer.removeListener(listener);
    }

    /**
     * One table row: id is null until savePromise inserts it, and time is in epoch milliseconds.
     */
    private static class AddressPromise {
        Long id;
        String userId;
        String addressId;
        String orderId;
        long time;
        boolean sent;

        AddressPromise() {

        }

        AddressPromise(User user, Order order, Address address, long time) {
            // Uses the same user key as every Database query, so rows written from this object are
            // found again by those lookups.
            this.userId = Database.getUserId(user);
            this.orderId = order.getId();
            this.addressId = address.getId();
            this.time = time;
        }

        @Override
        public String toString() {
            return "AddressPromise [id=" + id + ", userId=" + userId + ", addressId=" + addressId + ", orderId=" + orderId + ", time=" + time + ", sent=" + sent + "]";
        }

    }

    /**
     * A single table keyed by an autoincrement id, storing the user, order and point ids as text,
     * the time as an integer and the sent flag as 0 or 1.
     */
    private static class Database extends SQLiteOpenHelper {

        private static final String ID = "id";

        /**
         * Holds the key from getUserId, which is the database id rather than a phone when the
         * phone is empty.
         */
        private static final String USER = "userPhone";

        private static final String ORDER = "orderId";

        private static final String ADDRESS = "addressId";

        private static final String TIME = "time";

        private static final String SENT = "sent";

        private static final String TABLE = "promises";

        /**
         * Raising this makes onUpgrade drop and recreate the table.
         */
        private static final int VERSION = 2;

        /**
         * Database.
         */
        public Database() {
            super(DApplication.getInstance(), "address_promise", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(String.format(
                                     "CREATE TABLE %s ('%s' INTEGER PRIMARY KEY AUTOINCREMENT, '%s' TEXT, '%s' TEXT, '%s' TEXT, '%s' INTEGER, '%s' INTEGER)",
                                     TABLE, ID, USER, ORDER, ADDRESS, TIME, SENT
                                     ));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards every stored promise, unsent ones included, and then
            // recreates an empty table.
            db.execSQL(String.format("DROP TABLE %s", TABLE));
            onCreate(db);
        }

        private AddressPromise loadPromise(Cursor cursor) {
            AddressPromise item = new AddressPromise();
            // Requires a cursor over all columns, which the callers obtain by passing a null
            // projection.
            item.id = cursor.getLong(cursor.getColumnIndex(ID));
            item.userId = cursor.getString(cursor.getColumnIndex(USER));
            item.addressId = cursor.getString(cursor.getColumnIndex(ADDRESS));
            item.orderId = cursor.getString(cursor.getColumnIndex(ORDER));
            item.time = cursor.getLong(cursor.getColumnIndex(TIME));
            item.sent = cursor.getInt(cursor.getColumnIndex(SENT)) != 0;

            return item;
        }

        private void savePromise(AddressPromise promise) {
            SQLiteDatabase db = getWritableDatabase();
            SQLiteStatement stmt = null;

            try {
                // The transaction makes the write atomic: if binding or execution throws,
                // endTransaction runs without setTransactionSuccessful and rolls back.
                db.beginTransaction();

                String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)",
                                           TABLE, ID, USER, ORDER, ADDRESS, TIME, SENT
                                           );

                stmt = db.compileStatement(sql);

                stmt.clearBindings();
                // With a null id SQLite assigns the next autoincrement value. executeInsert
                // returns that value, and it is stored back on the object so that markPromiseSent
                // later updates this exact row.
                if (promise.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, promise.id);
                }
                stmt.bindString(2, promise.userId);
                stmt.bindString(3, promise.orderId);
                stmt.bindString(4, promise.addressId);
                stmt.bindLong(5, promise.time);
                stmt.bindLong(6, promise.sent ? 1 : 0);

                if (promise.id == null) {
                    promise.id = stmt.executeInsert();
                } else {
                    stmt.execute();
                }

                db.setTransactionSuccessful();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        private void markPromiseSent(AddressPromise promise) {
            ContentValues values = new ContentValues();
            values.put(SENT, 1);
            // Requires promise.id to be set, which holds for promises that were saved or loaded;
            // only the sent column changes.
            getWritableDatabase().update(TABLE, values, ID + " = ?", new String[] { Long.toString(promise.id) });
        }

        private long getPromisedDate(User user, Order order, Address address) {

            String selection = String.format("%s = ? AND %s = ? AND %s = ?", USER, ORDER, ADDRESS);
            String[] args = new String[] {
                    getUserId(user),
                    order.getId(),
                    address.getId() };

            Cursor cursor = getReadableDatabase().query(TABLE, new String[] { TIME }, selection, args, null, null, null);
            try {
                // Because promise() deletes before saving there is normally one match at most; the
                // first row's time is returned.
                if (cursor.getCount() > 0 && cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }

            return 0;
        }

        private boolean isPromised(User user, Order order, Address address) {
            if (user != null && order != null && address != null) {
                String selection = String.format("%s = ? AND %s = ? AND %s = ?", USER, ORDER, ADDRESS);
                String[] args = new String[] {
                        getUserId(user),
                        order.getId(),
                        address.getId(),
                        };

                // Any matching row counts, whether or not it has been sent.
                Cursor cursor = getReadableDatabase().query(TABLE, new String[] { ID }, selection, args, null, null, null);
                try {
                    return cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }

            return false;
        }

        private boolean isPromised(User user, Order order) {
            if (user != null && order != null) {
                String selection = String.format("%s = ? AND %s = ?", USER, ORDER);
                String[] args = new String[] {
                        getUserId(user),
                        order.getId()
                        };

                Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, null);
                try {
                    List<AddressPromise> promisesList = new ArrayList<AddressPromise>();
                    while (cursor.moveToNext()) {
                        AddressPromise item = loadPromise(cursor);
                        promisesList.add(item);
                    }

                    // Rows whose point is missing from the order, finished or still queued are
                    // ignored. Example: with one row for a finished point and one for an open,
                    // unqueued point, the second row makes this true.
                    for (AddressPromise promise : promisesList) {
                        Address address = order.getAddress(promise.addressId);
                        if (address != null && !address.isFinished()) {
                            if (!isAddressInQueue(user, order, address)) {
                                return true;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            return false;
        }

        public List<AddressPromise> getNotSentPromises(User user) {
            List<AddressPromise> promisesList = new ArrayList<AddressPromise>();

            // The text argument "0" matches the integer column through SQLite type affinity, so
            // this selects only unsent rows.
            String selection = String.format("%s = ? AND %s = ?", USER, SENT);
            String[] args = new String[] {
                    getUserId(user),
                    "0",
                    };

            Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    AddressPromise promise = loadPromise(cursor);
                    promisesList.add(promise);
                }
            } finally {
                cursor.close();
            }

            return promisesList;
        }

        public void deletePromise(User user, Order order, Address address) {
            String whereClause = String.format("%s = ? AND %s = ? AND %s = ?", USER, ORDER, ADDRESS);
            String[] whereArgs = new String[] {
                    getUserId(user),
                    order.getId(),
                    address.getId() };

            // Removes every row for the user, order and point; when none exists this does nothing.
            getWritableDatabase().delete(TABLE, whereClause, whereArgs);
        }

        private static String getUserId(User user) {
            // Example: a user with a null or empty phone and database id 42 is keyed as "42";
            // otherwise the key is the phone string itself.
            if (TextUtils.isEmpty(user.getPhone())) {
                return Integer.toString(user.getDatabaseId());
            }

            return user.getPhone();
        }
    }

    /**
     * On new promise listener.
     */
    public interface OnAddressPromiseListener {

        /**
         * Called when a new promise has been made for an address.
         */
        public void onNewPromise(User user, Order order, Address address);
    }
}
