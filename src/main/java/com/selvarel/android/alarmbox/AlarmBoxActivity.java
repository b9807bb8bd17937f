/*
 * Shows one saved alarm box as a sectioned list of alarms, a timer and, on LCD boxes, current
 * conditions, and drives its Bluetooth LE session through a bound AlarmBoxService. The connection
 * moves forward on broadcasts: connected, a delayed service discovery, notification subscription,
 * an access-code write, and then, once the box reports unlocked, a chained sync. In that sync
 * startNextSync runs the first step whose flag on the AlarmBox is still set, and each confirming
 * broadcast clears that flag and calls startNextSync again. List taps, switches, deletes and child
 * screens either start a partial sync or set a flag that is acted on after rebinding. The service
 * is bound and the receiver registered only from onResume to onPause, so mAlarmBoxService is null
 * while the screen is paused, and the result handed back to the caller carries a
 * DISCONNECTION_CODE.
 */
package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.alarmBox.AlarmObject;
import com.selvarel.android.alarmbox.alarmBox.TimerObject;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Expects EXTRAS_DEVICE_ADDRESS to name a box that AlarmBoxManager already holds, because onCreate
 * reads that box's name straight away with no null check.
 */
public class AlarmBoxActivity extends Activity {
    private static final String TAG = AlarmBoxActivity.class.getSimpleName();

    /**
     * Request codes for child screens; onActivityResult branches on the first three, and a
     * REQUEST_CODE_CONDITIONS result matches none of its branches.
     */
    public final static int REQUEST_CODE_ALARM = 1;
    public static final int REQUEST_CODE_TIMER = 2;
    public static final int REQUEST_CODE_ALARM_SETTINGS = 3;
    public static final int REQUEST_CODE_CONDITIONS = 4;
    public static final String EXTRAS_DEVICE = "BLUETOOTH_DEVICE";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Read with a default of true, so a caller that omits it gets the pairing text and
     * delete-on-failure behaviour.
     */
    public static final String EXTRAS_FIRST_CONNECTION = "FIRST_CONNECTION";

    /**
     * Cap on alarms for boxes without an LCD; once a box holds this many, the list drops its "new
     * alarm" row and every later row moves up by one.
     */
    private final int MAX_ALARMS = 7;

    private AlarmBox mCurrentAlarmBox;
    private BluetoothDevice mCurrentDevice;
    private EditText mEditTextName;
    /**
     * Picks the wording of the connecting dialog and decides whether leaving before any sync
     * completes deletes the box from AlarmBoxManager.
     */
    private boolean mFirstConnection;
    /**
     * Replaced by each connect or sync dialog; startNextSync and the exit paths always act on the
     * most recent one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Becomes true only in syncSuccessful, after any completed sync, whether full or partial.
     */
    private boolean mConnectionSuccessful = false;
    private Handler handler;
    /**
     * Posted 4000 ms after a connect broadcast; it reposts itself every 4000 ms while the service
     * is unbound, so every exit path must remove it.
     */
    private Runnable discoverServicesRunnable;
    private TextView mTextViewBattery;
    private ImageView mImageViewBattery;
    private ListView mListView;
    private AlarmBoxDetailAdapter mAdapter;
    private AlarmBoxService mAlarmBoxService;
    /**
     * Set by onActivityResult, which runs before onResume rebinds the service; onServiceConnected
     * consumes them once the link is known to be up.
     */
    private boolean syncAlarms = false;
    private boolean syncAlarmSettings = false;
    /**
     * True between a reset of a running timer and the next write confirmation; while it is set,
     * timer position broadcasts are ignored.
     */
    private boolean mTimerResetPending = false;
    /**
     * Counts valid history records in the current batch; startNextSync zeroes it when the
     * conditions-data step begins.
     */
    private int mConditionsReceived;

