package com.selvarel.android.alarmbox.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a cursor in the background; subclasses say which query in loadCursor(). The receiver of
 * the delivered cursor closes it, so a closed cursor is never delivered again.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // runs the query here, off the main thread
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        mCursor = data;
        if (isStarted() && data != null && !data.isClosed()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A result the receiver has closed is neither delivered again nor loaded again.
        if (mCursor != null && !mCursor.isClosed()) {
            deliverResult(mCursor);
        }
        if (mCursor == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mCursor = null;
    }
}
