package com.selvarel.android.tcl_alarm.database;

import android.content.Context;

/**
 * A DataLoader for ConditionObject, tied to one device address given when it is built.
 */
public class ConditionLoader extends DataLoader<ConditionObject> {

    private String mDeviceAddress;

    /**
     * constructor for the condition loader
     *
     * @param context context
     * @param deviceAddress device address
     */
    public ConditionLoader(Context context, String deviceAddress) {
        super(context);
        mDeviceAddress = deviceAddress;
    }

    @Override
    public ConditionObject loadInBackground() {

        return null;
    }

}
