package com.selvarel.android.alarmbox.database;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loads one object of type D in the background; subclasses give loadInBackground().
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    public DataLoader(Context context) {
        super(context);
    }
}
