package com.selvarel.android.tcl_alarm.utilities;

import android.app.Application;

/**
 * The app's Application: tells its screens whether the whole app left the foreground since one of
 * them last resumed.
 */
public class MyApplication extends Application {

    /** True once no screen of the app is visible; cleared when a screen resumes. */
    public boolean wasInBackground;

    /** Screens between onStart and onStop, kept by SelvarelActivity. */
    int mStartedScreens;
}
