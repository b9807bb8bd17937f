/*
 * Stores temperature and humidity readings keyed by a device address in one SQLite table and hands
 * them back through ConditionCursor. Inserts, timestamp updates and per-address deletes use the
 * writable database. Every read goes through the private query helper, which binds the address and
 * any timestamps as arguments and wraps the raw cursor. Callers move the returned cursor
 * themselves and call getCondition on each row they land on.
 */
package com.selvarel.android.tcl_alarm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for readings stored per device address in one "conditions" table; timestamps are
 * epoch milliseconds. Same schema as the alarmbox generation's helper.
 */
public class ConditionDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Only the column names are public; the table name stays private because every read and write
     * goes through this helper's methods.
     */
    private static final String TABLE_CONDITIONS = "conditions";
    public static final String COLUMN_CONDITIONS_ID = "_id";
    public static final String COLUMN_CONDITIONS_TIMESTAMP = "timestamp";
    public static final String COLUMN_CONDITIONS_TEMPC = "tempC";
    public static final String COLUMN_CONDITIONS_HUMIDITY = "humidity";
    public static final String COLUMN_CONDITIONS_ADDRESS = "address";

    private static final String DB_NAME = "conditions.sqlite";
    /**
     * onUpgrade has an empty body, so raising this number with no upgrade steps leaves an existing
     * table as it is.
     */
    private static final int VERSION = 1;

    public ConditionDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id itself; tempC is real and humidity integer, matching the getDouble
        // and getInt reads in getCondition.
        db.execSQL("create table " + TABLE_CONDITIONS + " ("
                + COLUMN_CONDITIONS_ID + " integer primary key autoincrement, "
                + COLUMN_CONDITIONS_TIMESTAMP + " integer, " + COLUMN_CONDITIONS_TEMPC + " real, "
                + COLUMN_CONDITIONS_HUMIDITY + " integer, " + COLUMN_CONDITIONS_ADDRESS + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Removes every row of that address; numDeleted is only logged and is 0 when the address has
     * no rows.
     */
    public void deleteConditions(String deviceAddress) {
        int numDeleted = getWritableDatabase().delete(TABLE_CONDITIONS, "address = ?",
                new String[] { deviceAddress });
        Log.d("helper", "deletedConditions: " + numDeleted);
    }

    /**
     * Unpacks the object so both overloads share one insert path; a null condition throws before
     * anything is written.
     */
    public long insertCondition(String deviceAddress, ConditionObject condition) {
        return insertCondition(deviceAddress, condition.getTimestamp(), condition.getTempC(),
                condition.getHumidity());
    }

    /**
     * Returns the row id SQLite assigns, the same _id updateConditionTimestamp takes;
     * SQLiteDatabase.insert returns -1 when the insert fails.
     */
    public long insertCondition(String deviceAddress, long timestamp, double tempC, int humidity) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONDITIONS_ADDRESS, deviceAddress);
        cv.put(COLUMN_CONDITIONS_TIMESTAMP, timestamp);
        cv.put(COLUMN_CONDITIONS_TEMPC, tempC);
        cv.put(COLUMN_CONDITIONS_HUMIDITY, humidity);
        return getWritableDatabase().insert(TABLE_CONDITIONS, null, cv);
    }

    /**
     * Moves one row, found by its "_id", to a new timestamp.
     */
    public void updateConditionTimestamp(long id, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONDITIONS_TIMESTAMP, timestamp);
        // The id is bound as text; an id with no matching row updates nothing and raises no error.
        getWritableDatabase().update(TABLE_CONDITIONS, cv, COLUMN_CONDITIONS_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * The caller owns every returned cursor and must close it.
     */
    public ConditionCursor queryConditionsAll(String deviceAddress) {
        return query("address = ?", "timestamp asc", null, deviceAddress);
    }

    public ConditionCursor queryConditionsBeforeTimestamp(String deviceAddress, long timestamp) {
        // The bound is strict, here and in the After query: with timestamp 1000 a row at 1000 is
        // left out, while queryConditionsBetweenTimestamps(addr, 1000, 2000) includes it.
        return query("address = ? AND timestamp < ?", "timestamp asc", null, deviceAddress,
                String.valueOf(timestamp));
    }

    public ConditionCursor queryConditionsAfterTimestamp(String deviceAddress, long timestamp) {
        return query("address = ? AND timestamp > ?", "timestamp asc", null, deviceAddress,
                String.valueOf(timestamp));
    }

    /**
     * Both ends are inclusive; with timestamp1 > timestamp2 no rows match.
     */
    public ConditionCursor queryConditionsBetweenTimestamps(String deviceAddress,
                                                            long timestamp1, long timestamp2) {
        return query("address = ? AND timestamp >= ? AND timestamp <= ?", "timestamp asc", null,
                deviceAddress, String.valueOf(timestamp1), String.valueOf(timestamp2));
    }

    /**
     * The newest row of the device, or no row when it has none.
     */
    public ConditionCursor queryLastCondition(String deviceAddress) {
        // Descending order with limit "1" keeps only the newest row; among rows sharing that
        // timestamp the query does not fix which one comes back.
        return query("address = ?", "timestamp desc", "1", deviceAddress);
    }

    public ConditionCursor queryOneConditionEqualTimestamp(String deviceAddress, long timestamp) {
        // No order is given, so when several rows share the timestamp the query does not fix which
        // one is returned.
        return query("address = ? AND timestamp = ?", null, "1", deviceAddress,
                String.valueOf(timestamp));
    }

    private ConditionCursor query(String selection, String orderBy, String limit, String... args) {
        // A null column list selects every column, so getColumnIndex in getCondition finds all
        // three; the args bind to the ? marks in order.
        return new ConditionCursor(getReadableDatabase().query(TABLE_CONDITIONS, null, selection,
                args, null, null, orderBy, limit));
    }

    /**
     * A cursor over rows of the "conditions" table; {@link #getCondition} gives the current row.
     */
    public static class ConditionCursor extends CursorWrapper {
        public ConditionCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns a Condition object for the current row, or null if the current row is invalid.
         */
        public ConditionObject getCondition() {
            // A new cursor sits before the first row, so callers must move it first; on an empty
            // cursor moveToFirst fails and this returns null.
            if (isBeforeFirst() || isAfterLast())
                return null;
            // Only three values reach the object; _id and address stay in the cursor.
            return new ConditionObject(getLong(getColumnIndex(COLUMN_CONDITIONS_TIMESTAMP)),
                    getDouble(getColumnIndex(COLUMN_CONDITIONS_TEMPC)),
                    getInt(getColumnIndex(COLUMN_CONDITIONS_HUMIDITY)));
        }
    }
}