    /**
     * Only toggles the percentage text; the battery icon is always shown, and onResume sets this
     * back to hidden.
     */
    private boolean batteryLevelVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_box);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);

        final Intent intent = getIntent();
        final AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The address extra is the key into AlarmBoxManager; the returned box is shared with the
        // manager, so edits made here are what saveAlarmBoxes later writes.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
        mFirstConnection = intent.getBooleanExtra(EXTRAS_FIRST_CONNECTION, true);

        mEditTextName = (EditText)findViewById(R.id.alarmbox_activity_nameEditText);
        mEditTextName.setText(mCurrentAlarmBox.getName());
        // Losing focus commits the name after trimming; blank input keeps the old name. Example: "
        // Kitchen " becomes "Kitchen", and "   " restores the previous name.
        mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String tempString = mEditTextName.getText().toString();
                    tempString = tempString.trim();
                    if (tempString.equals("")) {
                        tempString = mCurrentAlarmBox.getName();
                    }
                    mEditTextName.setText(tempString);
                    mCurrentAlarmBox.setName(tempString);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                }
            }
        });

        // The editor action commits the name the same way and returns true, which consumes the
        // action so the default IME handling does not also run.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String tempString = mEditTextName.getText().toString();
                tempString = tempString.trim();
                if (tempString.equals("")) {
                    tempString = mCurrentAlarmBox.getName();
                }
                mEditTextName.setText(tempString);
                mCurrentAlarmBox.setName(tempString);
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                return true;
            }
        });

        mTextViewBattery = (TextView)findViewById(R.id.alarmbox_activity_batteryTextView);
        mImageViewBattery = (ImageView)findViewById(R.id.alarmbox_activity_batteryImage);
        final RelativeLayout batteryLayout = (RelativeLayout)findViewById(R.id.alarmbox_activity_batteryLayout);
        // A tap on the battery area flips the flag and redraws, so repeated taps show and hide the
        // percentage.
        batteryLayout.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 batteryLevelVisible = !batteryLevelVisible;
                                                 updateDisplay();
                                             }
                                         }
        );
        // The adapter holds no data of its own; every call reads mCurrentAlarmBox directly, so
        // notifyDataSetChanged is enough to reflect edits.
        mListView = (ListView)findViewById(R.id.alarmBox_listView);
        mAdapter = new AlarmBoxDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mClickListener);
        // Long-press menus come from onCreateContextMenu, which relies on this registration to get
        // AdapterContextMenuInfo for the list.
        registerForContextMenu(mListView);

        // Both dialogs are indeterminate and cancelable. Cancelling one disconnects and finishes
        // with code 0, which also deletes a new box that never synced.
        if (mFirstConnection) {
            mProgressDialog = ProgressDialog.show(this,getString(R.string.connecting),
                    getString(R.string.pairing_attempt),true,true,new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG,"connection canceled");
                            backAndDisconnect();
                        }
                    });
        } else {
            mProgressDialog = ProgressDialog.show(this,getString(R.string.connecting),
                    getString(R.string.connecting_attempt),true,true,new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG,"connection canceled");
                            backAndDisconnect();
                        }
                    });
        }

        // The handler is created on the main thread, so the runnable and the receiver callbacks
        // run on the same thread and need no locking around the shared fields.
        handler = new Handler();
        discoverServicesRunnable = new Runnable() {
            @Override
            public void run() {
                // While the screen is left it is unbound, and the broadcasts that go on from
                // discovery would be missed; discovery waits until onResume has bound it again.
                if (mAlarmBoxService == null) {
                    handler.postDelayed(this, 4000);
                    return;
                }
                // The return value of discoverServices is only logged; the next step starts when
                // the services-discovered broadcast arrives.
                Log.i(TAG,"Attempting to start service discovery"
                        + mAlarmBoxService.discoverServices());
            }
        };

    }

    @Override
    protected void onResume() {
        // Binding alone would end the service when onPause unbinds; calling startService as well
        // keeps it running across child screens, so the BLE link survives while this screen is
        // paused.
        super.onResume();

        //connect to ble service
        Intent gattServiceIntent = new Intent(this, AlarmBoxService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        startService(gattServiceIntent);
        // From API 33 on a receiver must state whether it is exported; this one is not, so only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        // Redraws the rows and battery from the box's current fields, for instance after a child
        // screen returns.
        mAdapter.notifyDataSetChanged();
        batteryLevelVisible = false;
        updateDisplay();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume. Nulling the service reference makes the discovery runnable wait and
        // lets onServiceConnected treat the next bind as fresh.
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mAlarmBoxService = null;

        //save values in edittext boxes
        String tempString = mEditTextName.getText().toString();
        tempString = tempString.trim();
        if (tempString.equals("")) {
            tempString = mCurrentAlarmBox.getName();
        }
        mEditTextName.setText(tempString);
        mCurrentAlarmBox.setName(tempString);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable stops a pending discovery from firing after the screen is gone.
        super.onDestroy();
        // A discovery still waiting for the screen's return goes with it.
        handler.removeCallbacks(discoverServicesRunnable);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult:" + requestCode );
        int code = data.getIntExtra("DISCONNECTION_CODE",0);
        if (requestCode == REQUEST_CODE_ALARM) {
            if (resultCode == Activity.RESULT_OK) {
                //start alarm sync
                if (code == 0) {
                    syncAlarms = true;
                } else {
                    remoteDisconnection();
                }
            }
        } else if (requestCode == REQUEST_CODE_TIMER) {
            if (code != 0) {
                remoteDisconnection();
            }
        } else if (requestCode == REQUEST_CODE_ALARM_SETTINGS) {
            if (code == 0) {
                syncAlarmSettings = true;
            } else {
                remoteDisconnection();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAndDisconnect();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * User-initiated exit, reported as code 0. The pending discovery is removed before
     * disconnecting so it cannot fire after the link is closed.
     */
    private void backAndDisconnect() {
        handler.removeCallbacks(discoverServicesRunnable);
        mAlarmBoxService.disconnect();
        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE",0);
        setResult(Activity.RESULT_OK, intent);
        popAndCheckAlarmBoxList();
    }

    /**
     * Reached after the box reports it is still locked, once the receiver has already
     * disconnected; reported as code 3.
     */
    private void unlockingFailed() {
        mProgressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE", 3);
        setResult(Activity.RESULT_OK, intent);
        popAndCheckAlarmBoxList();
    }

    /**
     * Link lost, reported as code 2. It is used both for the DISCONNECTED broadcast and for a
     * child screen's nonzero code.
     */
    private void remoteDisconnection() {
        mProgressDialog.dismiss();
        handler.removeCallbacks(discoverServicesRunnable);
        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE", 2);
        setResult(Activity.RESULT_OK, intent);
        popAndCheckAlarmBoxList();
    }

    /**
     * GATT failure, reported as code 1; like the other exits, it goes through
     * popAndCheckAlarmBoxList.
     */
    private void gattError() {
        mProgressDialog.dismiss();
        handler.removeCallbacks(discoverServicesRunnable);
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        intent.putExtra("DISCONNECTION_CODE",1);
        popAndCheckAlarmBoxList();
    }

    /**
     * A box added on this first connection that never completed a sync is deleted from
     * AlarmBoxManager before finishing, so a failed pairing leaves no entry behind; boxes that
     * connected before are always kept.
     */
    private void popAndCheckAlarmBoxList() {
        //If this was a new connection and unsuccessful, remove from devicelist
        if (mFirstConnection && !mConnectionSuccessful){
            AlarmBoxManager tempManager = AlarmBoxManager.get(this);
            tempManager.deleteAlarmBox(mCurrentAlarmBox);
        }
        finish();
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        // The cast holds because the menu is registered only on the ListView, whose long presses
        // supply AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Row 0 is the alarm header and rows 1 to alarm count are alarms, so only those rows offer
        // delete. LCD boxes keep their five fixed alarm rows, so they offer none.
        if (!mCurrentAlarmBox.hasLCD() && position <= mCurrentAlarmBox.getAlarms().size() && position != 0)
        {getMenuInflater().inflate(R.menu.menu_context_delete, menu);}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_action_delete:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int alarmToDelete = info.position - 1;
                if (alarmToDelete < mCurrentAlarmBox.getAlarms().size()) {
                    mCurrentAlarmBox.deleteAlarmAtIndex(alarmToDelete);
                    mAdapter.notifyDataSetChanged();
                    startAlarmSync();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alarm_box, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backAndDisconnect();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent intentTransition = new Intent(this,AlarmBoxSettingsActivity.class);
            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
            startActivityForResult(intentTransition, REQUEST_CODE_ALARM_SETTINGS);
        }
        return super.onMenuItemSelected(featureId,item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Claims the settings item so the default options handling does nothing further with it.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The percentage text is always refreshed, even while hidden, so showing it needs no extra
     * work. Icon bands: above 60 is green, 11 to 60 is orange, and 10 or less is red; for example,
     * 60 shows orange.
     */
    private void updateDisplay() {
        //update battery info
        mTextViewBattery.setText(mCurrentAlarmBox.getBatteryLevel() + "%");
        if (batteryLevelVisible) {
            mTextViewBattery.setVisibility(View.VISIBLE);
        } else {
            mTextViewBattery.setVisibility(View.INVISIBLE);
        }
        if (mCurrentAlarmBox.getBatteryLevel() > 60) {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_green);
        } else if (mCurrentAlarmBox.getBatteryLevel() > 10) {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_orange);
        } else {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_red);
        }

    }

    /**
     * Maps list rows to layouts by box type. Without an LCD the rows are the alarm header, one row
     * per alarm, an optional new-alarm row, the timer header and the timer. With an LCD, rows 1 to
     * 5 are fixed alarm rows, followed by timer header 6, timer 7, conditions header 8 and
     * conditions 9.
     */
    private class AlarmBoxDetailAdapter extends BaseAdapter {
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_ALARM = 1;
        public static final int TYPE_ALARM_NEW = 2;
        public static final int TYPE_TIMER = 3;
        public static final int TYPE_CONDITIONS = 4;

        /**
         * Five matches the five TYPE_ constants, so ListView only hands back a recycled row of the
         * same type, which keeps the tag casts in getView valid.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // The empty branches are the header rows, which keep TYPE_SECTION_HEADER. Example
            // without an LCD and 3 alarms: rows 1 to 3 are alarms, 4 is new, 5 is a header and 6
            // is the timer. With 7 alarms: rows 1 to 7 are alarms, 8 is a header and 9 is the
            // timer.
            int returnType = TYPE_SECTION_HEADER;
            //rows:
            // 0 - header
            // 1 - alarm#1
            // 2 - alarm#n
            // 3 - alarm#new
            // 4 - header
            // 5 - timer
            if (position != 0) {
                int alarmCount = mCurrentAlarmBox.getAlarms().size();
                if (mCurrentAlarmBox.hasLCD()) {
                    if (position <= 5) {
                        returnType = TYPE_ALARM;
                    } else if (position == 6) {

                    } else if (position == 7) {
                        returnType = TYPE_TIMER;
                    } else if (position == 8) {

                    } else if (position == 9) {
                        returnType = TYPE_CONDITIONS;
                    }
                } else {
                    if (position <= alarmCount ) {
                        returnType = TYPE_ALARM;
                    } else if (alarmCount < MAX_ALARMS) {
                        if (position == alarmCount + 1) {
                            returnType = TYPE_ALARM_NEW;
                        } else if (position == alarmCount + 2) {

                        } else if (position == alarmCount + 3) {
                            returnType = TYPE_TIMER;
                        }
                    } else {
                        if (position == alarmCount + 1) {

                        } else if (position == alarmCount + 2) {
                            returnType = TYPE_TIMER;
                        }
                    }
                }

            }
            return returnType;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean itemEnabled;
            int type = getItemViewType(position);
            if (type == TYPE_SECTION_HEADER) {
                itemEnabled = false;
            } else {
                itemEnabled = true;
            }
            return itemEnabled;
        }


        @Override
        public int getCount() {
            //items:
            // 2 - headers
            // 1 - timer
            // AlarmCount
            // 1 - alarm_new_button, below MAX_ALARMS alarms
            // LCD: 5 alarms, no new button, 1 more header and 1 conditions
            int numItems = 2 + 1 + mCurrentAlarmBox.getAlarms().size();
            if (mCurrentAlarmBox.hasLCD()) {
                numItems = numItems + 1 + 1;
            } else if (mCurrentAlarmBox.getAlarms().size() < MAX_ALARMS) {
                numItems++;
            }
            return numItems;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is what the click listener receives as its
            // last argument.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New holders are created on every call but replaced by the tagged holder when a view
            // is recycled. Header rows keep no holder and look up their text view each time.
            final int type = getItemViewType(position);
            ViewHolder viewHolder = new ViewHolder();
            ViewHolderTimer viewHolderTimer = new ViewHolderTimer();
            ViewHolderConditions viewHolderConditions = new ViewHolderConditions();
            if (convertView == null) {
                if (type == TYPE_SECTION_HEADER) {
                    convertView = getLayoutInflater().inflate(R.layout.list_header,
                            parent, false);
                } else if (type == TYPE_ALARM) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_alarm, parent, false);
                    viewHolder.alarmName = (TextView) convertView.findViewById(
                            R.id.alarm_list_item_alarmNameTextView);
                    viewHolder.alarmTime = (TextView) convertView.findViewById(
                            R.id.alarm_list_item_alarmTimeTextView);
                    viewHolder.alarmDays = (TextView) convertView.findViewById(
                            R.id.alarm_list_item_alarmDaysTextView);
                    viewHolder.alarmSwitch = (Switch) convertView.findViewById(
                            R.id.alarm_list_item_switch);
                    convertView.setTag(viewHolder);
                } else if (type == TYPE_ALARM_NEW) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_alarm_new,
                            parent, false);
                } else if (type == TYPE_TIMER) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_timer, parent, false);
                    viewHolderTimer.timerText = (TextView) convertView.findViewById(R.id.list_item_timer_textView);
                    viewHolderTimer.startButton = (Button) convertView.findViewById(R.id.list_item_timer_startButton);
                    viewHolderTimer.resetButton = (Button) convertView.findViewById(R.id.list_item_timer_resetButton);
                    convertView.setTag(viewHolderTimer);
                } else if (type == TYPE_CONDITIONS) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_conditions, parent, false);
                    viewHolderConditions.tempText = (TextView) convertView.findViewById(R.id.list_item_conditions_tempTextView);
                    viewHolderConditions.humidityText = (TextView) convertView.findViewById(R.id.list_item_conditions_humidityTextView);
                    convertView.setTag(viewHolderConditions);
                }
            } else {
                if (type == TYPE_ALARM) {
                    viewHolder = (ViewHolder)convertView.getTag();
                } else if (type == TYPE_TIMER) {
                    viewHolderTimer = (ViewHolderTimer)convertView.getTag();
                } else if (type == TYPE_CONDITIONS) {
                    viewHolderConditions = (ViewHolderConditions)convertView.getTag();
                }

            }
            int alarmCount = mCurrentAlarmBox.getAlarms().size();
            if (type == TYPE_SECTION_HEADER) {
                //handle headers
                TextView header = (TextView)convertView.findViewById(R.id.list_header_textView);
                // A recycled header still shows its previous text, so it is cleared first. The
                // three timer-header cases match where getItemViewType places the timer header for
                // each box type.
                header.setText("");
                if (position == 0) {
                    header.setText(getString(R.string.alarm));
                } else if (mCurrentAlarmBox.hasLCD() && position == 6 ||
                        !mCurrentAlarmBox.hasLCD() && alarmCount < MAX_ALARMS && position == alarmCount + 2 ||
                        !mCurrentAlarmBox.hasLCD() && alarmCount == MAX_ALARMS && position == alarmCount + 1) {
                    header.setText(getString(R.string.timer));
                } else if (mCurrentAlarmBox.hasLCD() && position == 8) {
                    header.setText(getString(R.string.conditions));
                }

            } else if (type == TYPE_ALARM) {
                // Row 1 shows alarm index 0, and so on; alarm rows always come straight after row
                // 0.
                final AlarmObject currentAlarm =
                        mCurrentAlarmBox.getAlarms().get(position - 1);
                viewHolder.row = position;
                viewHolder.alarmName.setText(currentAlarm.name);
                viewHolder.alarmDays.setText(alarmDaysToString(currentAlarm.alarmDays));

                SimpleDateFormat sdf;
                String formatString;

                // The box's own 24-hour setting picks the pattern, not the phone's. Example: 07:05
                // shows as "7:05", or as "7:05 AM" in the 12-hour pattern.
                if (mCurrentAlarmBox.mTimeFormat24) {
                    formatString = "H:mm";
                } else {
                    formatString = "h:mm a";
                }
                sdf = new SimpleDateFormat(formatString, Locale.getDefault());

                viewHolder.alarmTime.setText((sdf.format(currentAlarm.alarmTime)));

                //remove the listener so you don't get an infinite pingpong
                viewHolder.alarmSwitch.setOnCheckedChangeListener(null);
                viewHolder.alarmSwitch.setChecked(currentAlarm.alarmOn);
                viewHolder.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                // The row number travels on the switch's tag because mSwitchListener gets only the
                // button, and it converts the number back to an alarm index.
                viewHolder.alarmSwitch.setTag(Integer.valueOf(position));
            } else if (type == TYPE_TIMER) {
                final TimerObject timerObject = mCurrentAlarmBox.getTimer();

                // Both buttons share one listener, which tells them apart by parsing each view's
                // tag as 0 for start/stop or 1 for reset.
                viewHolderTimer.startButton.setOnClickListener(mTimerButtonListener);
                viewHolderTimer.resetButton.setOnClickListener(mTimerButtonListener);

                // A zero duration hides both buttons. Otherwise reset appears only once the
                // remaining time differs from the full duration. A running or finished timer shows
                // the computed remaining time with a stop label; an idle one shows start with its
                // stored remaining or full duration.
                if (timerObject.timerDuration == 0) {
                    viewHolderTimer.startButton.setVisibility(View.INVISIBLE);
                    viewHolderTimer.resetButton.setVisibility(View.INVISIBLE);
                    viewHolderTimer.timerText.setText(timerObject.stringForTimerDuration());
                } else {
                    viewHolderTimer.startButton.setVisibility(View.VISIBLE);
                    if (timerObject.timerDuration != timerObject.timerDurationRemaining) {
                        viewHolderTimer.resetButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderTimer.resetButton.setVisibility(View.INVISIBLE);
                    }
                    if (!timerObject.timerRunning && !timerObject.timerFinished) {
                        viewHolderTimer.startButton.setText(R.string.start);
                        if (timerObject.timerDuration != timerObject.timerDurationRemaining) {
                            viewHolderTimer.timerText.setText(timerObject.stringForTimerDurationRemaining());
                        } else {
                            viewHolderTimer.timerText.setText(timerObject.stringForTimerDuration());
                        }
                    } else {
                        viewHolderTimer.timerText.setText(timerObject.stringForTimerDurationRemainingComputed());
                        viewHolderTimer.startButton.setText(R.string.stop);
                    }

                }
            } else if (type == TYPE_CONDITIONS) {
                String tempString;
                // Readings outside -30 to 70 °C show as bounds; -22 °F and 158 °F are those same
                // limits converted. Inside the range one decimal is shown, and String.format uses
                // the default locale's decimal separator.
                if (mCurrentAlarmBox.mCurrentTempC < -30) {
                    if (mCurrentAlarmBox.mTempUnitsC) {
                        tempString = "<-30" + "\u00B0" + "C";
                    } else {
                        tempString = "<-22" + "\u00B0" + "F";
                    }
                } else if (mCurrentAlarmBox.mCurrentTempC > 70) {
                    if (mCurrentAlarmBox.mTempUnitsC) {
                        tempString = ">70" + "\u00B0" + "C";
                    } else {
                        tempString = ">158" + "\u00B0" + "F";
                    }
                } else if (mCurrentAlarmBox.mTempUnitsC) {
                    tempString = String.format("%.1f\u00B0C",mCurrentAlarmBox.mCurrentTempC);
                } else {
                    tempString = String.format("%.1f\u00B0F",
                            DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC));
                }
                viewHolderConditions.tempText.setText(tempString);

                // Example: 45 shows "45%". Anything below 5 shows "<5%", anything above 100 shows
                // dashes, and a reading above 99 up to 100 shows ">99%".
                if (mCurrentAlarmBox.mCurrentHumidity < 5) {
                    tempString = "<5%";
                } else if (mCurrentAlarmBox.mCurrentHumidity > 100) {
                    tempString  = "- -";
                } else if (mCurrentAlarmBox.mCurrentHumidity > 99) {
                    tempString  = ">99%";
                } else {
                    tempString  = mCurrentAlarmBox.mCurrentHumidity  + "%";
                }
                viewHolderConditions.humidityText.setText(tempString);

            }
            return convertView;
        }

        /**
         * Child views of an alarm row, stored as the row's tag when the row is first inflated.
         */
        private class ViewHolder {
            int row;
            TextView alarmName;
            TextView alarmTime;
            TextView alarmDays;
            Switch alarmSwitch;
        }

        /**
         * Child views of the timer row, looked up once per inflated row.
         */
        private class ViewHolderTimer {
            int row;
            TextView timerText;
            Button startButton;
            Button resetButton;
        }

        /**
         * Child views of the conditions row, shown only on LCD boxes.
         */
        private class ViewHolderConditions {
            int row;
            TextView tempText;
            TextView humidityText;
        }
    }

    /**
     * Index 0 is Sunday and index 6 is Saturday, so the array needs at least seven entries.
     * Abbreviations are joined with a trailing space, and common patterns replace the list: Monday
     * to Friday alone gives "weekday", all seven give "daily", Saturday and Sunday alone give
     * "weekend", and no days give "once". Monday to Friday plus only Saturday falls through to the
     * abbreviation list.
     */
    public String alarmDaysToString(boolean[] alarmDays) {
        String returnString = "";
        int weekdayCount = 0;
        int weekendCount = 0;
        if (alarmDays[0]) {
            returnString = returnString + getString(R.string.sunday_abbrev) + " ";
            weekendCount++;
        }
        if (alarmDays[1]) {
            returnString = returnString + getString(R.string.monday_abbrev) + " ";
            weekdayCount++;
        }
        if (alarmDays[2]) {
            returnString = returnString + getString(R.string.tuesday_abbrev) + " ";
            weekdayCount++;
        }
        if (alarmDays[3]) {
            returnString = returnString + getString(R.string.wednesday_abbrev) + " ";
            weekdayCount++;
        }
        if (alarmDays[4]) {
            returnString = returnString + getString(R.string.thursday_abbrev) + " ";
            weekdayCount++;
        }
        if (alarmDays[5]) {
            returnString = returnString + getString(R.string.friday_abbrev) + " ";
            weekdayCount++;
        }
        if (alarmDays[6]) {
            returnString = returnString + getString(R.string.saturday_abbrev) + " ";
            weekendCount++;
        }
        if (weekdayCount == 5 ) {
            if (weekendCount == 2) {
                returnString = getString(R.string.daily);
                return returnString;
            } else if (weekendCount == 0) {
                returnString = getString(R.string.weekday);
                return returnString;
            }
        }
        if (weekendCount == 2 && weekdayCount == 0) {
            returnString = getString(R.string.weekend);
        } else if (weekdayCount + weekendCount == 0) {
            returnString = getString(R.string.once);
        }
        return returnString;
    }

    /**
     * Sets every step flag so startNextSync runs battery, time, DST, alarms and alarm settings in
     * order, then the conditions steps on boxes that have them. mSyncTimer is not checked by
     * startNextSync; it is cleared by the first timer position broadcast.
     */
    private void startFullSync() {
        //Start sync - sync battery first
        mCurrentAlarmBox.mSyncBattery = true;
        mCurrentAlarmBox.mSyncTime = true;
        mCurrentAlarmBox.mSyncDST = true;
        mCurrentAlarmBox.mSyncAlarms = true;
        mCurrentAlarmBox.mSyncAlarmSettings = true;
        mCurrentAlarmBox.mSyncTimer = true;
        if (mCurrentAlarmBox.hasTemperatureHumidity()) {
            mCurrentAlarmBox.mSyncConditionsCurrent = true;
            mCurrentAlarmBox.mSyncConditionsData = true;
        }
        mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Battery;
        startNextSync();
    }

    /**
     * A fresh dialog is shown for each alarm change. Cancelling it only logs, so the writes keep
     * going and startNextSync keeps updating this dialog.
     */
    private void startAlarmSync() {
        //start progress dialog
        mProgressDialog = ProgressDialog.show(this, getString(R.string.syncing),
                getString(R.string.alarm_sync), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "connection canceled");
                    }
                });

        //Start sync using alarms array -- start with first alarm in array
        mCurrentAlarmBox.mAlarmSyncPosition = 0;
        mCurrentAlarmBox.mSyncAlarms = true;
        startNextSync();
    }

    /**
     * DST is resent with the settings, so a DST change made on the settings screen reaches the box
     * in the same sync.
     */
    private void startAlarmSettingsSync() {
        //start progress dialog
        mProgressDialog = ProgressDialog.show(this, getString(R.string.syncing),
                getString(R.string.settings_sync), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "connection canceled");
                    }
                });
        mCurrentAlarmBox.mSyncDST = true;
        mCurrentAlarmBox.mSyncAlarmSettings = true;
        startNextSync();
    }

    /**
     * Maps a confirmed characteristic to the step flag it clears. Alarms are sent one per
     * confirmation: with 3 alarms, the first two confirmations make writeAlarmNum send positions 1
     * and 2, and the third brings the position to 3 and clears mSyncAlarms. Conditions
     * confirmations return without advancing the chain, and an unmatched UUID falls through to
     * startNextSync, which reruns the first step still flagged.
     */
    private void writeSuccessful(UUID charUUID) {
        //handle what to write next
        if (charUUID.equals(AlarmBoxService.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            mCurrentAlarmBox.mSyncBattery = false;
            Log.d(TAG, "Battery Sync Successful");
        } else if (charUUID.equals(AlarmBoxService.TIME_CHARACTERISTIC_UUID)) {
            mCurrentAlarmBox.mSyncTime = false;
            Log.d(TAG, "Time Sync Successful");
        } else if (charUUID.equals(AlarmBoxService.NEXT_DST_CHARACTERISTIC_UUID)) {
            mCurrentAlarmBox.mSyncDST = false;
            Log.d(TAG, "DST Sync Successful");
        } else if (charUUID.equals(AlarmBoxService.ALARM_CHARACTERISTIC_UUID)) {
            mCurrentAlarmBox.mAlarmSyncPosition++;
            Log.d(TAG, "Alarm Sync Successful");
            if (mCurrentAlarmBox.mAlarmSyncPosition < mCurrentAlarmBox.getAlarmSyncArray().size()) {
                mAlarmBoxService.writeAlarmNum(mCurrentAlarmBox.mAlarmSyncPosition,
                        mCurrentAlarmBox.getAlarmSyncArray(),mCurrentAlarmBox.hasLCD());
                return;
            } else {
                mCurrentAlarmBox.mSyncAlarms = false;
            }
        } else if (charUUID.equals(AlarmBoxService.ALARM_SETTINGS_CHARACTERISTIC_UUID)) {
            mCurrentAlarmBox.mSyncAlarmSettings = false;
            Log.d(TAG, "AlarmSettings Sync Successful");
        } else if (charUUID.equals(AlarmBoxService.CURRENT_CHARACTERISTIC_UUID) ||
                charUUID.equals(AlarmBoxService.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
            //do nothing
            return;
        }
        startNextSync();

    }

    /**
     * Steps run in a fixed priority, one at a time; each step ends when its broadcast arrives and
     * clears its flag. The battery step is a read, and its completion comes through
     * ACTION_DATA_AVAILABLE. The current-conditions step ends on its own broadcast, and the data
     * step ends on a record with month 0. With nothing flagged, the state goes to Idle and the
     * sync is finished.
     */
    private void startNextSync() {
            if (mCurrentAlarmBox.mSyncBattery) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Battery;
                mProgressDialog.setTitle(R.string.syncing);
                mProgressDialog.setMessage(getString(R.string.battery_sync));
                mAlarmBoxService.readBatteryLevel();
            } else if (mCurrentAlarmBox.mSyncTime) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Time;
                mProgressDialog.setMessage(getString(R.string.time_sync));
                mAlarmBoxService.writeClockTime();
            } else if (mCurrentAlarmBox.mSyncDST) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_DST;
                mAlarmBoxService.writeDst(mCurrentAlarmBox.isDstEnabled());
            } else if (mCurrentAlarmBox.mSyncAlarms) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Alarm;
                mProgressDialog.setMessage(getString(R.string.alarm_sync));
                // Resetting the position lets writeSuccessful send the remaining alarms in order
                // after each confirmation.
                mCurrentAlarmBox.mAlarmSyncPosition = 0;
                mAlarmBoxService.writeAlarms(mCurrentAlarmBox.getAlarmSyncArray(),
                        mCurrentAlarmBox.hasLCD());
            } else if (mCurrentAlarmBox.mSyncAlarmSettings) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_AlarmSetting;
                mProgressDialog.setMessage(getString(R.string.settings_sync));
                mAlarmBoxService.writeAlarmSettings(mCurrentAlarmBox);
            } else if (mCurrentAlarmBox.mSyncConditionsCurrent) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_ConditionsCurrent;
                mProgressDialog.setMessage(getString(R.string.conditions_sync));
                mAlarmBoxService.requestConditionsCurrent();
            } else if (mCurrentAlarmBox.mSyncConditionsData) {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_ConditionsData;
                // Each new history transfer counts its batches from zero.
                mConditionsReceived = 0;
                mAlarmBoxService.requestConditionsData();
            } else {
                mCurrentAlarmBox.mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Idle;
                //Sync is finished - dismiss progress dialog and save
                syncSuccessful();
            }

    }

    /**
     * Marking the connection successful keeps popAndCheckAlarmBoxList from deleting a newly paired
     * box. Saving through AlarmBoxManager writes every box, including this one's synced values.
     */
    private void syncSuccessful() {
        //dismiss progress dialog:
        mProgressDialog.dismiss();

        mConnectionSuccessful = true;

        //Save data
        AlarmBoxManager.get(this).saveAlarmBoxes();
    }

    /**
     * On each bind the service is initialized. If the link is already up, as after a child screen,
     * a deferred alarm or settings sync runs, with alarms taking priority over settings. Otherwise
     * it connects to the stored address, and the chain continues from ACTION_GATT_CONNECTED. If
     * initialization fails, the screen finishes without setting a result.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mAlarmBoxService = ((AlarmBoxService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            if (!mAlarmBoxService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            if (mAlarmBoxService.isConnected()) {
                Log.d(TAG, "onServiceConnected: connected");
                if (syncAlarms) {
                    syncAlarms = false;
                    startAlarmSync();
                } else if (syncAlarmSettings) {
                    syncAlarmSettings = false;
                    startAlarmSettingsSync();
                }
            } else {
                Log.d(TAG, "onServiceConnected: connecting");
                mAlarmBoxService.connect(mCurrentAlarmBox.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away; later calls through the reference would
            // hit null.
            mAlarmBoxService = null;
        }
    };

    /**
     * Drives the session: connected schedules discovery, discovered subscribes, subscribed sends
     * the access code, unlocked starts the full sync, and the data, write, timer and conditions
     * broadcasts feed the sync steps. Locked, disconnected and error end the screen.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast received: CONNECTED");
                //After connection, delay for service discovery.
                mProgressDialog.setTitle(getString(R.string.connected));
                mProgressDialog.setMessage(getString(R.string.discovering_services));
                // Discovery waits 4000 ms after connecting; the runnable keeps retrying at that
                // interval until the service is bound.
                handler.postDelayed(discoverServicesRunnable, 4000);
            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast received: DISCONNECTED");
                remoteDisconnection();
            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "Broadcast received: SERVICES DISCOVERED");
                Log.d(TAG, "Starting Subscription");
                mAlarmBoxService.subscribeToNotifications((char) 1);
            } else if ("com.selvarel.android.alarmbox.ACTION_SUBSCRIPTION_FINISHED".equals(action)) {
                Log.d(TAG, "Broadcast received: SUBSCRIPTION FINISHED");
                // String.getBytes() uses the platform default charset to turn the stored access
                // code into the bytes written to the box.
                String lockCode = mCurrentAlarmBox.getAccessCode();
                byte[] bytes = lockCode.getBytes();
                Log.d(TAG,"writing access code");
                mAlarmBoxService.writeLockSequence(bytes);
            } else if ("com.selvarel.android.alarmbox.ACTION_DEVICE_UNLOCKED".equals(action)) {
                // An unlocked box gets the full sync, which is also what makes a first connection
                // count as successful.
                startFullSync();
            } else if ("com.selvarel.android.alarmbox.ACTION_DEVICE_LOCKED".equals(action)) {
                mAlarmBoxService.disconnect();
                unlockingFailed();
            } else if ("com.selvarel.android.alarmbox.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "Broadcast received: DATA AVAILABLE");
                UUID charUUID = (UUID) intent.getExtras().get(
                        "com.selvarel.android.alarmbox.CHAR_UUID");
                byte[] data = intent.getByteArrayExtra("com.selvarel.android.alarmbox.EXTRA_DATA");

                // Only the battery characteristic is handled here; its first byte is a signed Java
                // byte, passed to the box unchanged.
                if (AlarmBoxService.BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(charUUID)
                        && data != null && data.length >= 1) {
                    int batteryLevel = data[0];
                    mCurrentAlarmBox.setBatteryLevel(batteryLevel);
                    updateDisplay();
                    writeSuccessful(charUUID);
                }
            } else if ("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL".equals(action)) {
                Log.d(TAG, "Broadcast received: WRITE SUCCESSFUL");
                UUID charUUID = (UUID) intent.getExtras().get(
                        "com.selvarel.android.alarmbox.CHAR_UUID");
                // Any write confirmation ends the reset hold, so later position broadcasts update
                // the timer again.
                if (mTimerResetPending){
                    mTimerResetPending = false;
                }
                writeSuccessful(charUUID);
            } else if ("com.selvarel.android.alarmbox.ACTION_ERROR".equals(action)) {
                gattError();
            } else if ("com.selvarel.android.alarmbox.ACTION_TIMER_POSITION_UPDATED".equals(action)) {
                // While a reset is unconfirmed, position updates are skipped so a reading taken
                // before the reset does not overwrite the timer reset locally.
                if (!mTimerResetPending) {
                    //get most recent timer values
                    int hour = intent.getIntExtra("timerHour",0);
                    int min = intent.getIntExtra("timerMin",0);
                    int sec = intent.getIntExtra("timerSec",0);
                    boolean timerRunning = intent.getBooleanExtra("timerRunning",true);

                    //Update timer
                    TimerObject timer = mCurrentAlarmBox.getTimer();
                    // Example: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds.
                    int timerDurationRemainingSec =  hour*60*60 + min*60 + sec;
                    // A running timer that reaches zero is stopped and set to zero remaining. The
                    // time since timerStartTime is rounded to whole seconds; if it exceeds the
                    // duration by more than 30, the timer is not marked finished. Example: with a
                    // duration of 300, an elapsed 320 marks it finished and an elapsed 400 does
                    // not.
                    if (timerDurationRemainingSec == 0 && timer.timerRunning) {
                            timer.timerRunning = false;
                            long endTime = new Date().getTime();
                            long elapsedTime = Math.round((endTime - timer.timerStartTime) / 1000.0);
                            if (elapsedTime > timer.timerDuration + 30) {
                                timer.timerFinished = false;
                            } else {
                                timer.timerFinished = true;
                            }
                            //set display to zero
                            timer.timerDurationRemaining = 0;

                    } else {
                        //update timer with info given
                        timer.timerRunning = timerRunning;
                        // A zero reading while not running is treated as a timer at its full
                        // duration rather than one that has run out.
                        if (timerDurationRemainingSec == 0) {
                            timer.timerDurationRemaining = timer.timerDuration;
                        } else {
                            timer.timerDurationRemaining = timerDurationRemainingSec;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // The first timer update after a full sync clears mSyncTimer and calls
                // startNextSync, which runs any step still flagged or, with none left, finishes
                // the sync again.
                if (mCurrentAlarmBox.mSyncTimer) {
                    mCurrentAlarmBox.mSyncTimer = false;
                    startNextSync();
                }
            } else if ("com.selvarel.android.alarmbox.ACTION_CONDITIONS_CURRENT_RECEIVED".equals(action)) {
                final byte[] conditionsByte = intent.getByteArrayExtra("EXTRAS_CONDITIONS");
                if (conditionsByte == null || conditionsByte.length < 3) {
                    return;
                }
                // Two bytes give tenths of a degree offset by 400. Example: 62 and 5 give (620 + 5
                // - 400) / 10 = 22.5 °C. Humidity is the third byte taken as is.
                mCurrentAlarmBox.mCurrentTempC = ((conditionsByte[0]*10 + conditionsByte[1]) - 400) / 10.0;
                mCurrentAlarmBox.mCurrentHumidity = conditionsByte[2];
                mAdapter.notifyDataSetChanged();

                // The chain advances only when this step was running, so an unsolicited reading
                // just refreshes the row.
                if (mCurrentAlarmBox.mSyncConditionsCurrent) {
                    mCurrentAlarmBox.mSyncConditionsCurrent = false;
                    startNextSync();
                }
            } else if ("com.selvarel.android.alarmbox.ACTION_CONDITIONS_DATA_RECEIVED".equals(action)) {
                final byte[] conditionsByte = intent.getByteArrayExtra("EXTRAS_CONDITIONS");
                if (conditionsByte == null || conditionsByte.length < 7) {
                    return;
                }
                // Record layout: year, month, day and hour in bytes 0 to 3, temperature in bytes 4
                // and 5 with the same encoding as the current reading, and humidity in byte 6.
                double temperatureC = ((conditionsByte[4]*10 + conditionsByte[5]) - 400) / 10.0;
                int year = conditionsByte[0];
                int month = conditionsByte[1];
                int day = conditionsByte[2];
                int hour = conditionsByte[3];
                int humidity = conditionsByte[6];

                //Insert into database with date
                if (month != 0 && temperatureC < 70.1 && temperatureC >= -40.0) {
                    //valid data, insert in conditions database
                    AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(AlarmBoxActivity.this);
                    String currentAddress = mCurrentAlarmBox.getAddress();
                    tempAlarmManager.insertCondition(currentAddress,year,month,day,hour,temperatureC,humidity);
                    mConditionsReceived++;
                    //Every 6 entries, request more conditions data
                    if (mConditionsReceived % 6 == 0) {
                        mAlarmBoxService.requestConditionsData();
                    }
                } else if (month == 0 && mCurrentAlarmBox.mSyncConditionsData) {
                    //finished receiving
                    mCurrentAlarmBox.mSyncConditionsData = false;
                    startNextSync();
                }
            }
        }
    };

    /**
     * The switch tag holds the row, so row 2 maps to alarm index 1. Any toggle resends all alarms.
     * getView detaches this listener while it sets the checked state, so rebinding a row does not
     * start a sync.
     */
    private CompoundButton.OnCheckedChangeListener  mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.d(TAG,"switch in row " + compoundButton.getTag().toString());
            AlarmObject currentAlarm = mCurrentAlarmBox.getAlarms().get(Integer.parseInt(compoundButton.getTag().toString()) -1);
            currentAlarm.alarmOn = isChecked;
            startAlarmSync();
        }
    };

    /**
     * The alarm is added to the box before the editor opens, so the editor can find it at the last
     * index. It is sent to the box only when the editor returns RESULT_OK.
     */
    private void createNewAlarm() {
        Log.d(TAG,"createNewAlarm");
        //create alarm object and add to alarms array
        AlarmObject newAlarm = new AlarmObject(getString(R.string.alarm_name));
        mCurrentAlarmBox.addAlarm(newAlarm);

        Intent intentTransition = new Intent(this,AlarmActivity.class);
        intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
        intentTransition.putExtra("ALARM_NUM", mCurrentAlarmBox.getAlarms().size()-1);
        // The new-alarm, non-LCD and LCD paths pass 2, 1 and 0 for this extra.
        intentTransition.putExtra("ALARM_DELETE_ENABLED",2);
        startActivityForResult(intentTransition,REQUEST_CODE_ALARM);
    }

    /**
     * Follows the same row map as getItemViewType. Header positions do nothing, and the timer
     * screen opens only while the timer is stopped. LCD rows pass their row minus one as
     * ALARM_NUM, as other alarm rows do.
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Log.d(TAG,"itemClicked:" + position);
            final int alarmCount = mCurrentAlarmBox.getAlarms().size();
            if (mCurrentAlarmBox.hasLCD()) {
                if (position <= 5) {
                    Intent intentTransition = new Intent(AlarmBoxActivity.this, AlarmActivity.class);
                    intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                    intentTransition.putExtra("ALARM_NUM", position - 1);
                    intentTransition.putExtra("ALARM_DELETE_ENABLED",0);
                    startActivityForResult(intentTransition, REQUEST_CODE_ALARM);
                } else if (position == 6) {

                } else if (position == 7) {
                    if (!mCurrentAlarmBox.getTimer().timerRunning) {
                        Intent intentTransition = new Intent(AlarmBoxActivity.this, TimerActivity.class);
                        intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                        startActivityForResult(intentTransition, REQUEST_CODE_TIMER);
                    }
                } else if (position == 8) {

                } else if (position == 9) {
                    Intent intentTransition = new Intent(AlarmBoxActivity.this, ConditionsActivity.class);
                    intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                    startActivityForResult(intentTransition, REQUEST_CODE_CONDITIONS);
                }
            } else {
                if (position <= alarmCount ) {
                    Intent intentTransition = new Intent(AlarmBoxActivity.this, AlarmActivity.class);
                    intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                    intentTransition.putExtra("ALARM_NUM", position - 1);
                    intentTransition.putExtra("ALARM_DELETE_ENABLED",1);
                    startActivityForResult(intentTransition, REQUEST_CODE_ALARM);
                } else if (alarmCount < MAX_ALARMS) {
                    if (position == alarmCount + 1) {
                        createNewAlarm();
                    } else if (position == alarmCount + 2) {

                    } else if (position == alarmCount + 3) {
                        if (!mCurrentAlarmBox.getTimer().timerRunning) {
                            Intent intentTransition = new Intent(AlarmBoxActivity.this, TimerActivity.class);
                            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                            startActivityForResult(intentTransition, REQUEST_CODE_TIMER);
                        }
                    }
                } else {
                    if (position == alarmCount + 1) {

                    } else if (position == alarmCount + 2) {
                        if (!mCurrentAlarmBox.getTimer().timerRunning) {
                            Intent intentTransition = new Intent(AlarmBoxActivity.this, TimerActivity.class);
                            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                            startActivityForResult(intentTransition, REQUEST_CODE_TIMER);
                        }
                    }
                }
            }
        }
    };

    /**
     * Every action compared in mGattUpdateReceiver must be listed here; an action left out never
     * reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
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
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_TIMER_POSITION_UPDATED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_CONDITIONS_CURRENT_RECEIVED");
        intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_CONDITIONS_DATA_RECEIVED");
        return intentFilter;
    }

    /**
     * Tag 0 is start/stop: a running timer stops, a finished one resets stopped, a zero duration
     * does nothing, and otherwise it restarts when at full or zero remaining, or resumes. Tag 1 is
     * reset: a running timer resets and keeps running with the reset hold set, and a finished or
     * paused one resets stopped. The local timer changes first, then the matching service call,
     * then the list redraws.
     */
    private View.OnClickListener mTimerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int buttonTag = Integer.parseInt(view.getTag().toString());
            TimerObject timer = mCurrentAlarmBox.getTimer();
            if (buttonTag == 0) {
                //start or stop button
                mTimerResetPending = false;
                if (timer.timerRunning && !timer.timerFinished) {
                    timer.stopTimer();
                    mAlarmBoxService.stopTimer();
                } else if (timer.timerFinished){
                    timer.resetAndStopTimer();
                    mAlarmBoxService.resetTimerStopped(timer);
                } else if (timer.timerDuration == 0) {
                    //nothing to do
                } else {
                    if (timer.timerDuration == timer.timerDurationRemaining || timer.timerDurationRemaining == 0) {
                        //start timer from beginning
                        timer.resetAndStartTimer();
                    } else {
                        timer.resumeTimer();
                    }
                    mAlarmBoxService.startTimer(timer);
                }
            } else if (buttonTag == 1) {
                //reset button
                if (timer.timerRunning && !timer.timerFinished) {
                    // Holding off position updates until a write confirms keeps an older reading
                    // from undoing this reset.
                    mTimerResetPending = true;
                    timer.resetAndContinueTimer();
                    mAlarmBoxService.startTimer(timer);
                } else if (timer.timerFinished) {
                    timer.resetAndStopTimer();
                    mAlarmBoxService.resetTimerStopped(timer);
                } else if (timer.timerDuration == 0) {
                    //nothing to do
                } else {
                    timer.resetAndStopTimer();
                    mAlarmBoxService.resetTimerStopped(timer);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

  }
