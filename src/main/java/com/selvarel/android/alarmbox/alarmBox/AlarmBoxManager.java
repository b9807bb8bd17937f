/*
 * Holds the app's single in-memory list of alarm boxes, loaded from alarmBox.json the first time
 * it is requested. It forwards condition inserts, queries and deletes to ConditionDatabaseHelper,
 * keyed by device address. Callers change the live list and must call saveAlarmBoxes to persist
 * it. The exception is deleteAlarmBox, which also clears that box's stored conditions and saves at
 * once.
 */
package com.selvarel.android.alarmbox.alarmBox;

import android.content.Context;
import android.util.Log;

import com.selvarel.android.alarmbox.database.ConditionDatabaseHelper;
import com.selvarel.android.alarmbox.database.ConditionObject;

import java.util.ArrayList;

public class AlarmBoxManager {
    private static final String TAG = "AlarmBoxManager";
    private static final String FILENAME = "alarmBox.json";

    private AlarmBoxJSONSerializer mSerializer;
    private ConditionDatabaseHelper mHelper;

    private ArrayList<AlarmBox> mAlarmBoxes;

    private static AlarmBoxManager sAlarmBoxManager;
    private Context mAppContext;

    /**
     * Any load failure, including a corrupt file, falls back to an empty list so the app can still
     * start; the next save then overwrites the file with the current list.
     */
    private AlarmBoxManager(Context appContext) {
        mAppContext = appContext;
        mSerializer =
                new AlarmBoxJSONSerializer(mAppContext, FILENAME);
        try {
            mAlarmBoxes = mSerializer.loadAlarmBoxes();
        } catch (Exception e) {
            mAlarmBoxes = new ArrayList<AlarmBox>();
            Log.e(TAG, "Error loading alarmBoxes: " + e);
        }

        mHelper = new ConditionDatabaseHelper(mAppContext);
    }

    public static AlarmBoxManager get(Context c) {
        // Creates the instance on the first call; later calls return that same instance and ignore
        // the context passed in.
        if (sAlarmBoxManager == null) {
            // Always pass the application context!
            sAlarmBoxManager = new AlarmBoxManager(c.getApplicationContext());
        }
        return sAlarmBoxManager;
    }

    public ArrayList<AlarmBox> getAlarmBoxes() {
        // Returns the live list, so changes made by callers affect the manager's state directly.
        return mAlarmBoxes;
    }

    public AlarmBox getAlarmBox(String address) {
        for (AlarmBox a : mAlarmBoxes) {
            // A linear search that returns the first match, or null when no box has that address.
            if (a.getAddress().equals(address))
                return a;
        }
        return null;
    }

    public void addAlarmBox(AlarmBox a) {
        // Adds without checking for a duplicate address and without saving.
        mAlarmBoxes.add(a);
    }

    public void deleteAlarmBox(AlarmBox alarmBox) {
        String address = alarmBox.getAddress();
        // Conditions are removed by address before the box leaves the list; AlarmBox does not
        // override equals, so remove drops only this exact instance.
        deleteConditions(address);
        mAlarmBoxes.remove(alarmBox);
        saveAlarmBoxes();
    }

    /**
     * Logs and returns false on failure instead of throwing, so callers must check the result to
     * know whether the file was written.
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

    // region Conditions
    private void deleteConditions (String deviceAddress) {
        mHelper.deleteConditions(deviceAddress);
    }

    public void insertCondition(String deviceAddress, ConditionObject newCondition) {
        mHelper.insertCondition(deviceAddress, newCondition);
    }

    public void insertCondition(String deviceAddress, int year, int month, int day,
                                int hour, double tempC, int humidity) {
        mHelper.insertCondition(deviceAddress, year, month, day, hour, tempC, humidity);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsAll(String deviceAddress) {
        return mHelper.queryConditionsAll(deviceAddress);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsBeforeTimestamp(String deviceAddress, long timestamp) {
        return mHelper.queryConditionsBeforeTimestamp(deviceAddress, timestamp);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsAfterTimestamp(String deviceAddress, long timestamp) {
        return mHelper.queryConditionsAfterTimestamp(deviceAddress, timestamp);
    }

    public ConditionDatabaseHelper.ConditionCursor queryConditionsBetweenTimestamps(String deviceAddress, long timeOne, long timeTwo) {
        return mHelper.queryConditionsBetweenTimestamps(deviceAddress, timeOne, timeTwo);
    }
    // endregion


}
