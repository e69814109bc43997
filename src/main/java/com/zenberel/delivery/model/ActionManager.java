/*
 * Keeps a per-user queue of courier delivery actions and sends them to the server from one
 * background thread. The actions are check-ins, signatures, voice recordings, backpayment photos,
 * confirmation codes and recipient problems. Each public send method stores the action and its
 * binary payload in SQLite, adds it to the in-memory list, then hands it to the executor. The
 * action's run method builds the request, reads the payload back from the database and posts its
 * outcome to the main thread. There, onActionSent, onActionFailed and onActionDenied delete or
 * keep the stored row, notify the per-action listener once and schedule retries.
 */
package com.zenberel.delivery.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.findelivery.IssueActionData;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.help.Reporter;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.LocationUtils;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;
import com.zenberel.utils.Observer;
import com.zenberel.utils.SharedDateFormatter;
import com.zenberel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ActionManager implements InternetConnection.OnConnectionStatusChanged {

    /**
     * Outcome callbacks are posted here, so changes to the action list and all listener calls run
     * on the main thread.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs actions one at a time in submission order. It calls the database while
     * the main thread also does, which is why Database methods are synchronized.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Records when and where a restaurant check-in was accepted, for comparison in
     * locationWasAlreadySent.
     */
    private class TimedLocation {
        private long millis;
        private double lat;
        private double lon;

        public TimedLocation(long millis, double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            this.millis = millis;
        }
    }

    /**
     * Appended after each successful restaurant check-in that has a location, and trimmed to the
     * newest entries by addRestaurantCheckinToHistory.
     */
    private LinkedList<TimedLocation> restaurantCheckinLocations = new LinkedList<>();
    /**
     * Ids of addresses whose code check-in the server accepted. Entries are added on the main
     * thread and are not removed in this class.
     */
    private ArrayList<String> codeSuccessAddressIds = new ArrayList<>();
    /**
     * In-memory mirror of the stored rows. An action stays here, even after failed sends, until
     * onActionSent or onActionDenied removes it.
     */
    private ArrayList<Action> actions = new ArrayList<Action>();
    /**
     * Resubmits every queued action. Each action's run then decides, through its sent flag and
     * retry throttle, whether to contact the server.
     */
    private Runnable resendActions = new Runnable() {
        @Override
        public void run() {
            // With an empty queue the timer is not re-armed; it restarts only when onActionFailed
            // posts it or the connection comes back.
            if (actions.size() == 0) return;

            // Drops any pending posts of this runnable first. An early run from loading or
            // reconnecting then replaces the queued timer instead of adding a second one.
            mainLoopHandler.removeCallbacks(this);
            for (Action a : actions) {
                executor.execute(a);
            }

            // 20 * 60 * 1000 = 1,200,000 ms between resend rounds.
            mainLoopHandler.postDelayed(resendActions, 20 * 60 * 1000); // every 20 minutes
        }
    };

    /**
     * 3 * 60 * 1000 = 180,000 ms.
     */
    private final int RESTAURANT_CHECKIN_INTERVAL_MILLIS = 3 * 60 * 1000;
    /**
     * A new location counts as already sent only if it is both closer than this and newer than the
     * interval above.
     */
    private final int RESTAURANT_CHECKIN_DISTANCE_METERS = 10;

    /**
     * Per-action callbacks, called on the main thread. Each assigned listener gets at most one of
     * them and is then cleared; onActionQueued means the action was kept for a later retry.
     */
    public interface OnActionSentListener {
        void onActionSent();

        void onActionQueued();

        void onActionDenied();
    }

    {
        // Instance initializers run before the constructor body, so the observer exists before
        // loadValues starts any sending.
        queueObserver = new Observer<>();
    }

    /**
     * Written by onConnectionStatusChanged and read inside each action's run. When false, run
     * reports a failure without contacting the server.
     */
    private boolean internetConnectionIsActive;

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * One row per pending action. Each method opens and closes its own connection.
     */
    private class Database extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;

        /**
         * Column order matters. readFromCursor and Action.restore read by index in the order of
         * getAllActions' projection, and Action.save binds by index in the INSERT order.
         */
        private final class ActionsTable {
            private static final String TABLE_NAME = "actions";
            private static final String COLUMN_ID = "action_id";
            private static final String COLUMN_TYPE = "type";
            private static final String COLUMN_ORDER_ID = "order_id";
            private static final String COLUMN_ADDRESS_ID = "address_id";
            private static final String COLUMN_TIME = "time";
            private static final String COLUMN_LAT = "lat";
            private static final String COLUMN_LON = "lon";
            private static final String COLUMN_DATA = "data";
        }

        /**
         * The file name comes from the ActionManager constructor, which gives each user a separate
         * database.
         */
        public Database(String name) {
            super(DApplication.getInstance(), name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // action_id is an INTEGER PRIMARY KEY, so SQLite assigns it when the insert leaves it
            // NULL.
            String fmt = "create table %s (%s integer PRIMARY KEY, %s text, %s text, %s text, %s integer, %s integer, %s integer, %s blob)";
            String sql = String.format(
                    fmt, ActionsTable.TABLE_NAME, ActionsTable.COLUMN_ID, ActionsTable.COLUMN_TYPE,
                    ActionsTable.COLUMN_ORDER_ID, ActionsTable.COLUMN_ADDRESS_ID, ActionsTable.COLUMN_TIME,
                    ActionsTable.COLUMN_LAT, ActionsTable.COLUMN_LON, ActionsTable.COLUMN_DATA);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Compresses to JPEG at quality 80. A null picture yields null, which is stored as SQL
         * NULL, so photo actions later fail with NoDataException. Compression errors are rethrown
         * unchecked.
         */
        private byte[] bitmapToData(Bitmap picture) {
            ByteArrayOutputStream output = null;
            try {
                if (picture != null) {
                    output = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, 80, output);
                    return output.toByteArray();
                }
                return null;
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        /**
         * The type column holds the simple class name written by Action.save and is compared
         * case-insensitively. The no-arg constructor leaves no listener, lastSendAttempt 0 and
         * sent false. An unknown type throws, aborting getAllActions and the ActionManager
         * constructor with it.
         */
        private Action readFromCursor(Cursor c) {
            String type = c.getString(1);
            Action a;
            if (type.equalsIgnoreCase(Checkin.class.getSimpleName())) {
                a = new Checkin();
            }
            else if (type.equalsIgnoreCase(RestaurantCheckin.class.getSimpleName())) {
                a = new RestaurantCheckin();
            }
            else if (type.equalsIgnoreCase(CheckinWithVoice.class.getSimpleName())) {
                a = new CheckinWithVoice();
            }
            else if (type.equalsIgnoreCase(ConfirmWithSignature.class.getSimpleName())) {
                a = new ConfirmWithSignature();
            }
            else if (type.equalsIgnoreCase(ConfirmWithVoiceSignature.class.getSimpleName())) {
                a = new ConfirmWithVoiceSignature();
            }
            else if (type.equalsIgnoreCase(ConfirmBackpayment.class.getSimpleName())) {
                a = new ConfirmBackpayment();
            }
            else if (type.equalsIgnoreCase(SetRecipientProblem.class.getSimpleName())) {
                a = new SetRecipientProblem();
            }
            else if (type.equalsIgnoreCase(ConfirmWithCode.class.getSimpleName())) {
                a = new ConfirmWithCode();
            }
            else {
                throw new RuntimeException("Unknown class: " + type);
            }

            a.restore(c);
            return a;
        }

        /**
         * The projection leaves out the data blob, so payloads stay on disk until getData fetches
         * them. With no ORDER BY, rows come back in SQLite's own order.
         */
        public synchronized List<Action> getAllActions() {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                ArrayList<Action> result = new ArrayList<Action>();
                c = db.query(ActionsTable.TABLE_NAME, new String[] {ActionsTable.COLUMN_ID, ActionsTable.COLUMN_TYPE,
                        ActionsTable.COLUMN_ORDER_ID, ActionsTable.COLUMN_ADDRESS_ID, ActionsTable.COLUMN_TIME,
                        ActionsTable.COLUMN_LAT, ActionsTable.COLUMN_LON}, null, null, null, null, null);
                while (c.moveToNext()) {
                    result.add(readFromCursor(c));
                }
                return result;
            }
            finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Matches by id only; an action still at id -1 matches no row.
         */
        public synchronized void deleteAction(Action action) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                db.delete(ActionsTable.TABLE_NAME, ActionsTable.COLUMN_ID + " = " + Long.toString(action.id), null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Compresses the bitmap to JPEG bytes, then stores them through the byte[] overload.
         */
        public synchronized void saveAction(Action action, Bitmap picture) {
            saveAction(action, bitmapToData(picture));
        }

        /**
         * INSERT OR REPLACE writes one row. If the action's id is -1, parameter 1 stays unbound
         * (NULL) and SQLite allocates a new row id; a known id replaces that same row. Send
         * methods call this before executor.execute, so run can find the row by id.
         */
        public synchronized void saveAction(Action action, byte[] data) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                final String pattern = "INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                String sql = String.format(
                        pattern, ActionsTable.TABLE_NAME, ActionsTable.COLUMN_ID, ActionsTable.COLUMN_TYPE,
                        ActionsTable.COLUMN_ORDER_ID, ActionsTable.COLUMN_ADDRESS_ID, ActionsTable.COLUMN_TIME,
                        ActionsTable.COLUMN_LAT, ActionsTable.COLUMN_LON, ActionsTable.COLUMN_DATA);
                SQLiteStatement statement = db.compileStatement(sql);
                // Clearing bindings makes the skipped id parameter NULL rather than a value left
                // from earlier.
                statement.clearBindings();
                action.save(statement, data);
                // executeInsert returns the row id, which deleteAction and getData use later.
                action.id = statement.executeInsert();
                db.setTransactionSuccessful();
            }
            finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // it rolls the insert back.
                db.endTransaction();
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Returns null when the row has been deleted or its data column is NULL. Called from run
         * on the executor thread and from getPendingCode on the main thread.
         */
        public synchronized byte[] getData(Action action) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                c = db.query(ActionsTable.TABLE_NAME, new String[] {ActionsTable.COLUMN_DATA},
                        ActionsTable.COLUMN_ID + " = " + Long.toString(action.id), null, null, null, null);

                if (!c.moveToNext()) return null;

                if (!c.isNull(0)) {
                    return c.getBlob(0);
                }
                return null;
            }
            finally {
                if (c != null) {
                    c.close();
                }

                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private Database database;

    /**
     * If a database named after the user's email already exists it is opened; otherwise the name
     * uses the user's database id. The manager registers itself for connectivity changes, then
     * loads and resends stored actions.
     */
    public ActionManager(User user) {
        this.user = user;

        File file = DApplication.getInstance().getDatabasePath("actions" + user.getEmail() + ".db");

        if (file.exists()) {
            database = new Database("actions" + user.getEmail() + ".db");
        }
        else {
            database = new Database("actions" + user.getDatabaseId() + ".db");
        }

        // Reads the current status first so run methods have a value before the first change event
        // arrives.
        internetConnectionIsActive = InternetConnection.isConnectionActive(DApplication.getInstance());
        InternetConnection.addOnConnectionStatusChanged(this);

        loadValues();
    }

    /**
     * Rebuilds the list from stored rows and starts a send round at once. Restored actions have
     * lastSendAttempt 0, so the retry throttle lets them through.
     */
    private void loadValues() {
        actions.clear();
        List<Action> allActions = database.getAllActions();
        for (Action a : allActions) {
            actions.add(a);
        }
        resendActions.run();
    }

    /**
     * Save comes before add and execute so the action has a row id and stored photo by the time
     * run reads it; every send method keeps this order.
     */
    public void sendCheckin(String orderId, String addressId, Bitmap picture, OnActionSentListener listener) {
        Checkin a = new Checkin(orderId, addressId);
        a.assignedListener = listener;
        database.saveAction(a, picture);
        actions.add(a);
        executor.execute(a);
    }

    /**
     * The problem data is held in the action for the first send and serialized into the blob,
     * which run reads back after a restore.
     */
    public void setRecipientProblem(String problemId, String orderId, String addressId, @Nullable DateTime problemDate, OnActionSentListener listener) {
        SetRecipientProblem a = new SetRecipientProblem(problemId, orderId, addressId, problemDate);
        a.assignedListener = listener;

        IssueActionData d = new IssueActionData(problemId, problemDate);
        database.saveAction(a, Utils.toByteArray(d));
        actions.add(a);
        executor.execute(a);
    }

    /**
     * Compares only with the newest history entry. For example, if the last check-in was 60,000 ms
     * ago and 5 m away, the result is true; at 200,000 ms it is false. An empty history gives
     * false.
     */
    public boolean locationWasAlreadySent(double lat, double lon) {
        boolean sent = false;
        if (restaurantCheckinLocations.size() > 0) {
            TimedLocation last = restaurantCheckinLocations.getLast();
            long now = new Date().getTime();
            long delta = now - last.millis;
            Log.d("checkin", "distance between checkins "
                    + Float.toString(LocationUtils.distanceBetween(lat, lon, last.lat, last.lon)));
            Log.d("checkin", "interval  " + Long.toString(delta));
            sent = (LocationUtils.distanceBetween(lat, lon, last.lat, last.lon) < RESTAURANT_CHECKIN_DISTANCE_METERS
                    && delta < RESTAURANT_CHECKIN_INTERVAL_MILLIS);
        }
        return sent;
    }

    /**
     * Stores no payload and a null address; the restaurant variant's sendRequest does not read
     * data.
     */
    public void sendRestaurantCheckin(String orderId, OnActionSentListener listener) {
        Checkin a = new RestaurantCheckin(orderId);
        a.assignedListener = listener;
        database.saveAction(a, (byte[]) null);
        actions.add(a);
        executor.execute(a);
    }

    /**
     * Reads the whole recording into memory. If reading fails, the error is logged and rethrown
     * unchecked, and nothing is saved or queued.
     */
    public void sendVoiceCheckin(String orderId, String addressId, File voiceFile, OnActionSentListener listener) {
        try {
            byte[] data = InputStreamUtils.toByteArray(new FileInputStream(voiceFile));
            CheckinWithVoice a = new CheckinWithVoice(orderId, addressId);
            a.assignedListener = listener;
            database.saveAction(a, data);
            actions.add(a);
            executor.execute(a);
        }
        catch (Exception e) {
            Log.e("Cannot send voice checkin", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces any pending code action for the same order and address, removing it from both the
     * list and the database before the new one is saved. The code is stored as bytes in the
     * platform default charset. Exceptions are logged and swallowed, and the caller gets no
     * callback.
     */
    public void sendCodeCheckin(String orderId, String addressId, String code, boolean isQrCode, OnActionSentListener listener) {
        Log.d("CODE CHECKIN", "Action manager sendCodeCheckin code: " + code +
                "orderId: " + orderId
                + " addressId:  " + addressId
                + "with qr: " + isQrCode);

        try {
            ConfirmWithCode action = new ConfirmWithCode(orderId, addressId, isQrCode, listener);

            ConfirmWithCode previousCodeAction = getPendingCodeAction(orderId, addressId);
            if (previousCodeAction != null) {
                Log.d("CODE CHECKIN", "Action manager sendCodeCheckin already have checkin for this point");
                actions.remove(previousCodeAction);
                database.deleteAction(previousCodeAction);
            }

            database.saveAction(action, code.getBytes());
            actions.add(action);
            executor.execute(action);
        }
        catch (Exception e) {
            Log.e("Cannot send code checkin", e);
        }
    }

    /**
     * A null signature is stored as NULL data, and run then reports a critical failure.
     */
    public void sendSignature(String orderId, String addressId, Bitmap signature, OnActionSentListener listener) {
        ConfirmWithSignature a = new ConfirmWithSignature(orderId, addressId);
        a.assignedListener = listener;
        database.saveAction(a, signature);
        actions.add(a);
        executor.execute(a);
    }

    /**
     * Same flow as sendVoiceCheckin, but the recording is sent through the stage-completion
     * request.
     */
    public void sendVoiceSignature(String orderId, String addressId, File voiceFile, OnActionSentListener listener) {
        try {
            byte[] data = InputStreamUtils.toByteArray(new FileInputStream(voiceFile));
            ConfirmWithVoiceSignature a = new ConfirmWithVoiceSignature(orderId, addressId);
            a.assignedListener = listener;
            database.saveAction(a, data);
            actions.add(a);
            executor.execute(a);
        }
        catch (Exception e) {
            Log.e("Cannot send voice signature", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keyed by order only; ConfirmBackpayment gives itself an empty address id.
     */
    public void sendBackpayment(Order order, Bitmap picture, OnActionSentListener listener) {
        ConfirmBackpayment a = new ConfirmBackpayment(order.getId());
        a.assignedListener = listener;
        database.saveAction(a, picture);
        actions.add(a);
        executor.execute(a);
    }

    /**
     * Pending means still in the list, including actions whose sends have failed and are waiting
     * for a retry.
     */
    public boolean hasPendingBackpaymentAction(Order order) {
        for (Action a : actions) {
            if (a instanceof ConfirmBackpayment && a.orderId.equals(order.getId()))
                return true;
        }
        return false;
    }

    /**
     * Matches every queued action for the order except backpayments, including restaurant
     * check-ins with a null address.
     */
    public boolean hasPendingAddressActions(Order order) {
        for (Action a : actions) {
            if (!(a instanceof ConfirmBackpayment) && a.orderId.equals(order.getId()))
                return true;
        }
        return false;
    }

    /**
     * Addresses match when both ids are null or both are equal strings; a null address matches
     * only actions stored without an address.
     */
    public boolean hasPendingAddressActions(Order order, Address address) {
        for (Action a : actions) {
            boolean orderEquals = a.orderId.equals(order.getId());
            boolean addressEquals = (a.addressId == null && address == null);
            if (a.addressId != null && address != null && a.addressId.equals(address.getId())) {
                addressEquals = true;
            }
            if (orderEquals && addressEquals)
                return true;
        }
        return false;
    }

    /**
     * Decodes the stored bytes with the default charset, the reverse of sendCodeCheckin. The
     * address must be non-null.
     */
    public String getPendingCode(Order order, Address address) {
        ConfirmWithCode codeAction = getPendingCodeAction(order.getId(), address.getId());
        if (codeAction != null) {
            return new String(database.getData(codeAction));
        }
        else {
            return null;
        }
    }

    /**
     * Same order and address rule as hasPendingAddressActions, limited to ConfirmWithCode; returns
     * the first match.
     */
    private ConfirmWithCode getPendingCodeAction(String orderId, String addressId) {
        for (Action a : actions) {
            if (!(a instanceof ConfirmWithCode)) continue;

            boolean orderEquals = a.orderId.equals(orderId);
            boolean addressEquals = (a.addressId == null && addressId == null) ? true : false;
            if (a.addressId != null && addressId != null && a.addressId.equals(addressId)) {
                addressEquals = true;
            }
            if ( orderEquals && addressEquals )
                return (ConfirmWithCode) a;
        }
        return null;
    }

    public boolean hasPendingCodeAction(Order order, Address address) {
            return getPendingCodeAction(order.getId(), address.getId()) != null;
    }

    /**
     * True only while a code action is still queued and its last response was INVALID_CODE;
     * onActionDenied keeps such actions so this can report them.
     */
    public boolean isCodeSentWasIncorrect(Order order, Address address) {
        ConfirmWithCode pendingCodeAction = getPendingCodeAction(order.getId(), address.getId());
        return (pendingCodeAction == null ) ? false : pendingCodeAction.isInvalidCodeReceived();
    }

    /**
     * Told on the main thread after each successful send, with the action's order and address id
     * (which may be null or empty).
     */
    public interface OnQueueChangedListener {
        void onActionSent(String orderId, String addressId);
    }

    /**
     * Matches case-insensitively against addresses whose code check-in succeeded.
     */
    public boolean isCodeSentForAddress(String addressID)
    {
        for(String id : codeSuccessAddressIds)
        {
            if(id.equalsIgnoreCase(addressID)) return true;
        }

        return false;

    }

    private Observer<OnQueueChangedListener> queueObserver;

    public Observer<OnQueueChangedListener> getQueueObserver() {
        return queueObserver;
    }

    /**
     * Runs on the main thread. The row and list entry are removed before any listener runs, so a
     * listener's pending queries already see the action gone. Restaurant check-ins are then added
     * to the location history.
     */
    private void onActionSent(Action a) {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null) {
            user.getCache().getActiveOrders().update();
        }
        database.deleteAction(a);
        actions.remove(a);
        if (a.assignedListener != null) {
            a.assignedListener.onActionSent();
            a.assignedListener = null;
        }
        for (OnQueueChangedListener l : queueObserver.getListeners()) {
            l.onActionSent(a.orderId, a.addressId);
        }

        if ( a instanceof RestaurantCheckin ){
            RestaurantCheckin c = ( RestaurantCheckin ) a;
            addRestaurantCheckinToHistory(c);
        }

    }

    /**
     * The action stays stored and queued; its listener hears it was queued. A resend round is
     * posted for 20 minutes later, and resendActions drops any duplicate posts when it runs.
     */
    private void onActionFailed(Action action) {
        if (action.assignedListener != null) {
            action.assignedListener.onActionQueued();
            action.assignedListener = null;
        }
        mainLoopHandler.postDelayed(resendActions, 20 * 60 * 1000);
    }

    public interface OnCodeCheckinCompleteListener{
        void onSuccess();
        void onError(Consts.Errors errorType);
    }

    /**
     * Refreshes active orders, then deletes the action unless it is a code action denied without
     * CHECKIN_PICTURE_REQUIRED. For example, INVALID_CODE arrives here with a null error and the
     * action is kept; its 60 s throttle then applies on the next round, while a picture-required
     * denial removes it.
     */
    private void onActionDenied(Action action, @Nullable Consts.Errors error) {

        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (user != null) {
            user.getCache().getActiveOrders().update();
        }

        boolean isCodeAction = action instanceof ConfirmWithCode;

        // Only ConfirmWithCode passes a non-null error, and only for CHECKIN_PICTURE_REQUIRED.
        boolean imageRequired = (error != null && error == Consts.Errors.CHECKIN_PICTURE_REQUIRED);

        //If code action returned invalid code error, we should keep it, otherwise - just delete it
        if(!isCodeAction || (isCodeAction && imageRequired)) {
            database.deleteAction(action);
            actions.remove(action);
        }

        if (action.assignedListener != null) {
            action.assignedListener.onActionDenied();
            action.assignedListener = null;
        }
    }

    /**
     * On reconnect, resends at once; resendActions also re-arms its 20-minute timer.
     */
    @Override
    public void onConnectionStatusChanged(boolean active) {
        internetConnectionIsActive = active;
        if (internetConnectionIsActive) {
            resendActions.run();
        }
    }

    /**
     * Records the time the success was handled and the action's creation coordinates. Without a
     * valid location nothing is added. Capped at 10 entries: adding the eleventh drops the oldest.
     */
    private void addRestaurantCheckinToHistory(RestaurantCheckin checkin) {
        if (checkin != null && checkin.hasValidLocation()) {
            restaurantCheckinLocations.add(new TimedLocation(new Date().getTime(), checkin.lat, checkin.lon));
        }
        // keep only the most recent checkins
        if (restaurantCheckinLocations.size() > 10) {
            restaurantCheckinLocations.removeFirst();
        }
    }

        /**
         * Thrown when a payload-bearing action has no stored data; run turns it into a critical
         * failure.
         */
        private static class NoDataException extends Exception {
        private static final long serialVersionUID = -6257667106447855482L;
    }

    /**
     * A queued request that runs on the executor. Its fields match the table columns, and its
     * payload is read from the database on each attempt.
     */
    private abstract class Action implements Runnable {
        /**
         * 15 * 60 * 1000 = 900,000 ms between attempts; code actions use 60,000 ms.
         */
        private static final long MIN_TIME_BETWEEN_RETRIES_MS = 15 * 60 * 1000;
        private static final long MIN_TIME_BETWEEN_CODE_SEND_RETRIES_MS = 60 * 1000;

        /**
         * Stays -1 until saveAction stores the row id.
         */
        protected long id = -1;
        protected String orderId;
        protected String addressId;
        protected long time;
        /**
         * Starts at 0, so the first run passes the throttle. It is set on success, on denial and
         * after a server error, but not when failing offline, so reconnecting can send right away.
         */
        protected long lastSendAttempt;
        protected double lat;
        protected double lon;
        protected OnActionSentListener assignedListener;
        /**
         * Set on the executor thread before the main-thread callback removes the action, so runs
         * started in between return early.
         */
        protected boolean sent;

        protected Action() {
        }

        public boolean isSent() {
            return sent;
        }

        /**
         * Captures the creation time and, if the locator has one, the current location; otherwise
         * both coordinates stay 0.
         */
        protected Action(String orderId, String addressId) {
            this.orderId = orderId;
            this.addressId = addressId;
            time = new Date().getTime();

            Location location = Locator.getInstance().getCurrentLocation();
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
        }

        /**
         * A zero coordinate counts as missing, so a real latitude or longitude of exactly 0 is
         * also left out of requests.
         */
        protected boolean hasValidLocation() {
            return lat != 0 && lon != 0;
        }

        /**
         * Indices follow getAllActions' projection; index 1, the type, was already used by
         * readFromCursor.
         */
        void restore(Cursor c) {
            id = c.getLong(0);
            orderId = c.getString(2);
            if (c.isNull(3)) addressId = null;
            else addressId = c.getString(3);
            time = c.getLong(4);
            lat = c.getDouble(5);
            lon = c.getDouble(6);
        }

        /**
         * Bind indices 1 to 8 follow the INSERT column list in Database.saveAction; leaving index
         * 1 unbound lets SQLite assign the id.
         */
        void save(SQLiteStatement statement, byte[] data) {
            if (id != -1) {
                statement.bindLong(1, id);
            }
            statement.bindString(2, getClass().getSimpleName());
            statement.bindString(3, orderId);
            if (addressId == null) {
                statement.bindNull(4);
            }
            else {
                statement.bindString(4, addressId);
            }
            statement.bindLong(5, time);
            statement.bindDouble(6, lat);
            statement.bindDouble(7, lon);
            if (data == null) {
                statement.bindNull(8);
            }
            else {
                statement.bindBlob(8, data);
            }
        }

        /**
         * Called on the executor; list changes and listener calls are posted to the main thread.
         */
        protected void reportSuccess() {
            this.sent = true;
            this.lastSendAttempt = System.currentTimeMillis();
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionSent(Action.this);
                }
            });
        }

        /**
         * Leaves lastSendAttempt alone; callers set it themselves when the server actually
         * answered.
         */
        protected void reportFailure() {
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionFailed(Action.this);
                }
            });
        }

        protected void reportCriticalFailure(){
            reportCriticalFailure(null);
        }

        /**
         * Stamps the attempt time so a kept code action waits out its throttle; the error is
         * forwarded to onActionDenied.
         */
        protected void reportCriticalFailure(final Consts.Errors error) {
            this.lastSendAttempt = System.currentTimeMillis();
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionDenied(Action.this, error);
                }
            });
        }
    }

    /**
     * Photo check-in sent to COURIER_CHECKIN. Subclasses change only the payload through
     * sendRequest.
     */
    private class Checkin extends Action {
        protected Checkin() {
            super();
        }

        protected Checkin(String orderId, String addressId) {
            super(orderId, addressId);
        }

        /**
         * A missing photo raises NoDataException instead of sending a request without it.
         */
        protected Response sendRequest(Request request) throws NoDataException {
            byte[] imageData = database.getData(this);
            if (imageData != null) {
                request.addPart(new Request.BlobPartDescription("picture", imageData, "image/jpg", "picture.jpeg"));
            }
            else {
                throw new NoDataException();
            }
            request.addParam("checkin_method", Address.CheckinMethod.PHOTO.name().toLowerCase());
            return Server.sendRequest(request);
        }

        /**
         * Steps: skip if already sent, skip inside the throttle window, report failure when
         * offline, build parameters, send, then sort the response into success, denial or retry.
         */
        @Override
        public void run() {
            if (sent) return;
            if (System.currentTimeMillis() - lastSendAttempt < Action.MIN_TIME_BETWEEN_RETRIES_MS) {
                return;
            }
            if (!internetConnectionIsActive) {
                reportFailure();
                return;
            }

            // time is when the action was created; time_check is when this attempt is sent.
            DateTime timeDT = new DateTime(time, DateTimeZone.getDefault());
            Request request = new Request(Consts.Methods.COURIER_CHECKIN);
            request.addParam("time", SharedDateFormatter.toISO8601Format(timeDT));
            request.addParam("time_check", SharedDateFormatter.toISO8601Format(new DateTime()));
            request.addParam("order_id", orderId);
            // Omitted for null or empty addresses, which covers restaurant check-ins.
            if (!TextUtils.isEmpty(addressId)) {
                request.addParam("point_id", addressId);
            }
            if (hasValidLocation()) {
                request.addParam("lat", Double.toString(lat));
                request.addParam("lon", Double.toString(lon));
            }

            request.setUser(getUser());

            try {
                Response response = sendRequest(request);
                if (response.isSuccessful()) {
                    reportSuccess();
                }
                else if (response.getError() == Consts.Errors.ACTION_DENIED) {
                    reportCriticalFailure();
                }
                else {
                    lastSendAttempt = System.currentTimeMillis();
                    reportFailure();
                }
            }
            catch (NoDataException e) {
                // Missing data cannot be fixed by retrying, so the action is reported and denied.
                Reporter.sendAutoReport("Critical error while checkin");
                reportCriticalFailure();
            }
        }
    }

    /**
     * Sends the WAV under the same "picture" part name. This override adds no checkin_method
     * parameter and does not throw when the recording is missing.
     */
    private class CheckinWithVoice extends Checkin {
        protected CheckinWithVoice() {
            super();
        }

        protected CheckinWithVoice(String orderId, String addressId) {
            super(orderId, addressId);
        }

        @Override
        protected Response sendRequest(Request request) {
            byte[] voiceData = database.getData(this);
            if (voiceData != null) {
                request.addPart(new Request.BlobPartDescription("picture", database.getData(this), "audio/wav",
                        "voice.wav"));
            }
            return Server.sendRequest(request);
        }
    }

    /**
     * Carries no payload; a successful send adds its location to the restaurant check-in history.
     */
    private class RestaurantCheckin extends Checkin {
        protected RestaurantCheckin() {
            super();
        }

        protected RestaurantCheckin(String orderId) {
            super(orderId, null);
        }

        @Override
        protected Response sendRequest(Request request) {
            return Server.sendRequest(request);
        }
    }

    /**
     * Completes the stage with a signature image through COURIER_COMPLETE_STAGE, using the same
     * run pattern as Checkin.
     */
    private class ConfirmWithSignature extends Action {
        protected ConfirmWithSignature() {
            super();
        }

        protected ConfirmWithSignature(String orderId, String addressId) {
            super(orderId, addressId);
        }

        protected Response sendRequest(Request request) throws NoDataException {
            byte[] imageData = database.getData(this);
            if (imageData != null) {
                request.addPart(new Request.BlobPartDescription("picture", imageData, "image/jpg", "picture.jpeg"));
            }
            else {
                throw new NoDataException();
            }
            return Server.sendRequest(request);
        }

        @Override
        public void run() {
            if (sent) return;
            if (System.currentTimeMillis() - lastSendAttempt < Action.MIN_TIME_BETWEEN_RETRIES_MS) {
                return;
            }
            if (!internetConnectionIsActive) {
                reportFailure();
                return;
            }

            DateTime timeDT = new DateTime(time, DateTimeZone.getDefault());
            Request request = new Request(Consts.Methods.COURIER_COMPLETE_STAGE);
            request.addParam("time", SharedDateFormatter.toISO8601Format(timeDT));
            request.addParam("time_check", SharedDateFormatter.toISO8601Format(new DateTime()));
            request.addParam("order_id", orderId);
            request.addParam("point_id", addressId);
            if (hasValidLocation()) {
                request.addParam("lat", Double.toString(lat));
                request.addParam("lon", Double.toString(lon));
            }
            request.addParam("checkin_method", Address.CheckinMethod.SIGNATURE.name().toLowerCase());

            request.setUser(getUser());

            try {
                Response response = sendRequest(request);
                if (response.isSuccessful()) {
                    reportSuccess();
                }
                else if (response.getError() == Consts.Errors.ACTION_DENIED
                        || response.getError() == Consts.Errors.DOCUMENT_VERIFY_REQUIRED) {
                    reportCriticalFailure();
                }
                else {
                    lastSendAttempt = System.currentTimeMillis();
                    reportFailure();
                }
            }
            catch (NoDataException e) {
                Reporter.sendAutoReport("Critical error while sening signature");
                reportCriticalFailure();
            }
        }

    }

    /**
     * Sends audio instead of an image; the inherited run still labels the method as signature.
     */
    private class ConfirmWithVoiceSignature extends ConfirmWithSignature {
        protected ConfirmWithVoiceSignature() {
            super();
        }

        protected ConfirmWithVoiceSignature(String orderId, String addressId) {
            super(orderId, addressId);
        }

        @Override
        protected Response sendRequest(Request request) {
            request.addPart(new Request.BlobPartDescription("picture", database.getData(this), "audio/wav", "voice.wav"));
            return Server.sendRequest(request);
        }
    }

    /**
     * Backpayment photo for a whole order, sent with Server.sendImage.
     */
    private class ConfirmBackpayment extends Action {
        protected ConfirmBackpayment() {
            super();
        }

        protected ConfirmBackpayment(String orderId) {
            // An empty string rather than null, so save binds a string and
            // hasPendingAddressActions skips it through its type check.
            super(orderId, "");
        }

        @Override
        public void run() {
            if (sent) return;
            if (System.currentTimeMillis() - lastSendAttempt < Action.MIN_TIME_BETWEEN_RETRIES_MS) {
                return;
            }
            if (!internetConnectionIsActive) {
                reportFailure();
                return;
            }
            DateTime timeDT = new DateTime(time, DateTimeZone.getDefault());
            // Alternating name and value entries. Without a location there are 6 entries; with one
            // the list grows to 10.
            List<String> params = new ArrayList<String>(6);
            params.add("time");
            params.add(SharedDateFormatter.toISO8601Format(timeDT));
            params.add("time_check");
            params.add(SharedDateFormatter.toISO8601Format(new DateTime()));
            params.add("order_id");
            params.add(orderId);
            if (hasValidLocation()) {
                params.add("lat");
                params.add(Double.toString(lat));
                params.add("lon");
                params.add(Double.toString(lon));
            }
            // The payload is checked after parameters are built; a missing photo is reported and
            // denied.
            byte[] data = database.getData(this);
            if (data == null) {
                Reporter.sendAutoReport("Critical error while sending backpayment photo");
                reportCriticalFailure();
            }
            else {
                Response response = Server.sendImage(Consts.Methods.CONFIRM_BACKPAYMENT, "picture",
                        data, params.toArray(new String[]{}));
                if (response.isSuccessful()) {
                    reportSuccess();
                }
                else if (response.getError() == Consts.Errors.ACTION_DENIED) {
                    reportCriticalFailure();
                }
                else {
                    lastSendAttempt = System.currentTimeMillis();
                    reportFailure();
                }
            }
        }
    }

    /**
     * Code or QR check-in with a 60-second retry throttle. Unlike the other actions, an
     * invalid-code denial keeps it queued.
     */
    private class ConfirmWithCode extends Action {
        private boolean invalidCodeReceived = false;
        private boolean withQrCode;

        protected ConfirmWithCode() {
            super();
            Log.d("CODE CHECKIN", "ConfirmWithCode default constructor");
        }

        public ConfirmWithCode(String orderId, String addressId, boolean withQrCode, OnActionSentListener listener) {
            super(orderId, addressId);
            this.withQrCode = withQrCode;
            this.assignedListener = listener;
            Log.d("CODE CHECKIN", "ConfirmWithCode constructor: orderId: " + orderId +
                    " addressId" + addressId +
                    " withQr: " + withQrCode);
        }

        private Response sendRequest(Request request) {
            return Server.sendRequest(request);
        }

        @Override
        public void run() {
            Log.d("CODE CHECKIN", "ConfirmWithCode run()");

            if (sent) return;
            if (System.currentTimeMillis() - lastSendAttempt < Action.MIN_TIME_BETWEEN_CODE_SEND_RETRIES_MS) {
                return;
            }
            if (internetConnectionIsActive == false) {
                reportFailure();
                return;
            }

            // Uses the same request method and time, order and location parameters as a photo
            // check-in, with the code in place of a picture.
            DateTime timeDT = new DateTime(time, DateTimeZone.getDefault());
            Request request = new Request(Consts.Methods.COURIER_CHECKIN);
            request.addParam("time", SharedDateFormatter.toISO8601Format(timeDT));
            request.addParam("time_check", SharedDateFormatter.toISO8601Format(new DateTime()));
            request.addParam("order_id", orderId);
            request.addParam("point_id", addressId);
            if (hasValidLocation()) {
                request.addParam("lat", Double.toString(lat));
                request.addParam("lon", Double.toString(lon));
            }

            byte[] codeData = database.getData(this);
            if (codeData == null) return;
            String code = new String(codeData);
            request.addParam("checkin_code", code);
            if (withQrCode) {
                request.addParam("checkin_method", Address.CheckinMethod.QR_CODE.name().toLowerCase());

            }else{
                request.addParam("checkin_method", Address.CheckinMethod.CODE.name().toLowerCase());
            }
            request.setUser(getUser());
            Response response = sendRequest(request);

            // Recorded before the outcome is handled; isCodeSentWasIncorrect reads it from the
            // main thread.
            if(response.getError() == Consts.Errors.INVALID_CODE){
                invalidCodeReceived = true;
            }

            if(response.getError() == Consts.Errors.CHECKIN_PICTURE_REQUIRED){
                Reporter.sendAutoReport("Checkin picture required error");
            }

            // The address is posted before reportSuccess posts its own callback. Main-thread
            // runnables execute in order, so the address is listed before queue listeners hear of
            // the send.
            if (response.isSuccessful()) {
                invalidCodeReceived = false;
                mainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        codeSuccessAddressIds.add(addressId);
                    }
                });
                reportSuccess();
            }
            else {
                // Every failed response stamps the attempt, so even plain errors wait 60 s.
                lastSendAttempt = System.currentTimeMillis();
                // INVALID_CODE is denied with no error, so the action is kept;
                // CHECKIN_PICTURE_REQUIRED passes the error, so it is deleted.
                if (response.getError() == Consts.Errors.INVALID_CODE) {
                    reportCriticalFailure();
                }
                else if(response.getError() == Consts.Errors.CHECKIN_PICTURE_REQUIRED){
                    reportCriticalFailure(response.getError());
                }else {
                    reportFailure();
                }
            }
        }

        public boolean isInvalidCodeReceived() {
            return invalidCodeReceived;
        }
    }

    /**
     * Reports a recipient problem through SET_RECIPIENT_PROBLEM. issueActionData comes from the
     * constructor, or from the stored blob after a restore.
     */
    private class SetRecipientProblem extends Action {
        IssueActionData issueActionData;

        protected SetRecipientProblem() {
            super();
        }

        protected SetRecipientProblem(String issueId, String orderId, String addressId, DateTime date) {
            super(orderId, addressId);
            issueActionData = new IssueActionData(issueId, date);

        }

        @Override
        public void run() {
            if (sent) return;
            if (System.currentTimeMillis() - lastSendAttempt < Action.MIN_TIME_BETWEEN_RETRIES_MS) {
                return;
            }
            if (!internetConnectionIsActive) {
                reportFailure();
                return;
            }
            // A restored action starts with no data, so the serialized copy is loaded once here.
            if(issueActionData == null ) {
                byte[] data = database.getData(this);
                if (data != null)
                    issueActionData = (IssueActionData) Utils.fromBytes(data);
            }

            // Alternating name and value entries; delivery_datetime is included only when the
            // problem carries a date.
            List<String> params = new ArrayList<String>();
            params.add("point_id");
            params.add(addressId);
            params.add("issue_id");
            params.add(String.valueOf(issueActionData.getIssueId()));
            if(issueActionData.getDateTime()!=null) {
                params.add("delivery_datetime");
                params.add(SharedDateFormatter.toISO8601Format(issueActionData.getDateTime()));
            }

            // Authenticates as the currently signed-in user from AuthorizationManager, not through
            // setUser like the other actions.
            Response response = Server.sendRequest(
                    "POST", Consts.Methods.SET_RECIPIENT_PROBLEM, AuthorizationManager.getInstance().getCurrentUser(), false, params);
            if (response.isSuccessful()) {
                reportSuccess();
            }
            else if (response.getError() == Consts.Errors.ACTION_DENIED) {
                reportCriticalFailure();
            }
            else {
                lastSendAttempt = System.currentTimeMillis();
                reportFailure();
            }
        }
    }
}
