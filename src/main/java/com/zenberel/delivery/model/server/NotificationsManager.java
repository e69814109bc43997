/*
 * Keeps order-related push notifications in a local SQLite database and reads them back for one
 * order. saveGCMNotification builds an OrderNotification from the push Bundle, which resolves the
 * type and produces display text, and stores it only when a message resulted. getNotifications
 * rebuilds objects from the rows of one order. The singleton's construction first deletes rows
 * whose expiry has passed; each row expires 30 days after it was saved. Every Database method is
 * synchronized and opens and closes the database within the call.
 */
package com.zenberel.delivery.model.server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.DisplayableMessage;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The single enum constant is built on first access to the enum. Its constructor does database
 * work (delete and VACUUM) on whichever thread touches it first.
 */
public enum NotificationsManager {
    INSTANCE;

    public static NotificationsManager getInstance()  { return INSTANCE; }

    /**
     * Field initializers run before the constructor body, so database already exists when
     * purgeOutdated is called in the constructor.
     */
    private Database database = new Database();

    NotificationsManager() {
        database.purgeOutdated();
    }

    /**
     * The OrderNotification constructor throws IllegalArgumentException for a missing order id or
     * an unsupported type. That exception is not caught here and reaches the caller.
     */
    public void saveGCMNotification(Bundle data) {
        OrderNotification notification = new OrderNotification(data);
        // A CHANGE without an active or completed state has no message, so nothing is kept.
        if (notification.message != null) {
            database.saveNotification(notification);
        }
    }

    /**
     * Returns an empty list when the order has no stored notifications.
     */
    public List<OrderNotification> getNotifications(String orderId) {
        return database.getNotifications(orderId);
    }

    private final class Database extends SQLiteOpenHelper {
        /**
         * onUpgrade drops and recreates the table, so raising this version discards every stored
         * notification.
         */
        private static final int DATABASE_VERSION = 2;
        private final class NotificationsTable {
            private static final String TABLE_NAME = "notifications";

            private static final String COLUMN_TYPE = "type";
            /**
             * Declared "integer primary key" in onCreate, which in SQLite makes it an alias of the
             * rowid. A NULL value there gets the next row id.
             */
            private static final String COLUMN_ID = "bonus_id";
            private static final String COLUMN_ORDER_ID = "order_id";
            private static final String COLUMN_ORDER_NAME = "order_name";
            private static final String COLUMN_MESSAGE = "message";
            private static final String COLUMN_RECIEVED_DATE = "recieved";
            private static final String COLUMN_EXPIRATION_DATE = "expires";
        }

        public Database() {
            super(DApplication.getInstance(), "notifications.db", null, Database.DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            // The column order here is the one that OrderNotification(Cursor) reads by index,
            // because getNotifications queries with a null column list (all columns, in table
            // order). Reordering columns breaks that reader.
            db.execSQL(String.format("create table %s (%s integer, %s integer primary key, %s text, %s text, %s text, %s integer, %s integer)",
                    NotificationsTable.TABLE_NAME,
                    NotificationsTable.COLUMN_TYPE,
                    NotificationsTable.COLUMN_ID,
                    NotificationsTable.COLUMN_ORDER_ID,
                    NotificationsTable.COLUMN_ORDER_NAME,
                    NotificationsTable.COLUMN_MESSAGE,
                    NotificationsTable.COLUMN_RECIEVED_DATE,
                    NotificationsTable.COLUMN_EXPIRATION_DATE));
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and recreates the table for any version change; no rows are carried over.
            db.execSQL("DROP TABLE notifications");
            onCreate(db);
        }

        /**
         * Inserts one row inside a transaction and returns the same object with its id set to the
         * new row id. bindString rejects null. Here orderId and orderName are non-null because of
         * the constructor, and message is non-null because of the check in saveGCMNotification.
         */
        public synchronized OrderNotification saveNotification(OrderNotification notification) {
            SQLiteDatabase db = null;
            SQLiteStatement insertStatement = null;
            try {
                db = getWritableDatabase();
                db.beginTransaction();

                String insertSql = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        NotificationsTable.TABLE_NAME,
                        NotificationsTable.COLUMN_TYPE,
                        NotificationsTable.COLUMN_ID,
                        NotificationsTable.COLUMN_ORDER_ID,
                        NotificationsTable.COLUMN_ORDER_NAME,
                        NotificationsTable.COLUMN_MESSAGE,
                        NotificationsTable.COLUMN_RECIEVED_DATE,
                        NotificationsTable.COLUMN_EXPIRATION_DATE);

                insertStatement = db.compileStatement(insertSql);

                // Notifications are kept for 30 days
                Calendar expiredaDate = new GregorianCalendar();
                // The expiry is computed at save time. A row saved at time T gets T plus 30 days,
                // and purgeOutdated deletes it once that value is below the current time.
                expiredaDate.add(Calendar.DAY_OF_MONTH, 30);

                // Clearing every binding leaves parameter 2 as NULL, which lets SQLite assign the
                // id column.
                insertStatement.clearBindings();
                // 1. Type
                insertStatement.bindLong(1, notification.type.ordinal());
                // 2. ID is left unbound so that it is assigned automatically
                // 3. Order id
                insertStatement.bindString(3, notification.orderId);
                // 4. Order name
                insertStatement.bindString(4, notification.orderName);
                // 5. Message
                insertStatement.bindString(5, notification.message);
                // 6. Date
                insertStatement.bindLong(6, notification.date);
                // 7. Expired date
                insertStatement.bindLong(7, expiredaDate.getTimeInMillis());

                // Insert
                notification.id = insertStatement.executeInsert();

                // Only reached when executeInsert succeeded. If it throws, endTransaction in the
                // finally block rolls the insert back and the exception propagates.
                db.setTransactionSuccessful();
                return notification;

            } finally {
                if (insertStatement != null) {
                    insertStatement.close();
                }
                // The transaction is ended before the database is closed. The next call reopens
                // the database through the helper.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Returns the rows for one order in whatever order SQLite yields them. Callers sort by
         * OrderNotification.compareTo, which puts the newest first. A null orderId is queried as
         * the text "null".
         */
        public synchronized List<OrderNotification> getNotifications(String orderId) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = getReadableDatabase();

                String where = NotificationsTable.COLUMN_ORDER_ID + " = ?";
                c = db.query(NotificationsTable.TABLE_NAME, null, where, new String[]{String.valueOf(orderId)}, null, null, null);

                // The cursor's row count presizes the list, so it does not grow while rows are
                // read.
                List<OrderNotification> result = new ArrayList<OrderNotification>(c.getCount());
                while (c.moveToNext()) {
                    result.add(new OrderNotification(c));
                }
                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Deletes rows whose expiry is before now and commits, then runs VACUUM after the
         * transaction has ended, since SQLite cannot vacuum inside a transaction. A failed VACUUM
         * is ignored.
         */
        public synchronized void purgeOutdated() {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                long now = new GregorianCalendar().getTimeInMillis();
                db.beginTransaction();
                // now is written into the where clause as a number literal rather than bound as a
                // parameter.
                int purged = db.delete(NotificationsTable.TABLE_NAME, NotificationsTable.COLUMN_EXPIRATION_DATE + " < " + Long.toString(now), null);
                Log.i("Purged " + purged +" outdated notification from db");
                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    try {
                        db.execSQL("VACUUM");
                    } catch (Exception e) {
                        // Do nothing
                    }
                    db.close();
                }
            }
        }
    }

