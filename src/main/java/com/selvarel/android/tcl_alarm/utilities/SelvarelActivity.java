package com.selvarel.android.tcl_alarm.utilities;

import android.app.Activity;

/**
 * Base screen of the app: keeps MyApplication.wasInBackground. It is set when the last visible
 * screen stops (not for a configuration change) and cleared once a screen has resumed, so a
 * screen reads it in onResume before calling super.onResume().
 */
public class SelvarelActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        ((MyApplication) getApplication()).mStartedScreens++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).wasInBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication application = (MyApplication) getApplication();
        if (--application.mStartedScreens == 0 && !isChangingConfigurations()) {
            application.wasInBackground = true;
        }
    }
}
