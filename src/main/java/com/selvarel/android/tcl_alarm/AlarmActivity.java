/*
 * Lets the user edit one alarm of an alarm box: its name, time, repeat days, chime, volume and
 * vibration. Every control edits the working copy mTempAlarm. The stored alarm is overwritten, and
 * all boxes are saved, only when the user leaves with Back or the action-bar home button; Cancel
 * and Delete finish without copying the edits. Once the BleSyncService binding completes, the
 * screen silences the box, repeats a fast-communication request every 25 seconds while visible,
 * and previews chime or vibration choices on the box. Every exit returns a DISCONNECTION_CODE: 0
 * saved or deleted, 1 cancelled, 2 connection lost.
 */
package com.selvarel.android.tcl_alarm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.util.ArrayList;
import java.util.Date;

public class AlarmActivity extends SelvarelActivity {

    private final static String TAG = AlarmActivity.class.getSimpleName();

    /**
     * Set only by onServiceConnected and cleared on service disconnection or in onDestroy. Every
     * call site except rFastConnection checks it for null first; rFastConnection only runs after
     * the service is set.
     */
    private BleSyncService mSyncService;

    /**
     * Intent extra keys the caller fills: the box address looked up in AlarmBoxManager, the index
     * into that box's alarm list (default 0), and the menu selector read into deleteCode.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_ALARM_NUM = "ALARM_NUM";
    public static final String EXTRAS_DELETE_ENABLED = "ALARM_DELETE_ENABLED";
    private int alarmNum;
    /**
     * mCurrentAlarm is the stored alarm from the box's list. mTempAlarm is a working copy built
     * from it that every control edits, and its values reach mCurrentAlarm only in the Back and
     * home handlers.
     */
    private AlarmObject mCurrentAlarm, mTempAlarm;
    private AlarmBox mCurrentAlarmBox;
    private TextView mNextAlarmTextView;
    private EditText mEditTextName;
    private TimePicker mTimePicker;
    /**
     * The day toggles are not in arrayButtons. They use click listeners, and their tags index
     * alarmDays from 0 for Sunday to 6 for Saturday.
     */
    private ToggleButton mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday;
    private ToggleButton mChime1, mChime2, mChime3, mChime4, mChime5, mChimeR;
    private ToggleButton mVolOff, mVolLow, mVolMed, mVolHigh;
    private ToggleButton mVibrateOff, mVibrateLow, mVibrateMed, mVibrateHigh;
    private Button mStopSound;
    /**
     * The fourteen chime, volume and vibration toggles, gathered so updateSettingButtons can
     * detach their listeners, clear them and re-check them as one set.
     */
    private ArrayList<ToggleButton> arrayButtons;

    /**
     * Menu selector from EXTRAS_DELETE_ENABLED: 0 picks the cancel menu, 1 the plain alarm menu,
     * and any other value the delete menu.
     */
    private int deleteCode;
    /**
     * mResetDemoRunnable returns the demo button to its idle state after 30 seconds.
     * rFastConnection reposts itself every 25 seconds on this handler while the app stays in the
     * foreground.
     */
    private Handler mHandler;
    private Runnable mResetDemoRunnable;
    private Runnable rFastConnection;