    /**
     * A notification shown in the message list. It is built either from an incoming push Bundle,
     * which resolves the type and produces text, or from a stored database row.
     */
    public static class OrderNotification implements DisplayableMessage {
        private GCMNotificationType type;
        private long id;
        private String orderId;
        private String orderName;
        private String message;
        private long date;

        private String getString(int id) {
            return DApplication.getInstance().getString(id);
        }

        /**
         * date is the moment of construction, not a time carried by the push. An empty order name
         * falls back to the localized "order" string, which then fills the CHANGE message
         * templates.
         */
        public OrderNotification(Bundle data) throws IllegalArgumentException {
            this.type = GCMNotificationType.fromString(data.getString("type"));
            this.orderId = data.getString("order_id");
            this.orderName = data.getString("order_name");
            this.date = new Date().getTime();
            if (TextUtils.isEmpty(orderId))
                throw new IllegalArgumentException("No order id in notification " + type);
            if (TextUtils.isEmpty(orderName))
                orderName = getString(R.string.order);

            // Only URGENT, CHANGE, NEW_MESSAGES and ORDER_CHANGE produce a message. Every other
            // type throws, including GENERAL, which fromString returns for unknown type strings.
            switch (type) {
                case URGENT:
                    message = getString(R.string.notification_message_urgent);
                    break;
                case CHANGE:
                    // A missing state, or one other than active or completed, leaves the message
                    // null.
                    String state = data.getString("state");
                    if ("active".equalsIgnoreCase(state)) {
                        message = String.format(getString(R.string.notification_change_now_active), orderName);
                    } else if ("completed".equalsIgnoreCase(state)) {
                        message = String.format(getString(R.string.notification_change_now_complete), orderName);
                    }
                    break;
                // Taken verbatim from the Bundle; a missing "message" key leaves it null, and
                // saveGCMNotification then skips storing.
                case NEW_MESSAGES:
                    message = data.getString("message");
                    break;
                case ORDER_CHANGE:
                    message = data.getString("message");
                    break;
                default:
                    throw new IllegalArgumentException("Wrong notification type: " + type);
            }
        }

        /**
         * Reads by column index in table order: 0 type ordinal, 1 id, 2 order id, 3 name, 4
         * message, 5 received time. The expiry column 6 is not read. The ordinal indexes
         * GCMNotificationType.values(), so it only resolves correctly while that enum keeps its
         * order.
         */
        private OrderNotification(Cursor c) {
            this.type = GCMNotificationType.values()[c.getInt(0)];
            this.id = c.getLong(1);
            this.orderId = c.getString(2);
            this.orderName = c.getString(3);
            this.message = c.getString(4);
            this.date = c.getLong(5);
        }

        public GCMNotificationType getType() {
            return type;
        }

        public long getId() {
            return id;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getOrderName() {
            return orderName;
        }

        public String getMessage() {
            return message;
        }

        public long getDate() {
            return date;
        }

        /**
         * These overrides return fixed values. Every notification counts as inbox, read and
         * anonymous, has no topic and no receiver, and takes the localized notification_author
         * string as its sender.
         */
        @Override
        public boolean isInbox() {
            return true;
        }

        @Override
        public boolean isRead() {
            return true;
        }

        @Override
        public Long getMessageTopicId() {
            return null;
        }

        @Override
        public boolean isAnonymous() {
            return true;
        }

        @Override
        public String getSender() {
            return DApplication.getInstance().getString(R.string.notification_author);
        }

        @Override
        public String getReciever() {
            return null;
        }

        /**
         * The arguments are reversed (another first), so sorting orders by date descending. For
         * example, dates 100 and 200 sort as 200 then 100.
         */
        @Override
        public int compareTo(DisplayableMessage another) {
            return Long.compare(another.getDate(), date);
        }

    }
}
