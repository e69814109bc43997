/*
 * Keeps one process-wide SQLite helper, created lazily by the synchronized getInstance, whose
 * single table holds a list of Region rows. updateRegions wipes the table and writes the whole
 * list inside one transaction, numbering rows by list index in the position column. getRegions
 * reads them back sorted by that column, so callers get the list in the order it was written. Both
 * methods are synchronized on the shared instance, so through this object a read never interleaves
 * with a rewrite.
 */
package com.zenberel.delivery.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenberel.delivery.DApplication;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide SQLite store that does not belong to any user. It holds the regions list loaded by
 * Region.loadRegions, in the order the server sent it.
 */
public class CommonDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "common.db";
    /**
     * Raising this makes onUpgrade drop the table, so the stored regions are gone until
     * updateRegions runs again.
     */
    private static final int DATABASE_VERSION = 1;

    private static CommonDatabase instance;

    /**
     * These names are shared by onCreate, updateRegions and the query in getRegions, so a rename
     * must match across all three.
     */
    private final class RegionsTable {
        private static final String TABLE_NAME = "regions";
        private static final String COLUMN_POSITION = "position";
        private static final String COLUMN_ID = "region_id";
        private static final String COLUMN_NAME = "name";
        private static final String COLUMN_LAT = "lat";
        private static final String COLUMN_LON = "lon";
        private static final String COLUMN_API_URL = "api_url";
        private static final String COLUMN_TIMEZONE_OFFSET = "timezone_offset";
    }

    public static synchronized CommonDatabase getInstance() {
        if (instance == null) {
            instance = new CommonDatabase();
        }
        return instance;
    }

    private CommonDatabase() {
        super(DApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The position column is the integer primary key, so each row needs a distinct position;
        // updateRegions gives 0, 1, 2 and so on.
        db.execSQL(String.format("create table %s (%s integer primary key, %s integer, %s text, %s real, %s real, %s text, %s integer)",
                RegionsTable.TABLE_NAME,
                RegionsTable.COLUMN_POSITION,
                RegionsTable.COLUMN_ID,
                RegionsTable.COLUMN_NAME,
                RegionsTable.COLUMN_LAT,
                RegionsTable.COLUMN_LON,
                RegionsTable.COLUMN_API_URL,
                RegionsTable.COLUMN_TIMEZONE_OFFSET));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: old rows are discarded and the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + RegionsTable.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Replaces the stored list with this one in a single transaction.
     */
    public synchronized void updateRegions(List<Region> regions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing first means a shorter new list leaves no rows behind from a longer old one;
            // if the insert loop throws, this delete is rolled back as well.
            db.delete(RegionsTable.TABLE_NAME, null, null);
            int position = 0;
            for (Region region : regions) {
                ContentValues values = new ContentValues();
                values.put(RegionsTable.COLUMN_POSITION, position++);
                values.put(RegionsTable.COLUMN_ID, region.id);
                values.put(RegionsTable.COLUMN_NAME, region.name);
                values.put(RegionsTable.COLUMN_LAT, region.lat);
                values.put(RegionsTable.COLUMN_LON, region.lon);
                values.put(RegionsTable.COLUMN_API_URL, region.apiUrl);
                values.put(RegionsTable.COLUMN_TIMEZONE_OFFSET, region.timezoneOffset);
                // A failed insert throws, setTransactionSuccessful is skipped, and endTransaction
                // rolls back, so the previous list stays intact.
                db.insertOrThrow(RegionsTable.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d("Regions stored: " + regions.size());
    }

    /**
     * The stored regions in server order. Never null; empty when nothing was stored yet or the
     * database cannot be read.
     */
    public synchronized List<Region> getRegions() {
        List<Region> result = new ArrayList<Region>();
        Cursor cursor = null;
        try {
            // The projection order fixes the indices 0 to 5 read below.
            cursor = getReadableDatabase().query(RegionsTable.TABLE_NAME,
                    new String[]{RegionsTable.COLUMN_ID, RegionsTable.COLUMN_NAME, RegionsTable.COLUMN_LAT,
                            RegionsTable.COLUMN_LON, RegionsTable.COLUMN_API_URL, RegionsTable.COLUMN_TIMEZONE_OFFSET},
                    null, null, null, null, RegionsTable.COLUMN_POSITION + " ASC");
            while (cursor.moveToNext()) {
                Region region = new Region();
                // Null numeric columns read as 0 here; only name and apiUrl are checked for null.
                region.id = cursor.getInt(0);
                region.name = cursor.isNull(1) ? null : cursor.getString(1);
                region.lat = cursor.getDouble(2);
                region.lon = cursor.getDouble(3);
                region.apiUrl = cursor.isNull(4) ? null : cursor.getString(4);
                region.timezoneOffset = cursor.getLong(5);
                result.add(region);
            }
        } catch (Exception e) {
            // Regions already read before the failure stay in the returned list.
            Log.e("Cannot read regions", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
