package com.selvarel.android.alarmbox.database;

import android.content.Context;

/**
 * Loads a cursor in the background; subclasses say which query in loadCursor(). The newer
 * generation's loader does the work.
 */
public abstract class SQLiteCursorLoader extends com.selvarel.android.tcl_alarm.database.SQLiteCursorLoader {

    public SQLiteCursorLoader(Context context) {
        super(context);
    }
}
