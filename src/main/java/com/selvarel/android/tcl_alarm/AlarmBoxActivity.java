/*
 * Shows one box's alarms, its timer and, on LCD boxes, its current conditions, and lets the user
 * edit them while the bound BleSyncService pushes each change to the box. Binding the service in
 * onCreate leads to connectIfNeeded. That call either accepts a box that is already linked or
 * shows a dialog and reconnects it. From then on the service's broadcasts, filtered to this box's
 * address, update that dialog, mark the box synced, refresh the list or end the screen with a
 * disconnection code. Edits change the shared AlarmBox model and are saved through
 * AlarmBoxManager; alarm and timer edits also request a sync. Every finish() goes through
 * popAndCheckAlarmBoxList, and child screens opened for a result return a code that decides
 * whether this screen ends too.
 */
package com.selvarel.android.tcl_alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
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

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.alarmBox.TimerObject;
import com.selvarel.android.tcl_alarm.ble.BleDevice;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Screen for one box. BleSyncService keeps the link and BleDevice runs every sync step; this
 * screen only asks for syncs and shows the model BleDevice writes. It lists the alarms, the timer
 * and, on LCD boxes, the conditions. Its result is always RESULT_OK with DISCONNECTION_CODE: 0
 * normal, 1 unable to connect, 2 disconnected, 3 rejected.
 */
public class AlarmBoxActivity extends SelvarelActivity {
    private static final String TAG = AlarmBoxActivity.class.getSimpleName();

    /**
     * onActivityResult uses these request codes to tell which child returned, because each child
     * reports a lost link with a different DISCONNECTION_CODE.
     */
    public final static int REQUEST_CODE_ALARM = 1;
    public static final int REQUEST_CODE_TIMER = 2;
    public static final int REQUEST_CODE_ALARM_SETTINGS = 3;
    public static final int REQUEST_CODE_CONDITIONS = 4;
    /**
     * The same key carries the box address in from the caller and out to every child screen this
     * one opens.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * When the caller leaves this extra out, onCreate treats the visit as a first connection
     * (default true), so leaving before a sync deletes the box.
     */
    public static final String EXTRAS_FIRST_CONNECTION = "FIRST_CONNECTION";
    /**
     * Read once in onCreate and passed unchanged to disconnectReconnect.
     */
    public static final String EXTRAS_ERASE_DATA = "ERASE_DATA";

    /**
     * Applies only to boxes without an LCD: the new-alarm row is shown while there are fewer than
     * this many alarms. LCD boxes use fixed row positions instead.
     */
    private final int MAX_ALARMS = 7;

    /**
     * Looked up from AlarmBoxManager by address, so edits here and the model writes the class
     * comment attributes to BleDevice land on the same object that saveAlarmBoxes persists.
     */
    private AlarmBox mCurrentAlarmBox;
    private EditText mEditTextName;
    /**
     * Chooses the pairing or the connecting text in the connect dialog. Combined with
     * mConnectionSuccessful, it also decides whether leaving deletes the box.
     */
    private boolean mFirstConnection;
    private boolean mEraseData;
    /**
     * One field serves both the connect dialog and the alarm-sync dialog. updateProgress changes
     * only the dialog that is showing, and finishWithCode and onDestroy dismiss it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * True once this screen has seen the box linked and synced. Until then a DISCONNECTED
     * broadcast is a retry or disconnectReconnect's own drop, not a lost link.
     */
    private boolean mConnectionSuccessful = false;
    private TextView mTextViewBattery;
    private ImageView mImageViewBattery;
    private ListView mListView;
    private AlarmBoxDetailAdapter mAdapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected or onDestroy, so every
     * caller outside connectIfNeeded checks it first.
     */
    private BleSyncService mSyncService;

