package com.selvarel.android.alarmbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

/**
 * SQLite helper for readings stored per device address in one "conditions" table; timestamps are
 * epoch milliseconds.
 */
public class ConditionDatabaseHelper extends SQLiteOpenHelper{

    private static final String TABLE_CONDITIONS = "conditions";
    public static final String COLUMN_CONDITIONS_TIMESTAMP = "timestamp";
    public static final String COLUMN_CONDITIONS_TEMPC = "tempC";
    public static final String COLUMN_CONDITIONS_HUMIDITY = "humidity";
    public static final String COLUMN_CONDITIONS_ADDRESS = "address";


    private static final String DB_NAME = "conditions.sqlite";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade, which changes nothing, so a schema
     * change here also needs upgrade code.
     */
    private static final int VERSION = 1;

    public ConditionDatabaseHelper(Context context){
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // The "_id" column is the row id name that Android's CursorAdapter expects.
        db.execSQL("create table " + TABLE_CONDITIONS + " ("
                + "_id integer primary key autoincrement, "
                + COLUMN_CONDITIONS_TIMESTAMP + " integer, " + COLUMN_CONDITIONS_TEMPC + " real, "
                + COLUMN_CONDITIONS_HUMIDITY + " integer, " + COLUMN_CONDITIONS_ADDRESS + " text)");
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {};

    public void deleteConditions(String deviceAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The address is bound as an argument, not joined into the SQL; the count logged is the
        // number of rows removed, 0 if the device had none.
        int numDeleted = db.delete(TABLE_CONDITIONS, "address = ?",
                new String[] { deviceAddress });
        Log.d("helper", "deletedConditions: " + numDeleted);
    }

    public long insertCondition(String deviceAddress, ConditionObject condition) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONDITIONS_ADDRESS, deviceAddress);
        cv.put(COLUMN_CONDITIONS_TIMESTAMP, condition.getTimestamp());
        cv.put(COLUMN_CONDITIONS_TEMPC, condition.getTempC());
        cv.put(COLUMN_CONDITIONS_HUMIDITY, condition.getHumidity());
        return getWritableDatabase().insert(TABLE_CONDITIONS, null, cv);
    }

    /**
     * Builds the timestamp from separate device fields in the default time zone, with minutes and
     * seconds always zero.
     */
    public long insertCondition(String deviceAddress, int passedYear, int passedMonth, int passedDay,
                                int passedHour, double passedTempC, int passedHumidity) {
        ContentValues cv = new ContentValues();
        Calendar currentTime = Calendar.getInstance();
        // clear() drops the current minutes, seconds and milliseconds so the same inputs always
        // give the same timestamp.
        currentTime.clear();
        // A year below 100 counts from 2000, e.g. 5 becomes 2005.
        if (passedYear < 100) {
            currentTime.set(Calendar.YEAR, passedYear + 2000);
        }
        else {
            currentTime.set(Calendar.YEAR, passedYear);
        }
        // Month starting at 0
        if (passedMonth == 0) {
            currentTime.set(Calendar.MONTH, passedMonth);
        }
        else {
            currentTime.set(Calendar.MONTH, passedMonth - 1);
        }
        currentTime.set(Calendar.DAY_OF_MONTH, passedDay);
        currentTime.set(Calendar.HOUR_OF_DAY, passedHour);

        Log.d("helper", "date: " + currentTime.getTime());
        long timestamp = currentTime.getTime().getTime();

        cv.put(COLUMN_CONDITIONS_ADDRESS, deviceAddress);
        cv.put(COLUMN_CONDITIONS_TIMESTAMP, timestamp);
        cv.put(COLUMN_CONDITIONS_TEMPC, passedTempC);
        cv.put(COLUMN_CONDITIONS_HUMIDITY, passedHumidity);

        Log.d("helper", "insert condition: " + cv);
        return getWritableDatabase().insert(TABLE_CONDITIONS, null, cv);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public ConditionCursor queryConditionsAll(String deviceAddress) {
        // Equivalent SQL: select * from conditions where address = ? order by timestamp asc
        Cursor wrapped = getReadableDatabase().query(TABLE_CONDITIONS, null, //all columns
                "address = ?",
                new String[] { deviceAddress },
                null, //group by
                null, //having
                "timestamp asc"); //order by
        return new ConditionCursor(wrapped);
    }

    /**
     * Both bounds are strict. The timestamp is bound as text, but the integer column makes SQLite
     * compare it as a number.
     */
    public ConditionCursor queryConditionsBeforeTimestamp(String deviceAddress, long timestamp) {
        // Equivalent SQL: select * from conditions where address = ? and timestamp < ? order by timestamp asc
        Cursor wrapped = getReadableDatabase().query(TABLE_CONDITIONS, null, //all columns
                "address = ? AND timestamp < ?",
                new String[] { deviceAddress, String.valueOf(timestamp) },
                null, //group by
                null, //having
                "timestamp asc"); //order by
        return new ConditionCursor(wrapped);
    }

    public ConditionCursor queryConditionsAfterTimestamp(String deviceAddress, long timestamp) {
        // Equivalent SQL: select * from conditions where address = ? and timestamp > ? order by timestamp asc
        Cursor wrapped = getReadableDatabase().query(TABLE_CONDITIONS, null, //all columns
                "address = ? AND timestamp > ?",
                new String[] { deviceAddress, String.valueOf(timestamp) },
                null, //group by
                null, //having
                "timestamp asc"); //order by
        return new ConditionCursor(wrapped);
    }

    /**
     * Both ends are inclusive; with timestamp1 > timestamp2 no rows match.
     */
    public ConditionCursor queryConditionsBetweenTimestamps(String deviceAddress,
                                                            long timestamp1, long timestamp2) {
        // Equivalent SQL: select * from conditions where address = ? and timestamp between ? and ? order by timestamp asc
        Cursor wrapped = getReadableDatabase().query(TABLE_CONDITIONS, null,
                "address = ? AND timestamp >= ? AND timestamp <= ?",
                new String[] { deviceAddress, String.valueOf(timestamp1), String.valueOf(timestamp2) },
                null, //group by
                null, //having
                "timestamp asc"); //order by
        return new ConditionCursor(wrapped);
    }

    /**
     * A convenience class to wrap a cursor that returns rows from the "conditions" table.
     * The {@link #getCondition} method will give you a condition instance
     * representing the current row.
     */
    public static class ConditionCursor extends CursorWrapper {
        public ConditionCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns a Condition object configured for the current row, or null if the current
         * row is invalid.
         */
        public ConditionObject getCondition() {
            // Guards the positions where column reads would throw.
            if (isBeforeFirst() || isAfterLast())
                return null;
            // Columns are looked up by name, so the order of columns in the query does not matter;
            // the address is not read.
            return new ConditionObject(getLong(getColumnIndex(COLUMN_CONDITIONS_TIMESTAMP)),
                    getDouble(getColumnIndex(COLUMN_CONDITIONS_TEMPC)),
                    getInt(getColumnIndex(COLUMN_CONDITIONS_HUMIDITY)));
        }
    }
}
