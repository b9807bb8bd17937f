/*
 * Edits the timer of one alarm box, chosen by the device address in the launching intent. Three
 * number pickers set the duration, and groups of toggle buttons set chime, volume and vibration,
 * each group acting like a radio group. Toggle choices go straight into the box's TimerObject. The
 * duration is copied back from the pickers only in onPause, which also resets and stops the timer.
 * While resumed, the activity binds to AlarmBoxService, connects to the box if needed, and plays
 * short chime or vibration demos as choices change. A GATT disconnect broadcast finishes the
 * activity with DISCONNECTION_CODE 1, while Back and Up finish it with 0.
 */
package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.alarmBox.TimerObject;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;

import java.util.ArrayList;

public class TimerActivity extends Activity {
	
	/**
	 * The caller passes the box's address under this key, and onCreate uses it to look up the box
	 * in AlarmBoxManager.
	 */
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private final static String TAG = DeviceListActivity.class.getSimpleName();
    
    //Service
    private AlarmBoxService mAlarmBoxService;
    
    //Views on this activity
    private NumberPicker mPickerHour;
    private NumberPicker mPickerMin;
    private NumberPicker mPickerSec;
    private ToggleButton mChime1;
    private ToggleButton mChime2;
    private ToggleButton mChime3;
    private ToggleButton mChime4;
    private ToggleButton mChime5;
    private ToggleButton mChimeR;
    private ToggleButton mVolOff;
    private ToggleButton mVolLow;
    private ToggleButton mVolMed;
    private ToggleButton mVolHigh;
    private ToggleButton mVibrateOff;
    private ToggleButton mVibrateLow;
    private ToggleButton mVibrateMed;
    private ToggleButton mVibrateHigh;
    private Button mStopSound;
    
    //Timer data
    private TimerObject mCurrentTimer;
    private AlarmBox mCurrentAlarmBox;

    /**
     * Holds all fourteen toggles (six chime, four volume, four vibration) so their listeners can
     * be removed and added back together. The Stop button is not in it.
     */
    private ArrayList<ToggleButton> arrayButtons;

    //Used to reset the stop demo button after 30 secs
    private Handler handler;
    /**
     * Posted with a 30000 ms delay after a sound demo starts. It is removed when Stop is pressed,
     * when a new sound demo restarts the wait, and in onPause, so it cannot fire after the user
     * has moved on.
     */
    private Runnable resetStopDemoRunnable ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Find the correct alarmbox from the intent and get its timer
        final Intent intent = getIntent();
        AlarmBoxManager tempManager = AlarmBoxManager.get(TimerActivity.this);
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
        // All later edits in this activity are made on this TimerObject.
        mCurrentTimer = mCurrentAlarmBox.getTimer();

        //Initialize time pickers
        if(mCurrentTimer.timerDuration > 35999L)
        {
            // 35999 seconds is 9:59:59, the largest value the pickers can show because the hour
            // picker stops at 9. A longer stored duration is reset to zero instead of being shown
            // wrongly.
            mCurrentTimer.timerDuration = 0L;
        }

        //Hours
        mPickerHour = (NumberPicker)findViewById(R.id.activity_timer_hourPicker);
        mPickerHour.setMaxValue(9);
        mPickerHour.setMinValue(0);
        // Blocking descendant focus stops the picker's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        mPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Splits the stored seconds into hours, minutes and seconds. Example: 3725 gives
        // 3725/3600=1 hour, (3725/60)%60=62%60=2 minutes, and 3725%60=5 seconds.
        mPickerHour.setValue((int) (mCurrentTimer.timerDuration/(3600)));

        //Minutes
        mPickerMin = (NumberPicker)findViewById(R.id.activity_timer_minPicker);
        mPickerMin.setMaxValue(59);
        mPickerMin.setMinValue(0);
        mPickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerMin.setValue((int) ((mCurrentTimer.timerDuration/60) % 60));

        //Seconds
        mPickerSec = (NumberPicker)findViewById(R.id.activity_timer_secPicker);
        mPickerSec.setMaxValue(59);
        mPickerSec.setMinValue(0);
        mPickerSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerSec.setValue((int) (mCurrentTimer.timerDuration%60));