    /**
     * Toggled by tapping the battery area and reset to hidden on every onResume.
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
        // The address extra is the only link between the caller's choice and the model object this
        // screen edits.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
        mFirstConnection = intent.getBooleanExtra(EXTRAS_FIRST_CONNECTION, true);
        mEraseData = intent.getBooleanExtra(EXTRAS_ERASE_DATA, false);
        // The caller always reads DISCONNECTION_CODE, so a plain exit returns 0.
        setDisconnectionResult(0);

        mEditTextName = (EditText)findViewById(R.id.alarmbox_activity_nameEditText);
        mEditTextName.setText(mCurrentAlarmBox.getName());
        // Losing focus commits the name, so tapping elsewhere saves it without pressing the
        // keyboard's action key.
        mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveName();
                }
            }
        });

        // Any editor action commits the name, and returning true consumes the action.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveName();
                return true;
            }
        });

        mTextViewBattery = (TextView)findViewById(R.id.alarmbox_activity_batteryTextView);
        mImageViewBattery = (ImageView)findViewById(R.id.alarmbox_activity_batteryImage);
        final RelativeLayout batteryLayout = (RelativeLayout)findViewById(R.id.alarmbox_activity_batteryLayout);
        // Tapping the battery area only flips batteryLevelVisible and redraws; the percentage text
        // is always set, only its visibility changes.
        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batteryLevelVisible = !batteryLevelVisible;
                updateDisplay();
            }
        });
        // Short taps go to mClickListener. Long presses open the context menu that offers delete
        // for alarm rows.
        mListView = (ListView)findViewById(R.id.alarmBox_listView);
        mAdapter = new AlarmBoxDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mClickListener);
        registerForContextMenu(mListView);

        // Bound for the life of the screen, as in the other box screens; released in onDestroy.
        Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        // onServiceConnected fires after this returns and calls connectIfNeeded, so connecting
        // starts only once the binder is available.
        bindService(syncServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        // Returning from the background sends the user to the device list, as the child screens do.
        if (((MyApplication) getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The screen still continues through onResume after starting the device list, so the
            // receiver below is registered either way.
            startActivity(intent);
        }
        super.onResume();
        // The receiver is registered only while the screen is resumed, so broadcasts sent
        // meanwhile are missed. The refresh below redraws from the model to catch up.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mAdapter.notifyDataSetChanged();
        batteryLevelVisible = false;
        updateDisplay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(mGattUpdateReceiver);
        // Commits a name still being typed, since the field may never have lost focus before the
        // screen went away.
        saveName();
        AlarmBoxManager.get(this).saveAlarmBoxes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the screen is destroyed would leak its window, so it is
        // dismissed first.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Pairs with bindService in onCreate. Clearing mSyncService makes the null checks in the
        // listeners skip any late calls.
        unbindService(mServiceConnection);
        mSyncService = null;
    }

    private void saveName() {
        // Blank or whitespace-only input keeps the stored name: "  " trims to "", so the old name
        // is written back to both the field and the model.
        String tempString = mEditTextName.getText().toString().trim();
        if (tempString.equals("")) {
            tempString = mCurrentAlarmBox.getName();
        }
        mEditTextName.setText(tempString);
        mCurrentAlarmBox.setName(tempString);
        // Hides the keyboard after every commit, whichever listener triggered it.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult:" + requestCode );
        // A child closed without a result (e.g. by CLEAR_TOP) counts as a normal exit.
        int code = data == null ? 0 : data.getIntExtra("DISCONNECTION_CODE", 0);
        // Lost connection is 2 from AlarmActivity and ConditionsActivity, 1 from TimerActivity and
        // AlarmBoxSettingsActivity.
        if (requestCode == REQUEST_CODE_ALARM) {
            // Only code 0 leads to a save and an alarm sync. Code 2 ends this screen, and any
            // other code from the alarm editor is ignored.
            if (code == 0) {
                // saved or deleted
                AlarmBoxManager.get(this).saveAlarmBoxes();
                startAlarmSync();
            } else if (code == 2) {
                remoteDisconnection();
            }
        } else if (requestCode == REQUEST_CODE_TIMER || requestCode == REQUEST_CODE_ALARM_SETTINGS) {
            // The timer and settings screens report a lost link as 1, so any non-zero code ends
            // this screen.
            if (code != 0) {
                remoteDisconnection();
            }
        } else if (requestCode == REQUEST_CODE_CONDITIONS) {
            // The conditions screen reports a lost link as 2; other codes leave this screen open.
            if (code == 2) {
                remoteDisconnection();
            }
        }
        // A child may have changed the shared model, so the list is redrawn after every result.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the common exit so that an unsynced first-connection box is removed,
        // and returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popAndCheckAlarmBoxList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setDisconnectionResult(int code) {
        // The result is always RESULT_OK, with the real outcome in the extra. A later call
        // replaces an earlier code, so the last code set before finish() is the one the caller
        // sees.
        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE", code);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Used for every exit caused by a broadcast or a child result. For example, ACTION_LOCKED ends
     * up here with 3 and ACTION_CONNECTION_ERROR with 1.
     */
    private void finishWithCode(int code) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        setDisconnectionResult(code);
        popAndCheckAlarmBoxList();
    }

    private void remoteDisconnection() {
        finishWithCode(2);
    }

    /**
     * mConnectionSuccessful turns true only once the box synced. A first connection that never
     * completed a full sync is dropped and leaves no entry behind.
     */
    private void popAndCheckAlarmBoxList() {
        // A first connection that has not synced is removed. A known box, or a first connection
        // that did sync, is kept even if the link drops later.
        if (mFirstConnection && !mConnectionSuccessful){
            // The service may not be bound yet, for example when back is pressed before
            // onServiceConnected. In that case only the saved entry is deleted.
            if (mSyncService != null) {
                mSyncService.disconnect(mCurrentAlarmBox.getAddress());
            }
            AlarmBoxManager.get(this).deleteAlarmBox(mCurrentAlarmBox);
        }
        finish();
    }

    /**
     * Linked means past connecting, discovery, subscribing and unlocking. A box opened from the
     * pairing popup, or one not linked yet, is (re)connected and synced while a dialog shows.
     */
    private void connectIfNeeded() {
        // Called just before deviceStatus, so the status is read after the service has refreshed
        // its list.
        mSyncService.updateArrayList();
        BleDevice.SyncState state = mSyncService.deviceStatus(mCurrentAlarmBox.getAddress());
        // Any state past the six pre-link states counts as linked. For example, a box already in
        // its battery or alarm sync step is linked, while one still subscribing is not.
        boolean linked = state != BleDevice.SyncState.SYNC_STATE_DISCONNECTED &&
                state != BleDevice.SyncState.SYNC_STATE_CONNECTING &&
                state != BleDevice.SyncState.SYNC_STATE_CONNECTED &&
                state != BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES &&
                state != BleDevice.SyncState.SYNC_STATE_SUBSCRIBING &&
                state != BleDevice.SyncState.SYNC_STATE_LOCK;
        // A known box that is already linked needs no dialog. It is marked successful at once, so
        // a later DISCONNECTED broadcast ends the screen with code 2.
        if (linked && !mFirstConnection) {
            mConnectionSuccessful = true;
            return;
        }
        // The dialog is indeterminate and cancelable. Cancelling leaves through
        // popAndCheckAlarmBoxList, which also drops a first-connection box that never synced.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.connecting),
                getString(mFirstConnection ? R.string.pairing_attempt : R.string.connecting_attempt),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG,"connection canceled");
                        popAndCheckAlarmBoxList();
                    }
                });
        // This runs even on a first connection to a linked box. The drop it causes arrives as
        // DISCONNECTED while mConnectionSuccessful is still false, so the receiver ignores it.
        mSyncService.disconnectReconnect(mCurrentAlarmBox.getAddress(), mEraseData);
    }

    private void startAlarmSync() {
        // Callers include onActivityResult, the alarm switch and the delete menu, which can all
        // run before the service is bound. In that case no sync is requested and the change stays
        // saved locally only.
        if (mSyncService == null) {
            return;
        }
        // Cancelling only closes the dialog and logs it; the requested sync keeps running, and
        // ACTION_SYNC_SUCCESSFUL will try to dismiss the dialog again.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.syncing),
                getString(R.string.alarm_sync), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "sync dialog canceled");
                    }
                });
        mSyncService.startAlarmSync(mCurrentAlarmBox.getAddress());
    }

    /**
     * Shows the step BleDevice is on in the connection dialog.
     */
    private void updateProgress() {
        // Progress broadcasts can arrive when no dialog is up, for example during a sync started
        // by a child screen; these are ignored.
        if (mProgressDialog == null || !mProgressDialog.isShowing() || mSyncService == null) {
            return;
        }
        BleDevice.SyncState state = mSyncService.deviceStatus(mCurrentAlarmBox.getAddress());
        // The connected and discovery steps set both title and message. Later steps change only
        // the message, so the title stays as set by an earlier step (for example "syncing" from
        // the battery step). States not listed leave the dialog as it is.
        if (state == BleDevice.SyncState.SYNC_STATE_CONNECTED ||
                state == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES) {
            mProgressDialog.setTitle(getString(R.string.connected));
            mProgressDialog.setMessage(getString(R.string.discovering_services));
        } else if (state == BleDevice.SyncState.SYNC_STATE_BATTERY) {
            mProgressDialog.setTitle(getString(R.string.syncing));
            mProgressDialog.setMessage(getString(R.string.battery_sync));
        } else if (state == BleDevice.SyncState.SYNC_STATE_TIME || state == BleDevice.SyncState.SYNC_STATE_DST) {
            mProgressDialog.setMessage(getString(R.string.time_sync));
        } else if (state == BleDevice.SyncState.SYNC_STATE_ALARM) {
            mProgressDialog.setMessage(getString(R.string.alarm_sync));
        } else if (state == BleDevice.SyncState.SYNC_STATE_ALARM_SETTINGS) {
            mProgressDialog.setMessage(getString(R.string.settings_sync));
        } else if (state == BleDevice.SyncState.SYNC_STATE_CONDITIONS_CURRENT ||
                state == BleDevice.SyncState.SYNC_STATE_CONDITIONS_LOG) {
            mProgressDialog.setMessage(getString(R.string.conditions_sync));
        }
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Position 0 is the alarm header and positions 1 to getAlarms().size() are alarm rows.
        // With 3 alarms, only rows 1 to 3 get the delete menu, and row 4 (the new-alarm row) does
        // not.
        if (position <= mCurrentAlarmBox.getAlarms().size() && position != 0)
        {getMenuInflater().inflate(R.menu.menu_context_delete, menu);}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_action_delete:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Rows are shifted by one for the header, so row 3 deletes index 2. The bounds
                // check guards against a list that shrank while the menu was open.
                int alarmToDelete = info.position - 1;
                if (alarmToDelete < mCurrentAlarmBox.getAlarms().size()) {
                    // The same order as other alarm edits: change the model, redraw, persist, then
                    // push the alarm set to the box.
                    mCurrentAlarmBox.deleteAlarmAtIndex(alarmToDelete);
                    mAdapter.notifyDataSetChanged();
                    AlarmBoxManager.get(this).saveAlarmBoxes();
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
        // The up arrow takes the same exit as back, including deletion of an unsynced
        // first-connection box.
        if (item.getItemId() == android.R.id.home) {
            popAndCheckAlarmBoxList();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent intentTransition = new Intent(this,AlarmBoxSettingsActivity.class);
            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
            startActivityForResult(intentTransition, REQUEST_CODE_ALARM_SETTINGS);
        }
        // The super call passes the item on to onOptionsItemSelected, which is why settings must
        // be consumed there and not started twice.
        return super.onMenuItemSelected(featureId,item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings were already started in onMenuItemSelected, so this only reports the item as
        // handled.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateDisplay() {
        mTextViewBattery.setText(mCurrentAlarmBox.getBatteryLevel() + "%");
        if (batteryLevelVisible) {
            mTextViewBattery.setVisibility(View.VISIBLE);
        } else {
            mTextViewBattery.setVisibility(View.INVISIBLE);
        }
        // The thresholds are exclusive: 61 or more is green, 11 to 60 is orange, and 10 or less is
        // red. For example, 60 shows orange and 10 shows red.
        if (mCurrentAlarmBox.getBatteryLevel() > 60) {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_green);
        } else if (mCurrentAlarmBox.getBatteryLevel() > 10) {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_orange);
        } else {
            mImageViewBattery.setBackgroundResource(R.drawable.ic_battery_red);
        }
    }

    /**
     * Non-LCD row layout with n alarms: header at 0, alarms at 1 to n, a new-alarm row at n+1 when
     * n < MAX_ALARMS, then the timer header and the timer. LCD layout is fixed: header 0, alarms 1
     * to 5, header 6, timer 7, header 8, conditions 9.
     */
    private class AlarmBoxDetailAdapter extends BaseAdapter {
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_ALARM = 1;
        public static final int TYPE_ALARM_NEW = 2;
        public static final int TYPE_TIMER = 3;
        public static final int TYPE_CONDITIONS = 4;

        @Override
        public int getViewTypeCount() {
            // Must match the five TYPE_ constants (0 to 4), because ListView recycles views
            // separately for each type number.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position not matched below is a header. This covers position 0 and the timer and
            // conditions headers.
            int returnType = TYPE_SECTION_HEADER;
            if (position != 0) {
                int alarmCount = mCurrentAlarmBox.getAlarms().size();
                if (mCurrentAlarmBox.hasLCD()) {
                    // These LCD positions assume exactly five alarms. getCount gives 5 + size
                    // rows, which is 10 rows (0 to 9) for five alarms.
                    if (position <= 5) {
                        returnType = TYPE_ALARM;
                    } else if (position == 7) {
                        returnType = TYPE_TIMER;
                    } else if (position == 9) {
                        returnType = TYPE_CONDITIONS;
                    }
                } else {
                    // Example: n = 3 gives alarms 1 to 3, new row 4, header 5 by default, and
                    // timer 6 = n+3. With n = 7 there is no new row: alarms 1 to 7, header 8,
                    // timer 9 = n+2.
                    if (position <= alarmCount ) {
                        returnType = TYPE_ALARM;
                    } else if (alarmCount < MAX_ALARMS) {
                        if (position == alarmCount + 1) {
                            returnType = TYPE_ALARM_NEW;
                        } else if (position == alarmCount + 3) {
                            returnType = TYPE_TIMER;
                        }
                    } else if (position == alarmCount + 2) {
                        returnType = TYPE_TIMER;
                    }
                }
            }
            return returnType;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so ListView gives them no click and mClickListener never
            // sees them.
            return getItemViewType(position) != TYPE_SECTION_HEADER;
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
            // Worked counts: LCD with 5 alarms gives 3 + 5 + 2 = 10; non-LCD with 3 gives 3 + 3 +
            // 1 = 7; non-LCD with 7 gives 3 + 7 = 10. These match the last positions in
            // getItemViewType.
            if (mCurrentAlarmBox.hasLCD()) {
                numItems = numItems + 1 + 1;
            } else if (mCurrentAlarmBox.getAlarms().size() < MAX_ALARMS) {
                numItems++;
            }
            return numItems;
        }

        @Override
        public Object getItem(int position) {
            // Rows read the model directly by position, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            // All three holders are created on each call; only the one for this row's type is
            // filled or replaced by the recycled view's tag, and the others are discarded.
            ViewHolder viewHolder = new ViewHolder();
            ViewHolderTimer viewHolderTimer = new ViewHolderTimer();
            ViewHolderConditions viewHolderConditions = new ViewHolderConditions();
            if (convertView == null) {
                if (type == TYPE_SECTION_HEADER) {
                    // Header and new-alarm rows have no holder. The header's text view is looked
                    // up again on every bind below.
                    convertView = getLayoutInflater().inflate(R.layout.list_header, parent, false);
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
                    convertView = getLayoutInflater().inflate(R.layout.list_item_alarm_new, parent, false);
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
                // ListView hands back only a convertView of the same view type, so the tag cast
                // matches the inflated layout.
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
                TextView header = (TextView)convertView.findViewById(R.id.list_header_textView);
                // Cleared first so that a recycled header with an unmatched position does not keep
                // old text.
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
                // Alarm rows start after the header, so row 1 shows alarm index 0.
                final AlarmObject currentAlarm = mCurrentAlarmBox.getAlarms().get(position - 1);
                viewHolder.row = position;
                viewHolder.alarmName.setText(currentAlarm.name);
                viewHolder.alarmDays.setText(alarmDaysToString(currentAlarm.alarmDays));

                // The box's own 24-hour setting picks the pattern. For example, 19:05 shows as
                // "19:05" or, in an English locale, "7:05 PM".
                String formatString = mCurrentAlarmBox.mTimeFormat24 ? "H:mm" : "h:mm a";
                SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.getDefault());
                viewHolder.alarmTime.setText(sdf.format(currentAlarm.alarmTime));

                //remove the listener so you don't get an infinite pingpong
                viewHolder.alarmSwitch.setOnCheckedChangeListener(null);
                viewHolder.alarmSwitch.setChecked(currentAlarm.alarmOn);
                viewHolder.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                // The tag stores the row, so mSwitchListener finds the alarm at tag minus one
                // after the view has been recycled.
                viewHolder.alarmSwitch.setTag(Integer.valueOf(position));
            } else if (type == TYPE_TIMER) {
                final TimerObject timerObject = mCurrentAlarmBox.getTimer();

                // Both buttons share one listener, which tells them apart by each button's own
                // tag.
                viewHolderTimer.startButton.setOnClickListener(mTimerButtonListener);
                viewHolderTimer.resetButton.setOnClickListener(mTimerButtonListener);

                // A zero duration means no timer is set: both buttons are hidden and only the
                // duration text shows.
                if (timerObject.timerDuration == 0) {
                    viewHolderTimer.startButton.setVisibility(View.INVISIBLE);
                    viewHolderTimer.resetButton.setVisibility(View.INVISIBLE);
                    viewHolderTimer.timerText.setText(timerObject.stringForTimerDuration());
                } else {
                    viewHolderTimer.startButton.setVisibility(View.VISIBLE);
                    // Reset appears only once some time has been used, that is, when the remaining
                    // time differs from the full duration.
                    if (timerObject.timerDuration != timerObject.timerDurationRemaining) {
                        viewHolderTimer.resetButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderTimer.resetButton.setVisibility(View.INVISIBLE);
                    }
                    // A stopped timer shows Start, with the remaining time if it was partly used
                    // and the full duration otherwise.
                    if (!timerObject.timerRunning && !timerObject.timerFinished) {
                        viewHolderTimer.startButton.setText(R.string.start);
                        if (timerObject.timerDuration != timerObject.timerDurationRemaining) {
                            viewHolderTimer.timerText.setText(timerObject.stringForTimerDurationRemaining());
                        } else {
                            viewHolderTimer.timerText.setText(timerObject.stringForTimerDuration());
                        }
                    } else {
                        // A running or finished timer has its remaining time recomputed on each
                        // redraw, so every notifyDataSetChanged (such as a timer-position
                        // broadcast) shows the current value.
                        timerObject.updateTimerDurationRemaining();
                        viewHolderTimer.timerText.setText(timerObject.stringForTimerDurationRemaining());
                        viewHolderTimer.startButton.setText(R.string.stop);
                    }
                }
            } else if (type == TYPE_CONDITIONS) {
                String tempString;
                // Readings outside -30 to 70 °C are clamped. The Fahrenheit limits are the same
                // points converted: -30 °C = -22 °F and 70 °C = 158 °F.
                if (mCurrentAlarmBox.mCurrentTempC < -30) {
                    tempString = mCurrentAlarmBox.mTempUnitsC ? "<-30\u00B0C" : "<-22\u00B0F";
                } else if (mCurrentAlarmBox.mCurrentTempC > 70) {
                    tempString = mCurrentAlarmBox.mTempUnitsC ? ">70\u00B0C" : ">158\u00B0F";
                } else if (mCurrentAlarmBox.mTempUnitsC) {
                    // One decimal place, in the default locale's number format. For example, 21.5
                    // °C shows as "21.5°C", or with a comma as the decimal separator in some
                    // locales.
                    tempString = String.format("%.1f\u00B0C",mCurrentAlarmBox.mCurrentTempC);
                } else {
                    tempString = String.format("%.1f\u00B0F",
                            DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC));
                }
                viewHolderConditions.tempText.setText(tempString);

                // Below 5 shows "<5%", above 100 shows "- -", above 99 up to 100 shows ">99%", and
                // anything else is shown as is, so 45 shows "45%".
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
         * Cached child views of an alarm row, stored as the row view's tag.
         */
        private class ViewHolder {
            int row;
            TextView alarmName;
            TextView alarmTime;
            TextView alarmDays;
            Switch alarmSwitch;
        }

        private class ViewHolderTimer {
            TextView timerText;
            Button startButton;
            Button resetButton;
        }

        private class ViewHolderConditions {
            TextView tempText;
            TextView humidityText;
        }
    }

    /**
     * Index 0 is Sunday and 6 is Saturday, and the array needs at least seven entries. Full
     * patterns are replaced by a single word: all seven days give daily, Mon to Fri give weekday,
     * Sat and Sun give weekend, and no day gives once. Any other set lists abbreviations, each
     * followed by a space.
     */
    public String alarmDaysToString(boolean[] alarmDays) {
        final int[] abbrevs = {R.string.sunday_abbrev, R.string.monday_abbrev, R.string.tuesday_abbrev,
                R.string.wednesday_abbrev, R.string.thursday_abbrev, R.string.friday_abbrev,
                R.string.saturday_abbrev};
        String returnString = "";
        int weekdayCount = 0;
        int weekendCount = 0;
        for (int i = 0; i < 7; i++) {
            if (alarmDays[i]) {
                returnString = returnString + getString(abbrevs[i]) + " ";
                // Indexes 0 and 6 are the weekend days, matching the Sunday-first order of
                // abbrevs.
                if (i == 0 || i == 6) {
                    weekendCount++;
                } else {
                    weekdayCount++;
                }
            }
        }
        if (weekdayCount == 5 && weekendCount == 2) {
            returnString = getString(R.string.daily);
        } else if (weekdayCount == 5 && weekendCount == 0) {
            returnString = getString(R.string.weekday);
        } else if (weekendCount == 2 && weekdayCount == 0) {
            returnString = getString(R.string.weekend);
        } else if (weekdayCount + weekendCount == 0) {
            returnString = getString(R.string.once);
        }
        return returnString;
    }

    final private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works because the service is bound in the same process
            // through its local binder.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            // Connecting starts only here, so connectIfNeeded can rely on mSyncService being set.
            connectIfNeeded();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away unexpectedly; the null checks elsewhere
            // then skip sync requests.
            mSyncService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(BleSyncService.EXTRAS_DEVICE_ADDRESS);
            // The service broadcasts for every box. Intents without an address, or for another
            // box, are dropped, and addresses are compared ignoring case.
            if (address == null || !address.equalsIgnoreCase(mCurrentAlarmBox.getAddress())) {
                return;
            }
            // A completed sync ends the dialog, marks the box as linked here (so later
            // DISCONNECTED broadcasts end the screen), and persists whatever the sync wrote into
            // the model.
            if (BleSyncService.ACTION_SYNC_SUCCESSFUL.equals(action)) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mConnectionSuccessful = true;
                AlarmBoxManager.get(AlarmBoxActivity.this).saveAlarmBoxes();
                mAdapter.notifyDataSetChanged();
                updateDisplay();
            } else if (BleSyncService.ACTION_CONNECTION_ERROR.equals(action)) {
                // Failing to connect ends the screen with code 1, and a rejected box ends it with
                // code 3.
                finishWithCode(1);
            } else if (BleSyncService.ACTION_LOCKED.equals(action)) {
                finishWithCode(3);
            } else if (BleSyncService.ACTION_DISCONNECTED.equals(action)) {
                // Also sent for retries and for disconnectReconnect's own drop, so it counts as a
                // lost link only once the box has synced here.
                if (mConnectionSuccessful) {
                    remoteDisconnection();
                }
            } else if (BleSyncService.ACTION_SYNC_UPDATED.equals(action)) {
                // Each step change is shown in whichever dialog is open.
                updateProgress();
            } else if (BleSyncService.ACTION_BATTERY_UPDATED.equals(action)) {
                updateDisplay();
            } else {
                // timer position, current conditions, alarm trigger: BleDevice already wrote the
                // model.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Each toggle changes alarmOn on the model, saves all boxes and pushes the alarm set to the
     * box.
     */
    private CompoundButton.OnCheckedChangeListener  mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.d(TAG,"switch in row " + compoundButton.getTag().toString());
            // The row number comes from the tag set in getView, minus one for the header row.
            AlarmObject currentAlarm = mCurrentAlarmBox.getAlarms().get(Integer.parseInt(compoundButton.getTag().toString()) -1);
            currentAlarm.alarmOn = isChecked;
            AlarmBoxManager.get(AlarmBoxActivity.this).saveAlarmBoxes();
            startAlarmSync();
        }
    };

    private void createNewAlarm() {
        Log.d(TAG,"createNewAlarm");
        // The alarm is added before the editor opens, so ALARM_NUM (size - 1) points at the new
        // alarm. Delete mode 2 is passed here, unlike the 1 or 0 used for existing rows.
        AlarmObject newAlarm = new AlarmObject(getString(R.string.alarm_name));
        mCurrentAlarmBox.addAlarm(newAlarm);

        Intent intentTransition = new Intent(this,AlarmActivity.class);
        intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
        intentTransition.putExtra("ALARM_NUM", mCurrentAlarmBox.getAlarms().size()-1);
        intentTransition.putExtra("ALARM_DELETE_ENABLED",2);
        startActivityForResult(intentTransition,REQUEST_CODE_ALARM);
    }

    private void openAlarm(int alarmNum, int deleteEnabled) {
        Intent intentTransition = new Intent(AlarmBoxActivity.this, AlarmActivity.class);
        intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
        intentTransition.putExtra("ALARM_NUM", alarmNum);
        intentTransition.putExtra("ALARM_DELETE_ENABLED", deleteEnabled);
        startActivityForResult(intentTransition, REQUEST_CODE_ALARM);
    }

    private void openTimer() {
        // A running timer cannot be edited, so tapping its row does nothing until it is stopped.
        if (!mCurrentAlarmBox.getTimer().timerRunning) {
            Intent intentTransition = new Intent(AlarmBoxActivity.this, TimerActivity.class);
            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
            startActivityForResult(intentTransition, REQUEST_CODE_TIMER);
        }
    }

    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Log.d(TAG,"itemClicked:" + position);
            // The row type is taken from the adapter, so click handling always follows the same
            // layout rules as getView.
            final int type = mAdapter.getItemViewType(position);
            // LCD rows are fixed, so rows 1-5 always open an alarm whose row cannot be deleted.
            if (type == AlarmBoxDetailAdapter.TYPE_ALARM) {
                openAlarm(position - 1, mCurrentAlarmBox.hasLCD() ? 0 : 1);
            } else if (type == AlarmBoxDetailAdapter.TYPE_ALARM_NEW) {
                createNewAlarm();
            } else if (type == AlarmBoxDetailAdapter.TYPE_TIMER) {
                openTimer();
            } else if (type == AlarmBoxDetailAdapter.TYPE_CONDITIONS) {
                Intent intentTransition = new Intent(AlarmBoxActivity.this, ConditionsActivity.class);
                intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, mCurrentAlarmBox.getAddress());
                startActivityForResult(intentTransition, REQUEST_CODE_CONDITIONS);
            }
        }
    };

    /**
     * Nine actions are registered. Timer position, current conditions and alarm trigger have no
     * branch of their own and fall through to the receiver's final redraw.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleSyncService.ACTION_SYNC_UPDATED);
        intentFilter.addAction(BleSyncService.ACTION_SYNC_SUCCESSFUL);
        intentFilter.addAction(BleSyncService.ACTION_CONNECTION_ERROR);
        intentFilter.addAction(BleSyncService.ACTION_LOCKED);
        intentFilter.addAction(BleSyncService.ACTION_DISCONNECTED);
        intentFilter.addAction(BleSyncService.ACTION_BATTERY_UPDATED);
        intentFilter.addAction(BleSyncService.ACTION_TIMER_POSITION);
        intentFilter.addAction(BleSyncService.ACTION_CONDITION_CURRENT);
        intentFilter.addAction(BleSyncService.ACTION_ALARM_TRIGGER);
        return intentFilter;
    }

    /**
     * Button tags: 0 start/stop, 1 reset. Each button sets the timer model first, then asks
     * BleDevice for the matching timer write.
     */
    private View.OnClickListener mTimerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 0 means the start/stop button and 1 means reset. Any other value follows the reset
            // branches below.
            final int buttonTag = Integer.parseInt(view.getTag().toString());
            final String address = mCurrentAlarmBox.getAddress();
            TimerObject timer = mCurrentAlarmBox.getTimer();
            // With no service or no duration nothing changes, but the save and redraw at the end
            // still run.
            if (mSyncService == null || timer.timerDuration == 0) {
                //nothing to do
            } else if (timer.timerFinished) {
                // Both buttons silence a finished timer, as its notification's stop action does.
                timer.timerFinished = false;
                timer.timerRunning = false;
                timer.timerDurationRemaining = timer.timerDuration;
                mSyncService.startSilenceTimerSync(address);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(address + "-timer", 0);
            } else if (buttonTag == 0 && timer.timerRunning) {
                // stop
                timer.updateTimerDurationRemaining();
                timer.timerRunning = false;
                mSyncService.startTimerStopSync(address);
            } else if (buttonTag == 0 && timer.timerDurationRemaining != timer.timerDuration
                    && timer.timerDurationRemaining != 0) {
                // resume
                timer.timerRunning = true;
                timer.resumeTimer();
                mSyncService.startTimerResumeSync(address);
            } else if (buttonTag == 0 || timer.timerRunning) {
                // start from the beginning, or reset a running timer and keep it running
                timer.timerDurationRemaining = timer.timerDuration;
                timer.timerRunning = true;
                timer.restartTimer();
                mSyncService.startTimerRestartSync(address);
            } else {
                // reset a stopped timer
                timer.timerDurationRemaining = timer.timerDuration;
                mSyncService.startTimerResetStoppedSync(address);
            }
            // Every branch ends with a save and a redraw, so the new timer state is both persisted
            // and shown.
            AlarmBoxManager.get(AlarmBoxActivity.this).saveAlarmBoxes();
            mAdapter.notifyDataSetChanged();
        }
    };
}
