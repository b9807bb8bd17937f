/*
 * Loader for ConditionObject results, tied to one device address that the constructor stores for
 * use during the background load.
 */
package com.selvarel.android.alarmbox.database;

import android.content.Context;

public class ConditionLoader extends DataLoader<ConditionObject>{

    private String mDeviceAddress;

    public ConditionLoader(Context context, String passedDeviceAddress) {
        super(context);
        mDeviceAddress = passedDeviceAddress;
    }

    @Override
    public ConditionObject loadInBackground() {
        return null;
    }
}