        //Initialize buttons
        arrayButtons = new ArrayList<ToggleButton>();


        mChime1 = (ToggleButton)findViewById(R.id.activity_timer_chime_1);
        arrayButtons.add(mChime1);
        mChime2 = (ToggleButton)findViewById(R.id.activity_timer_chime_2);
        arrayButtons.add(mChime2);
        mChime3 = (ToggleButton)findViewById(R.id.activity_timer_chime_3);
        arrayButtons.add(mChime3);
        mChime4 = (ToggleButton)findViewById(R.id.activity_timer_chime_4);
        arrayButtons.add(mChime4);
        mChime5 = (ToggleButton)findViewById(R.id.activity_timer_chime_5);
        arrayButtons.add(mChime5);
        mChimeR = (ToggleButton)findViewById(R.id.activity_timer_chime_6);
        arrayButtons.add(mChimeR);

        mVolOff = (ToggleButton)findViewById(R.id.activity_timer_vol_off);
        arrayButtons.add(mVolOff);
        mVolLow = (ToggleButton)findViewById(R.id.activity_timer_vol_low);
        arrayButtons.add(mVolLow);
        mVolMed = (ToggleButton)findViewById(R.id.activity_timer_vol_med);
        arrayButtons.add(mVolMed);
        mVolHigh = (ToggleButton)findViewById(R.id.activity_timer_vol_high);
        arrayButtons.add(mVolHigh);

        mVibrateOff = (ToggleButton)findViewById(R.id.activity_timer_vibration_off);
        arrayButtons.add(mVibrateOff);
        mVibrateLow = (ToggleButton)findViewById(R.id.activity_timer_vibration_low);
        arrayButtons.add(mVibrateLow);
        mVibrateMed = (ToggleButton)findViewById(R.id.activity_timer_vibration_med);
        arrayButtons.add(mVibrateMed);
        mVibrateHigh = (ToggleButton)findViewById(R.id.activity_timer_vibration_high);
        arrayButtons.add(mVibrateHigh);

