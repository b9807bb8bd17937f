/*
 * Holds the app's in-memory list of AlarmBox objects and passes condition reads and writes to a
 * ConditionDatabaseHelper, keyed by each box's address. The first call to get builds the single
 * instance, which reads the list from a JSON file through AlarmBoxJSONSerializer. The list is
 * written back only when saveAlarmBoxes runs: deleteAlarmBox calls it itself, but addAlarmBox does
 * not. Deleting a box also removes its condition rows first.
 */
package com.selvarel.android.tcl_alarm.alarmBox;

import android.content.Context;
import android.util.Log;

import com.selvarel.android.tcl_alarm.database.ConditionDatabaseHelper;
import com.selvarel.android.tcl_alarm.database.ConditionObject;

import java.util.ArrayList;

/**
 * Keeps all AlarmBoxes and saves them
 * This is a Singleton
 */
public class AlarmBoxManager {
    /**
     * Name of the file in app storage that the serializer reads and writes the whole list to.
     */
    private static final String FILENAME = "alarmBox.json";
    private static final String TAG = "AlarmBoxManager";
    /**
     * Built lazily by get and then reused, so every caller shares the same list and database
     * helper.
     */
    private static AlarmBoxManager sAlarmBoxManager;
    private Context mAppContext;
    private ArrayList<AlarmBox> mAlarmBoxes;
    private AlarmBoxJSONSerializer mSerializer;
    private ConditionDatabaseHelper mHelper;

    // Private constructor guarantees singleton
    private AlarmBoxManager(Context appContext) {
        mAppContext = appContext;

        // Load AlarmBoxes from file
        mSerializer = new AlarmBoxJSONSerializer(mAppContext, FILENAME);
        // Any failure while loading falls back to an empty list, so a missing or unreadable file
        // starts the app with no boxes. The next save then replaces that file.
        try {
            mAlarmBoxes = mSerializer.loadAlarmBoxes();
        } catch (Exception e) {
            mAlarmBoxes = new ArrayList<>();
            Log.e(TAG, "Error loading alarmBoxes: " + e);
        }

        // Initialize mHelper for the Condition Database
        mHelper = new ConditionDatabaseHelper(mAppContext);
    }

    /**
     * Only the application context is kept. The context passed on later calls is ignored once the
     * instance exists.
     */
    public static AlarmBoxManager get(Context c) {
        if (sAlarmBoxManager == null) {
            // we use the application context to avoid leaking activities
            sAlarmBoxManager = new AlarmBoxManager(c.getApplicationContext());
        }
        return sAlarmBoxManager;
    }

    /**
     * Returns the live list itself, so callers' changes to it are what saveAlarmBoxes later
     * writes.
     */
    public ArrayList<AlarmBox> getAlarmBoxes() {
        return mAlarmBoxes;
    }

    /**
     * Linear search that returns the first box whose address equals the argument, or null when
     * none matches.
     */
    public AlarmBox getAlarmBox(String address) {
        for (AlarmBox c : mAlarmBoxes) {
            if (c.getAddress().equals(address)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Changes memory only; call saveAlarmBoxes afterwards to keep the new box across restarts.
     */
    public void addAlarmBox(AlarmBox alarmBox) {
        mAlarmBoxes.add(alarmBox);
    }

    /**
     * Conditions are removed before the box, while its address is still at hand. The file is then
     * saved, so this change persists immediately.
     */
    public void deleteAlarmBox(AlarmBox alarmBox) {
        // Delete associated conditions
        deleteConditions(alarmBox.getAddress());

        // Delete alarmBox
        mAlarmBoxes.remove(alarmBox);
        saveAlarmBoxes();
    }

    /**
     * Errors are logged and reported as false rather than thrown, so callers must check the result
     * to know the file was written.
     */
    public boolean saveAlarmBoxes() {
        try {
            mSerializer.saveAlarmBoxes(mAlarmBoxes);
            Log.d(TAG, "alarmBoxes saved to file");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error saving alarmBoxes: ", e);
            return false;
        }
    }

    /*
           Condition Database Access
     */

    public long getLastTimestampForConditionsLog(String address) {
        // Returns 0 when the address has no stored conditions. The cursor is closed on both paths
        // before returning.
        Log.d(TAG, "getLastTimestampForConditionsLog: address: " + address);

        ConditionDatabaseHelper.ConditionCursor cc = mHelper.queryLastCondition(address);
        long timestamp;

        Log.d(TAG, "getLastTimestampForConditionsLog: cursor: " + cc);

        if (cc.getCount() > 0) {
            // if there are entries, read the timestamp of the first (only)
            cc.moveToFirst();
            timestamp = cc.getCondition().getTimestamp();
            Log.d(TAG, "getLastTimestampForConditionsLog: timestamp: " + timestamp);
            cc.close();
            Log.d(TAG, "getLastTimestampForConditionsLog: timestampAfterClose: " + timestamp);
        } else {
            // if no conditions present, return 0 as timestamp
            Log.d(TAG, "getLastTimestampForConditionsLog: 0");
            timestamp = 0;
            cc.close();
        }
        return timestamp;
    }

    public boolean conditionExistsEqual(String address, long timestamp) {
        ConditionDatabaseHelper.ConditionCursor cc;
        // Only whether any row matches matters; the cursor is closed in both branches, so no
        // cursor leaks from here.
        cc = mHelper.queryOneConditionEqualTimestamp(address, timestamp);
        boolean result;
        // there should only be one condition per timestamp
        if (cc.getCount() > 0) {
            result = true;
            cc.close();
        } else {
            result = false;
            cc.close();
        }

        return result;
    }

    /**
     * Private, so conditions are cleared only as part of deleteAlarmBox.
     */
    private void deleteConditions(String deviceAddress) {
        mHelper.deleteConditions(deviceAddress);
    }

    public void insertCondition(String deviceAddress, ConditionObject condition) {
        mHelper.insertCondition(deviceAddress, condition);
    }

    public void insertCondition(String deviceAddress, long timestamp, double passedTempC, int passedHumidity) {
        mHelper.insertCondition(deviceAddress, timestamp, passedTempC, passedHumidity);
    }

    public void updateConditionTimestamp(long dbId, long newTimestamp) {
        mHelper.updateConditionTimestamp(dbId, newTimestamp);
    }

    /**
     * These query methods hand the open cursor to the caller, who then owns it and must close it,
     * as the methods above do with their own cursors.
     */
    public ConditionDatabaseHelper.ConditionCursor queryConditionsAll(String deviceAddress) {
        return mHelper.queryConditionsAll(deviceAddress);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsBeforeTimestamp(String deviceAddress, long timestamp) {
        return mHelper.queryConditionsBeforeTimestamp(deviceAddress, timestamp);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsAfterTimestamp(String deviceAddress, long timestamp) {
        return mHelper.queryConditionsAfterTimestamp(deviceAddress, timestamp);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsBetweenTimestamps(String deviceAddress, long timestamp1, long timestamp2) {
        return mHelper.queryConditionsBetweenTimestamps(deviceAddress, timestamp1, timestamp2);
    }
}