    /**
     * Days use click rather than checked-change, so the programmatic setChecked calls in onCreate
     * write nothing. A click stores the new state at the tag's index and refreshes the countdown
     * text.
     */
    private View.OnClickListener mToggleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int clickedDay = Integer.parseInt(v.getTag().toString());
            ToggleButton b = (ToggleButton) v;
            mTempAlarm.alarmDays[clickedDay] = b.isChecked();
            updateNextAlarmDateString();
        }
    };

    /**
     * Each setting toggle's tag holds group and value as two digits: tens 1 is chime, 2 volume, 3
     * vibration, and the units digit is the value. For example, tag 23 sets chimeVolume to 3 and
     * plays a preview, while tag 30 sets vibration off with no preview.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button,	boolean isChecked) {

            int buttonTag = Integer.parseInt(button.getTag().toString());

            if(buttonTag / 10 == 1){
                mTempAlarm.chimeId = buttonTag % 10;
                // The service is still null until onServiceConnected; the choice is kept without a demo.
                if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), mTempAlarm.chimeId, mTempAlarm.chimeVolume, 0, 0);
            } else if(buttonTag / 10 == 2) {
                // With vibration available, sound and vibration may not both be off. Choosing
                // volume 0 while strength is already 0 shows a dialog and leaves the value
                // unchanged. The tapped toggle has already flipped, so updateSettingButtons
                // redraws the groups from mTempAlarm before returning.
                if(mCurrentAlarmBox.hasVibration() && buttonTag % 10 == 0 && mTempAlarm.vibrationStrength == 0) {
                    new AlertDialog.Builder(AlarmActivity.this)
                            .setMessage(R.string.cannot_disable_both_sound_and_vibration)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    updateSettingButtons();
                    return;
                } else {
                    mTempAlarm.chimeVolume = buttonTag % 10;
                    if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), mTempAlarm.chimeId, mTempAlarm.chimeVolume, 0, 0);
                }
            } else if(buttonTag / 10 == 3) {
                // The same rule from the vibration side: off is refused while volume is already 0.
                if(mCurrentAlarmBox.hasVibration() && buttonTag % 10 == 0 && mTempAlarm.chimeVolume == 0) {
                    new AlertDialog.Builder(AlarmActivity.this)
                            .setMessage(R.string.cannot_disable_both_sound_and_vibration)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    updateSettingButtons();
                    return;
                } else {
                    mTempAlarm.vibrationStrength = buttonTag % 10;
                    // A vibration preview sends chime and volume as 0 and is skipped for strength
                    // 0, so choosing off plays nothing.
                    if(mTempAlarm.vibrationStrength > 0 && mSyncService != null) {
                        mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, mTempAlarm.vibrationId, mTempAlarm.vibrationStrength);
                    }
                }
            }

            // Chime and volume choices (tags below 30) with audible volume turn the button into a
            // stop control for 30 seconds. The pending reset is removed first, so each new choice
            // restarts the full 30 seconds and an earlier reset cannot fire early.
            if(buttonTag < 30 && mTempAlarm.chimeVolume > 0) {
                mStopSound.setText(R.string.stop_demo);
                mStopSound.setEnabled(true);
                mHandler.removeCallbacks(mResetDemoRunnable);
                mHandler.postDelayed(mResetDemoRunnable, 30000); //30 SECONDS
            }

            // The redraw makes each group act as a set of radio buttons: the chosen value stays
            // checked and the rest of its group is cleared.
            updateSettingButtons();
        }
    };

    private void removeOnCheckedListeners() {
        for(ToggleButton button : arrayButtons) {
            button.setOnCheckedChangeListener(null);
        }
    }

    private void addOnCheckedListeners() {
        for(ToggleButton button : arrayButtons) {
            button.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    private void updateSettingButtons() {
        // setChecked fires the checked-change listener, so without detaching, this redraw would
        // re-enter onCheckedChanged and send previews for every button it touches.
        removeOnCheckedListeners();

        // Every toggle is cleared first, so a group whose value falls outside its switch cases
        // shows nothing checked.
        for(ToggleButton button : arrayButtons) {
            button.setChecked(false);
        }

        // Chime values 0 to 4 select the five numbered chime buttons, and 5 selects mChimeR.
        switch(mTempAlarm.chimeId) {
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
            default:
                break;
        }

        // Volume and vibration strength both run from 0 (off) to 3 (high).
        switch(mTempAlarm.chimeVolume) {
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
            default:
                break;
        }

        switch(mTempAlarm.vibrationStrength) {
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
            default:
                break;
        }

        // Listeners are attached again only after all states are set, so the user's next tap is
        // the first event handled.
        addOnCheckedListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        final Intent intent = getIntent();

        // The box and alarm are fetched by address and index from the shared AlarmBoxManager. The
        // caller must pass an address the manager knows and an index inside that box's alarm list.
        AlarmBoxManager temp = AlarmBoxManager.get(this);
        mCurrentAlarmBox = temp.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        alarmNum = intent.getIntExtra(EXTRAS_ALARM_NUM, 0);
        mCurrentAlarm = mCurrentAlarmBox.getAlarms().get(alarmNum);

        // All edits go to this copy, so Cancel can finish without touching the stored alarm.
        mTempAlarm = new AlarmObject(mCurrentAlarm);

        ActionBar ab = getActionBar();
        ab.setCustomView(R.layout.view_actionbar_edittext_alarm);
        mEditTextName = (EditText) ab.getCustomView().findViewById(R.id.view_actionbar_edittext);
        mEditTextName.setText(mTempAlarm.name);
        // When the name field loses focus, the text is trimmed and an all-blank entry reverts to
        // the previous name. For example, " Wake up " is stored as "Wake up", while three spaces
        // keep the old name. The keyboard is then hidden.
        mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    String tempString = mEditTextName.getText().toString();
                    tempString = tempString.trim();
                    if(tempString.equals("")) {
                        tempString = mTempAlarm.name;
                    }
                    mEditTextName.setText(tempString);
                    mTempAlarm.name = tempString;

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                }
            }});
        // The keyboard's action key applies the same trim-and-revert rule and returns true to
        // consume the action.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String tempString = mEditTextName.getText().toString();
                tempString = tempString.trim();
                if(tempString.equals("")) {
                    tempString = mTempAlarm.name;
                }
                mEditTextName.setText(tempString);
                mTempAlarm.name = tempString;

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                return true;
            }});

        // Shows the up arrow, the custom name field and the home icon together.
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM| ActionBar.DISPLAY_SHOW_HOME);

        deleteCode = intent.getIntExtra(EXTRAS_DELETE_ENABLED, 0);

        mTimePicker = (TimePicker) findViewById(R.id.activity_alarm_timePicker);

        mSunday = (ToggleButton) findViewById(R.id.activity_alarm_sunday);
        mMonday = (ToggleButton) findViewById(R.id.activity_alarm_monday);
        mTuesday = (ToggleButton) findViewById(R.id.activity_alarm_tuesday);
        mWednesday = (ToggleButton) findViewById(R.id.activity_alarm_wednesday);
        mThursday = (ToggleButton) findViewById(R.id.activity_alarm_thursday);
        mFriday = (ToggleButton) findViewById(R.id.activity_alarm_friday);
        mSaturday = (ToggleButton) findViewById(R.id.activity_alarm_saturday);

        mNextAlarmTextView = (TextView) findViewById(R.id.activity_alarm_nextAlarmStringTextView);

        // The day toggles are filled from the stored alarm before their listeners are attached.
        boolean[] alarmDays = mCurrentAlarm.alarmDays;
        mSunday.setChecked(alarmDays[0]);
        mMonday.setChecked(alarmDays[1]);
        mTuesday.setChecked(alarmDays[2]);
        mWednesday.setChecked(alarmDays[3]);
        mThursday.setChecked(alarmDays[4]);
        mFriday.setChecked(alarmDays[5]);
        mSaturday.setChecked(alarmDays[6]);

        mSunday.setOnClickListener(mToggleClickListener);
        mMonday.setOnClickListener(mToggleClickListener);
        mTuesday.setOnClickListener(mToggleClickListener);
        mWednesday.setOnClickListener(mToggleClickListener);
        mThursday.setOnClickListener(mToggleClickListener);
        mFriday.setOnClickListener(mToggleClickListener);
        mSaturday.setOnClickListener(mToggleClickListener);

        arrayButtons = new ArrayList<ToggleButton>();

        // Each setting toggle gets a spoken description for accessibility. The medium buttons add
        // an extra word to their group's shared text.
        mChime1 = (ToggleButton) findViewById(R.id.activity_alarm_chime_1);
        mChime1.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime1);

        mChime2 = (ToggleButton) findViewById(R.id.activity_alarm_chime_2);
        mChime2.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime2);

        mChime3 = (ToggleButton) findViewById(R.id.activity_alarm_chime_3);
        mChime3.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime3);

        mChime4 = (ToggleButton) findViewById(R.id.activity_alarm_chime_4);
        mChime4.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime4);

        mChime5 = (ToggleButton) findViewById(R.id.activity_alarm_chime_5);
        mChime5.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime5);

        mChimeR = (ToggleButton) findViewById(R.id.activity_alarm_chime_6);
        mChimeR.setContentDescription(getString(R.string.sound) + " " + getString(R.string.access_random));
        arrayButtons.add(mChimeR);

        mVolOff = (ToggleButton) findViewById(R.id.activity_alarm_vol_off);
        mVolOff.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolOff);

        mVolLow = (ToggleButton) findViewById(R.id.activity_alarm_vol_low);
        mVolLow.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolLow);

        mVolMed = (ToggleButton) findViewById(R.id.activity_alarm_vol_med);
        mVolMed.setContentDescription(getString(R.string.access_sound_volume) + " " + getString(R.string.access_medium));
        arrayButtons.add(mVolMed);

        mVolHigh = (ToggleButton) findViewById(R.id.activity_alarm_vol_high);
        mVolHigh.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolHigh);

        mVibrateOff = (ToggleButton) findViewById(R.id.activity_alarm_vibration_off);
        mVibrateOff.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateOff);

        mVibrateLow = (ToggleButton) findViewById(R.id.activity_alarm_vibration_low);
        mVibrateLow.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateLow);

        mVibrateMed = (ToggleButton) findViewById(R.id.activity_alarm_vibration_med);
        mVibrateMed.setContentDescription(getString(R.string.access_vibration_strength) + " " + getString(R.string.access_medium));
        arrayButtons.add(mVibrateMed);

        mVibrateHigh = (ToggleButton) findViewById(R.id.activity_alarm_vibration_high);
        mVibrateHigh.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateHigh);

        mStopSound = (Button) findViewById(R.id.activity_alarm_soundDemoStopButton);
        // The stop button starts disabled and is enabled only by a chime or volume choice in
        // onCheckedChanged.
        mStopSound.setEnabled(false);
        mStopSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping cancels the pending 30-second reset, restores the button at once and
                // sends an all-zero preview to silence the box.
                mHandler.removeCallbacks(mResetDemoRunnable);
                resetStopDemoButton();
                if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, 0, 0);
            }
        });

        // The handler and both runnables are created before anything can run them.
        // onCheckedChanged is not attached until updateSettingButtons below, and rFastConnection
        // first runs from onServiceConnected or onResume.
        mHandler = new Handler();
        mResetDemoRunnable = new Runnable() {
            public void run() {
                resetStopDemoButton();
            }
        };

        rFastConnection = new Runnable() {
            public void run() {
                // The loop ends once MyApplication reports the app went to the background.
                // Otherwise it requests fast communication and schedules the next run 25 seconds
                // later.
                if(!((MyApplication)getApplication()).wasInBackground) {
                    mSyncService.startFastCommunicationsSync(mCurrentAlarmBox.getAddress());
                    mHandler.postDelayed(rFastConnection, 25000); //25 SECONDS
                }
            }
        };

        // Boxes without vibration hide the vibration row and the volume-off button, and a stored
        // volume of 0 is raised to 1. This keeps sound from being off with no vibration to replace
        // it.
        if(!mCurrentAlarmBox.hasVibration()) {
            RelativeLayout vibLayout = (RelativeLayout) findViewById(R.id.activity_alarm_vibrationLayout);
            vibLayout.setVisibility(View.GONE);
            mVolOff.setVisibility(View.GONE);
            if(mTempAlarm.chimeVolume == 0) {
                mTempAlarm.chimeVolume = 1;
            }
        }

        // Drawn after the volume adjustment, so the buttons show the value in effect.
        updateSettingButtons();

        // The picker is set before its listener is attached, so these calls do not pass through
        // onTimeChanged.
        mTimePicker.setCurrentHour(mCurrentAlarm.alarmHour);
        mTimePicker.setCurrentMinute(mCurrentAlarm.alarmMin);

        // Each time change updates the working copy and the countdown text.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mTempAlarm.alarmHour = hourOfDay;
                mTempAlarm.alarmMin = minute;
                updateNextAlarmDateString();
            }
        });

        // Computes the countdown once for the initial values, since no listener has fired yet.
        updateNextAlarmDateString();

        // Binding is asynchronous: mSyncService stays null until onServiceConnected, which then
        // silences the box and starts the fast-communication loop.
        final Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        bindService(syncServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        // A return from the background sends the user to DeviceListActivity.
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of it in the
        // task.
        if(((MyApplication) this.getApplication()).wasInBackground)
        {
            Log.d(TAG, "launching from BACKGROUND");
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
        // Registered here and unregistered in onPause, which keeps the pair balanced across every
        // resume and pause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // The fast-communication loop that onPause removed starts again once the service is bound.
        if (mSyncService != null) rFastConnection.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen sends an all-zero preview to stop any sound or vibration and cancels
        // both timers. The service can still be null if onPause comes before onServiceConnected.
        if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, 0, 0);
        mHandler.removeCallbacks(mResetDemoRunnable);
        // Removing rFastConnection stops the 25-second loop while the screen is hidden.
        mHandler.removeCallbacks(rFastConnection);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate. Clearing the field afterwards makes the null
        // checks skip the released service.
        unbindService(mServiceConnection);
        mSyncService = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(deleteCode == 0) {
            getMenuInflater().inflate(R.menu.menu_alarm_cancel, menu);
        } else if(deleteCode == 1) {
            getMenuInflater().inflate(R.menu.menu_alarm, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_alarm_delete, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Cancel finishes with code 1 and never copies mTempAlarm into the stored alarm, so the
        // edits are dropped.
        if (id == R.id.menu_alarm_cancelChanges) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            data.putExtra("DISCONNECTION_CODE", 1);
            finish();
        } else if (id == R.id.menu_alarm_deleteAlarm) {
            // Delete removes the alarm at alarmNum from the box and returns code 0, the same code
            // as a normal save.
            mCurrentAlarmBox.deleteAlarmAtIndex(alarmNum);
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            data.putExtra("DISCONNECTION_CODE", 0);
            finish();
        } else {
            // Other items, including home, are passed to the base class; the save on home is done
            // in onMenuItemSelected.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Ends the screen with code 2 when the connection to this box is lost, without saving the
     * edits.
     */
    private void disconnected() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        data.putExtra("DISCONNECTION_CODE", 2);
        finish();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is obtained through its local binder, which only works when it runs in
            // this process.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            // On connection, the box is told to silence its alarm and the local beeping flag is
            // cleared to match.
            mSyncService.startSilenceAlarmSync(mCurrentAlarmBox.getAddress());
            mCurrentAlarmBox.mAlarmBeeping = false;
            // Removing any queued run first keeps a single fast-communication loop if the service
            // connects again.
            mHandler.removeCallbacks(rFastConnection);
            rFastConnection.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    // Closes the screen when the Service reports a connection error or disconnection for this alarm box.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The address extra must be present. Broadcasts for other boxes and sync-success
            // broadcasts are ignored, and only an error or a disconnection closes the screen.
            final String address = intent.getStringExtra("DEVICE_ADDRESS");

            // Addresses are compared ignoring case.
            if(address.equalsIgnoreCase(mCurrentAlarmBox.getAddress())
                    && !"com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    disconnected();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    disconnected();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back commits the edits. clearFocus runs first so the name focus listener writes any
        // pending name into mTempAlarm before it is copied, and the picker takes a typed time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "back key");
            if(mEditTextName.hasFocus()) {
                mEditTextName.clearFocus();
            }
            mTimePicker.clearFocus();
            // Every edited field is copied into the stored alarm. Then alarmTime is recomputed
            // from the copied values, and the alarm is switched on whatever its previous state.
            mCurrentAlarm.alarmHour = mTempAlarm.alarmHour;
            mCurrentAlarm.alarmMin = mTempAlarm.alarmMin;
            mCurrentAlarm.alarmDays = mTempAlarm.alarmDays;
            mCurrentAlarm.chimeId = mTempAlarm.chimeId;
            mCurrentAlarm.chimeVolume = mTempAlarm.chimeVolume;
            mCurrentAlarm.vibrationId = mTempAlarm.vibrationId;
            mCurrentAlarm.vibrationStrength = mTempAlarm.vibrationStrength;
            mCurrentAlarm.alarmTime = mCurrentAlarm.dateForNextAlarmTrigger();
            mCurrentAlarm.alarmOn = true;
            mCurrentAlarm.name = mTempAlarm.name;

            // Saves all boxes through the manager, not only the current one, and returns code 0.
            AlarmBoxManager.get(this).saveAlarmBoxes();

            Intent data = new Intent();
            setResult(RESULT_OK, data);
            data.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home button commits in the same way as Back: focus is cleared, the working copy's
        // fields are copied over, the trigger time is recomputed, the alarm is turned on and all
        // boxes are saved.
        if(item.getItemId() == android.R.id.home) {
            Log.d(TAG, "home button");
            if(mEditTextName.hasFocus()) {
                mEditTextName.clearFocus();
            }
            mTimePicker.clearFocus();
            mCurrentAlarm.alarmHour = mTempAlarm.alarmHour;
            mCurrentAlarm.alarmMin = mTempAlarm.alarmMin;
            mCurrentAlarm.alarmDays = mTempAlarm.alarmDays;
            mCurrentAlarm.chimeId = mTempAlarm.chimeId;
            mCurrentAlarm.chimeVolume = mTempAlarm.chimeVolume;
            mCurrentAlarm.vibrationId = mTempAlarm.vibrationId;
            mCurrentAlarm.vibrationStrength = mTempAlarm.vibrationStrength;
            mCurrentAlarm.alarmTime = mCurrentAlarm.dateForNextAlarmTrigger();
            mCurrentAlarm.alarmOn = true;
            mCurrentAlarm.name = mTempAlarm.name;

            AlarmBoxManager.get(this).saveAlarmBoxes();

            Intent data = new Intent();
            setResult(RESULT_OK, data);
            data.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Returns the demo button to its idle, disabled state with the sound label. Called by the
     * 30-second timer and by the stop click.
     */
    private void resetStopDemoButton() {
        mStopSound.setEnabled(false);
        mStopSound.setText(R.string.sound);
    }

    private void updateNextAlarmDateString() {
        // The next trigger is also stored in the working copy, so its alarmTime stays current
        // while editing.
        Date nextAlarmDate = mTempAlarm.dateForNextAlarmTrigger();
        mTempAlarm.alarmTime = nextAlarmDate;
        Date nowDate = new Date();

        // Integer division drops the milliseconds.
        long alarmDiffSec = (nextAlarmDate.getTime() - nowDate.getTime())/1000;

        // The seconds are truncated to a whole minute, then one minute is added.
        alarmDiffSec = alarmDiffSec - (alarmDiffSec % 60) + 60; //make exact to nearest min plus one minute to account for the display of the time selected on the time picker

        // For a trigger 1 day, 2 hours, 5 minutes and 30 seconds ahead, 93930 s becomes 93930 - 30
        // + 60 = 93960. That gives days 93960/86400 = 1, hours (93960/3600)%24 = 26%24 = 2 and
        // minutes (93960/60)%60 = 1566%60 = 6. A trigger 59 s away becomes 60, shown as 0 hours
        // and 1 minute.
        int diffInMin = (int) (alarmDiffSec/60)%60, diffInHours = (int) ((alarmDiffSec/3600)%24), diffInDays = (int) (alarmDiffSec/86400);

        String nextAlarmString = getString(R.string.next_alarm_in);

        // Days are shown only when there is at least one. Hours and minutes are always shown, and
        // a value of 0 uses the plural string.
        if(diffInDays > 0) {
            if(diffInDays > 1) {
                nextAlarmString = nextAlarmString + " " + diffInDays + " " + getString(R.string.days) + ",";
            } else {
                nextAlarmString = nextAlarmString + " " + diffInDays + " " + getString(R.string.day) + ",";
            }
        }

        if(diffInHours == 1) {
            nextAlarmString = nextAlarmString + " " + diffInHours + " " + getString(R.string.hour) + ",";
        } else {
            nextAlarmString = nextAlarmString + " " + diffInHours + " " + getString(R.string.hours) + ",";
        }

        if(diffInMin == 1) {
            nextAlarmString = nextAlarmString + " " + diffInMin + " " + getString(R.string.minute);
        } else {
            nextAlarmString = nextAlarmString + " " + diffInMin + " " + getString(R.string.minutes);
        }

        // The ending character from resources closes the sentence.
        nextAlarmString = nextAlarmString + getString(R.string.ENDING_CHARACTER);

        mNextAlarmTextView.setText(nextAlarmString);
    }

    /**
     * Covers all three service actions, including sync success, which onReceive then ignores.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");
        return intentFilter;
    }
}