        mStopSound = (Button)findViewById(R.id.activity_timer_soundDemoStopButton);
        // Starts disabled. It is enabled only while an audible sound demo may be playing.
        mStopSound.setEnabled(false);
        mStopSound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Cancels the pending automatic reset so it cannot fire after the manual one. The
                // all-zero demo request is the same one onPause sends to stop a running demo.
                handler.removeCallbacks(resetStopDemoRunnable);
                resetStopDemoButton();
                if (mAlarmBoxService != null) mAlarmBoxService.playChimeVibrationDemo(0,0,0,0);
            }
        });

        handler = new Handler();
        resetStopDemoRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                resetStopDemoButton();
            }
        };


        //Remove vibration and volume off options if no vibration is available
        if(!mCurrentAlarmBox.hasVibration())
        {
            // A box without vibration loses the whole vibration group and the volume-off choice. A
            // stored volume of 0 is raised to 1 so that a visible volume button stays selected.
            RelativeLayout tempLayout = (RelativeLayout)findViewById(R.id.activity_timer_vibrationLayout);
            tempLayout.setVisibility(View.GONE);
            mVolOff.setVisibility(View.GONE);
            if(mCurrentTimer.chimeVolume == 0)
            {
                mCurrentTimer.chimeVolume = 1;
            }
        }

        // Sets the initial check states while no listeners are attached, and attaches the
        // listeners at the end. So the initial setup does not trigger demos.
        updateSettingButtons();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final Intent gattServiceIntent = new Intent(this, AlarmBoxService.class);
        // Binding and registering happen on every resume and are undone in onPause. The two sets
        // of calls must stay paired, or the unregister and unbind calls there would fail.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        startService(gattServiceIntent);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        //Stop any running demo and release the service
        if (mAlarmBoxService != null)
        {
            mAlarmBoxService.playChimeVibrationDemo(0,0,0,0);
        }
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);

        // Cleared by hand because unbinding does not call onServiceDisconnected. The toggle and
        // Stop listeners check for null before playing demos.
        mAlarmBoxService = null;

        handler.removeCallbacks(resetStopDemoRunnable);

        //Save timer information and reset the timer
        mCurrentTimer.timerDuration = (mPickerHour.getValue()*3600) +
                (mPickerMin.getValue()*60) +
                mPickerSec.getValue();
        // The line above rebuilds the duration in seconds from the pickers, for example 1, 2 and 5
        // give 3600+120+5=3725. The timer is then reset and stopped each time the activity pauses.
        mCurrentTimer.resetAndStopTimer();

    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cast to LocalBinder only works because the service runs in the same process and
            // returns that binder type.
            mAlarmBoxService = ((AlarmBoxService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");

            // If Bluetooth cannot be initialized, the activity ends at once and skips the connect
            // step below.
            if (!mAlarmBoxService.initialize())
            {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }

            // An existing connection is reused and only asked for faster communication. Otherwise
            // a connection to this box's address is started, and its progress arrives later as
            // broadcasts to mGattUpdateReceiver.
            if(mAlarmBoxService.isConnected()) {
                mAlarmBoxService.requestFastCommunications();
            }
            else
            {
                //Start connecting by telling service to connect to address
                mAlarmBoxService.connect(mCurrentAlarmBox.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mAlarmBoxService = null;
        }
    };



    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the disconnect action leads to any action here. Every other registered action
            // is logged or ignored.
            final String action = intent.getAction();
            if ("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast received: CONNECTED");

            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Log.d(TAG, "Broadcast received: DISCONNECTED");
                disconnected();
            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Log.d(TAG, "Broadcast received: SERVICES DISCOVERED");
                //Nothing for TimerActivity

            } else if("com.selvarel.android.alarmbox.ACTION_SUBSCRIPTION_FINISHED".equals(action))
            {
                Log.d(TAG, "Broadcast received: SUBSCRIPTION FINISHED");
                //Nothing for TimerActivity
            }
            else if ("com.selvarel.android.alarmbox.ACTION_DEVICE_UNLOCKED".equals(action))
            {
                //Nothing for this activity
            }
            else if("com.selvarel.android.alarmbox.ACTION_DEVICE_LOCKED".equals(action))
            {
                //Nothing for this activity
            }
            else if ("com.selvarel.android.alarmbox.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "Broadcast received: DATA AVAILABLE");
                //Nothing for this activity

            } else if ("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL".equals(action)) {
                Log.d(TAG, "Broadcast received: WRITE SUCCESSFUL");
                //Nothing for TimerActivity

            } else if ("com.selvarel.android.alarmbox.ACTION_ERROR".equals(action)) {
            }
        }
    };

    // Disconnects if disconnected outside of app
    private void disconnected()
    {
        // Code 1 tells the caller the link dropped, unlike the 0 sent when the user leaves with
        // Back or Up.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("DISCONNECTION_CODE", 1);
        finish();
    }

    // KeyDown listener so back key will disconnect from service
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // After finishing with code 0, the key event is still passed on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            //Go back to main menu to disconnect
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //OnSelect listener for up arrow to disconnect from service
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
                break;
        }

        return super.onMenuItemSelected(featureId,item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Each toggle's tag is an integer whose tens digit is the group (1 chime, 2 volume, 3
            // vibration) and whose ones digit is the value. Example: tag 22 sets volume 2, and tag
            // 15 sets chime 5. A tag that is not an integer string makes parseInt throw.
            int viewTag = Integer.parseInt(buttonView.getTag().toString());
            if(viewTag/10 == 1)
            {
                mCurrentTimer.chimeId = viewTag % 10;
                // The service is null until onServiceConnected; the choice is kept without a demo.
                if (mAlarmBoxService != null) mAlarmBoxService.playChimeVibrationDemo(mCurrentTimer.chimeId,
                                    mCurrentTimer.chimeVolume,
                                    0,
                                    0);
            }
            else if (viewTag/10 == 2)
            {
                mCurrentTimer.chimeVolume = viewTag % 10;
                // Volume 0 stores the choice but plays no demo, since there would be nothing to
                // hear.
                if(mCurrentTimer.chimeVolume > 0 && mAlarmBoxService != null) {
                    mAlarmBoxService.playChimeVibrationDemo(mCurrentTimer.chimeId,
                            mCurrentTimer.chimeVolume,
                            0,
                            0);
                }
            }
            else if (viewTag/10 == 3)
            {
                mCurrentTimer.vibrationStrength = viewTag % 10;
                if(mCurrentTimer.vibrationStrength > 0 && mAlarmBoxService != null) {
                    // The vibration demo sends chime and volume as 0 and uses the timer's existing
                    // vibrationId. Only the strength is set in this activity.
                    mAlarmBoxService.playChimeVibrationDemo(0,
                            0,
                            mCurrentTimer.vibrationId,
                            mCurrentTimer.vibrationStrength);
                }
            }

            // Tags below 30 are the chime and volume groups. Stop is enabled for 30 seconds only
            // when the resulting sound is audible. Example: tag 13 with volume 2 enables it, while
            // tag 32 (vibration) does not.
            if(viewTag < 30 && mCurrentTimer.chimeVolume > 0)
            {
                mStopSound.setText(R.string.stop_demo);
                mStopSound.setEnabled(true);
                // Removing the pending reset before posting again means repeated taps restart the
                // 30-second window instead of adding more resets.
                handler.removeCallbacks(resetStopDemoRunnable);
                handler.postDelayed(resetStopDemoRunnable, 30000);
            }

            // isChecked is ignored, so tapping the already selected button, which unchecks it,
            // just applies its value again. This refresh then checks it again, so each group
            // always keeps exactly one known choice selected.
            updateSettingButtons();
        }
    };

    private void resetStopDemoButton()
    {
        mStopSound.setEnabled(false);
        mStopSound.setText(R.string.sound);
    }

    private void removeOnCheckedListeners()
    {
        for (ToggleButton tb:arrayButtons)
        {
            tb.setOnCheckedChangeListener(null);
        }
    }

    private void addOnCheckedListeners()
    {
        for (ToggleButton tb:arrayButtons)
        {
            tb.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    private void updateSettingButtons()
    {
        // Listeners are removed first because setChecked fires onCheckedChanged. Without this, the
        // loop below would call back into the listener, which calls this method again.
        removeOnCheckedListeners();

        for (ToggleButton tb:arrayButtons)
        {
            tb.setChecked(false);
        }
        // Only chime ids 0 to 5 map to a button, so any other value leaves no chime checked.
        // Volume and vibration likewise map only 0 to 3.
        switch(mCurrentTimer.chimeId)
        {
            case 0:
                mChime1.setChecked(true);
                break;
            case 1:
                mChime2.setChecked(true);
                break;
            case 2:
                mChime3.setChecked(true);
                break;
            case 3:
                mChime4.setChecked(true);
                break;
            case 4:
                mChime5.setChecked(true);
                break;
            case 5:
                mChimeR.setChecked(true);
                break;
        }
        switch (mCurrentTimer.chimeVolume)
        {
            case 0:
                mVolOff.setChecked(true);
                break;
            case 1:
                mVolLow.setChecked(true);
                break;
            case 2:
                mVolMed.setChecked(true);
                break;
            case 3:
                mVolHigh.setChecked(true);
                break;
        }
        switch (mCurrentTimer.vibrationStrength)
        {
            case 0:
                mVibrateOff.setChecked(true);
                break;
            case 1:
                mVibrateLow.setChecked(true);
                break;
            case 2:
                mVibrateMed.setChecked(true);
                break;
            case 3:
                mVibrateHigh.setChecked(true);
                break;
        }

        addOnCheckedListeners();
    }

    // Intent filter for broadcasts received by AlarmBoxService
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These strings are compared literally in mGattUpdateReceiver. An action added here
        // without a matching branch there is received but ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_SUBSCRIPTION_FINISHED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DEVICE_UNLOCKED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DEVICE_LOCKED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_ERROR");
        return intentFilter;
    }
}
