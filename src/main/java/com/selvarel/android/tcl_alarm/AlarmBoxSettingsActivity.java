/*
 * Shows and edits the settings of one alarm box, chosen by the address extra, as a grouped list
 * whose rows depend on the box's snooze, LCD, backlight and DST flags. Each edit comes from a
 * number-picker dialog, a switch or a segmented toggle. It writes straight into the AlarmBox
 * object, saves all boxes through AlarmBoxManager, shows a non-cancelable progress dialog and asks
 * the bound BleSyncService to sync the box's settings. A broadcast receiver, registered from
 * onResume to onPause, dismisses that dialog when a result for this address arrives, and finishes
 * the screen on a connection error or disconnect. The row layout is recomputed from the same block
 * sizes in getCount, getItemViewType, isEnabled, getView and the click listener, so these must be
 * changed together.
 */
package com.selvarel.android.tcl_alarm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Every callback here runs on the main thread: the Handler is created in onCreate, and the
 * receiver, service connection and view listeners are delivered there. So the shared fields below
 * need no locking.
 */
public class AlarmBoxSettingsActivity extends SelvarelActivity {

    /**
     * Log lines from this screen carry DeviceListActivity's simple name as their tag, so filter
     * logs by that name.
     */
    private final static String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Intent extra key used twice: onCreate reads it to find the box to edit, and the GATT
     * receiver reads it to match each broadcast to that box.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. The keep-alive
     * runnable is started only once this is non-null.
     */
    private BleSyncService mSyncService;
    private ListView mListView;
    private AlarmBoxSettingsAdapter mAdapter;
    /**
     * Built in onCreate because they call getString, which needs the activity's resources.
     * popupDialog then hands one of them to each picker it opens.
     */
    private NumberPicker.Formatter mMinuteFormatter, mSnoozeCountFormatter;
    /**
     * Edited in place by every listener. saveAlarmBoxes then persists whatever the manager holds,
     * which includes this object.
     */
    private AlarmBox mCurrentAlarmBox;
    /**
     * -1 while no picker is pending, otherwise one of the NUMPICKER_ constants. The positive
     * button reads it to decide which field gets the picked value.
     */
    private int mSnoozeEditing = -1;
    /**
     * Only the most recent progress dialog is kept. Each edit replaces it, and the receiver
     * dismisses whichever one is current.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created on the main thread, so the runnables it posts also run there.
     */
    private Handler mHandler;

    /**
     * Picker of the dialog that is currently open. It is replaced on each popupDialog call and
     * read when the positive button is pressed.
     */
    private NumberPicker mNumberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_box_settings);
        getActionBar().setTitle(R.string.preference);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //GET ALARMBOX INTENT
        Intent intent = getIntent();
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The list, the click handler and the receiver all read this one object. It must be set
        // before the adapter is attached below, because getCount reads its flags.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        //INIT VIEWS
        mListView = (ListView) findViewById(R.id.activity_alarm_box_settings_listView);
        mAdapter = new AlarmBoxSettingsAdapter();
        mListView.setAdapter(mAdapter);
        // The ListView asks the adapter for its count and rows right away, so the formatters and
        // service are not needed yet; those rows only read the box.
        mListView.setOnItemClickListener(mOnItemClickListener);

        //INIT FORMATTERS

        mMinuteFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Turns a picker value into a minutes label. For example, 5 becomes "5", a space,
                // then the min_label string.
                return i + " " + getString(R.string.min_label);
            }
        };

        mSnoozeCountFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Zero means no limit on snoozes. So 0 shows the unlimited string and 3 shows "3",
                // matching the 0 to 9 range of the maximum-snoozes picker.
                return i == 0 ? getString(R.string.unlimited) : "" + i;
            }
        };

        Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, so mSyncService is still null for the rest of onCreate and for the first
        // onResume.
        bindService(syncServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mHandler = new Handler();

        // Keeps the fast communication sync alive. The runnable re-posts itself every 25000 ms
        // while the app is not in the background. It dereferences mSyncService, so it is run only
        // after the service connects, and onPause removes any pending post; onResume runs it again.
        rFastConnection = new Runnable() {
            @Override
            public void run() {
                if (!((MyApplication) getApplication()).wasInBackground) {
                    mSyncService.startFastCommunicationsSync(mCurrentAlarmBox.getAddress());
                    mHandler.postDelayed(rFastConnection, 25000);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        // When the app returns from the background, this screen sends the user to the device list.
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing DeviceListActivity in
        // the task, this one included.
        if (((MyApplication)getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            Intent intent = new Intent(AlarmBoxSettingsActivity.this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();

        // Persists all boxes each time this screen comes to the foreground.
        AlarmBoxManager.get(this).saveAlarmBoxes();

        // Registered here and unregistered in onPause, so sync results only touch the UI while the
        // screen is visible.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // The keep-alive that onPause removed starts again once the service is bound.
        if (mSyncService != null) rFastConnection.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending keep-alive post so it does not fire while paused. onResume or a new
        // service connection starts it again.
        mHandler.removeCallbacks(rFastConnection);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate. The reference is then cleared so no later
        // callback reaches the old service object.
        unbindService(mServiceConnection);
        mSyncService = null;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home button and the back key both finish with RESULT_OK and DISCONNECTION_CODE 0.
        // disconnected() uses code 1, so the caller can tell a user exit from a lost link.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key takes the same path as the home button and then still passes the event
            // to the superclass.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    //***********************
    //     LISTENERS
    //***********************

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            //Define Positions
            int alarmSettings, lcdSettings = 0, timeSettings, versionSettings, snoozeSettings = 2;

            if (mCurrentAlarmBox.mSnoozeEnabled)
                snoozeSettings = 4;

            alarmSettings = 2;
            if (mCurrentAlarmBox.hasLCD()) {
                if (mCurrentAlarmBox.hasBacklight())
                    lcdSettings = 6;
                else
                    lcdSettings = 5;
            }
            timeSettings = 2;
            if (mCurrentAlarmBox.isDstEnabled())
                timeSettings += 2;

            versionSettings = 2;

            // Row 0 is the snooze header and row 1 its switch; the switch handles its own changes
            // through mSwitchListener.
            if (i == 0 || i == 1) {
                //SNOOZE HEADER / SWITCH - DO NOTHING

            } else if (i < snoozeSettings + alarmSettings) {
                // The order of checks matters. With snooze off the block is 2 rows, so row 2 hits
                // the header test and row 3 hits snoozeSettings+1 (alarm duration) before the
                // fixed i==2 and i==3 tests. With snooze on (4 rows), rows 2 and 3 reach those
                // tests and open the max-snooze and snooze-duration pickers, while rows 4 and 5
                // are the alarm header and alarm duration.
                if (i == snoozeSettings) {
                    //ALARM HEADER - DO NOTHING

                } else if (i == snoozeSettings + 1) {
                    //ALARM DURATION
                    popupDialog(NUMPICKER_AUTOSNOOZE);
                } else if (i == 2) {
                    //MAX SNOOZES
                    popupDialog(NUMPICKER_MAXSNOOZE);
                } else if (i == 3) {
                    //SNOOZE DURATION
                    popupDialog(NUMPICKER_SNOOZEDURATION);
                }
            } else if (i < snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + 2) {
                // The LCD, time and version rows also fall in this branch but match neither test,
                // so clicking them does nothing. With every flag on, the sum is 4+2+6+4+2=18, so
                // 18 is the header and 19 is the registration row, the same position
                // getItemViewType gives TYPE_TCL.
                if (i == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings) {
                    //HEADER - DO NOTHING
                } else if (i == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + 1) {
                    //SHOW REGISTRATION PAGE
                    String url = "http://www.clockmaker.example/product-registration/";
                    // ACTION_VIEW with a web URI lets the system choose an app, usually a browser,
                    // to open the page.
                    Intent instructionIntent= new Intent(Intent.ACTION_VIEW);
                    instructionIntent.setData(Uri.parse(url));
                    startActivity(instructionIntent);
                }
            }
        }
    };

    //***********************
    //     CONNECTION
    //***********************

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BleSyncService.LocalBinder to reach the service object
            // directly.
            mSyncService = ((BleSyncService.LocalBinder) iBinder).getService();
            Log.e(TAG, "Service Connection Successful");

            // Removing any pending post first keeps a single self-reposting chain. Two chains
            // would each re-post every 25000 ms and double the sync calls.
            mHandler.removeCallbacks(rFastConnection);
            rFastConnection.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost. The binding itself stays
            // registered until unbindService in onDestroy.
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    /**
     * Ends the screen with DISCONNECTION_CODE 1, the code the receiver uses when the link to the
     * box fails or drops.
     */
    private void disconnected() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("DISCONNECTION_CODE", 1);
        finish();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for any box arrive here, so only those whose address extra equals this
            // box's address, ignoring case, are acted on.
            String address = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

            if (address.equalsIgnoreCase(mCurrentAlarmBox.getAddress())) {
                // A successful sync only closes the progress dialog. A connection error or a
                // disconnect also closes it and then leaves the screen through disconnected().
                if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    disconnected();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    disconnected();
                }
            }
        }
    };

    //***********************
    //     DIALOG
    //***********************

    private static final int NUMPICKER_AUTOSNOOZE = 0;
    /**
     * Picker selectors passed to popupDialog and stored in mSnoozeEditing. They pick the title,
     * range, formatter and target field.
     */
    private static final int NUMPICKER_MAXSNOOZE = 1;
    private static final int NUMPICKER_SNOOZEDURATION = 2;

    private void popupDialog(final int item) {
        int titleR;

        // Recorded before the dialog opens so the positive button, which runs later, knows which
        // field to write.
        mSnoozeEditing = item;

        // Inflated without a parent because the AlertDialog supplies the container when setView is
        // applied.
        View windowView = getLayoutInflater().inflate(R.layout.alert_dialog_number_picker, null);
        mNumberPicker = (NumberPicker) windowView.findViewById(R.id.alert_dialog_number_picker_picker);

        // Alarm sound duration is 1 to 15 minutes, maximum snoozes is 0 to 9 with 0 shown as
        // unlimited, and snooze duration is 1 to 15 minutes. The last case is the else branch, so
        // any value other than the first two opens the snooze-duration picker.
        if (item == NUMPICKER_AUTOSNOOZE) {
            titleR = R.string.alarm_sound_duration;
            // Limits are set before setValue so the stored value lands inside the range. For
            // example, a timeout of 5 opens the picker on 5 minutes.
            mNumberPicker.setMaxValue(15);
            mNumberPicker.setMinValue(1);
            mNumberPicker.setFormatter(mMinuteFormatter);
            mNumberPicker.setValue(mCurrentAlarmBox.mAutoSnoozeTimeout);
        } else if (item == NUMPICKER_MAXSNOOZE) {
            titleR = R.string.maximum_snoozes;
            mNumberPicker.setMaxValue(9);
            mNumberPicker.setMinValue(0);
            mNumberPicker.setFormatter(mSnoozeCountFormatter);
            mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeMax);
        } else {
            titleR = R.string.snooze_duration;
            mNumberPicker.setMaxValue(15);
            mNumberPicker.setMinValue(1);
            mNumberPicker.setFormatter(mMinuteFormatter);
            mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeDuration);
        }

        // Blocking focus on the picker's children keeps its text field from taking focus and
        // raising the keyboard, so values are chosen by scrolling.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        //Invoke NumberPicker's hidden changeValueByOne through reflection
        try {
            // Reaches NumberPicker's non-public changeValueByOne through reflection, asking the
            // picker to step one position up and back down, so it shows the value set above.
            // Because it is not public API, the lookup or the call can fail on some platform
            // versions. Each failure is only printed, so the dialog still opens with that value.
            Method method = mNumberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(mNumberPicker, true);
            method.invoke(mNumberPicker, false);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Title comes from the branch above. The yes and no buttons use the platform's own
        // strings.
        new AlertDialog.Builder(this)
                .setTitle(titleR)
                .setView(windowView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The else branch covers NUMPICKER_SNOOZEDURATION. getValue is read from
                        // mNumberPicker, the picker of this dialog.
                        if (mSnoozeEditing == NUMPICKER_AUTOSNOOZE)
                            mCurrentAlarmBox.mAutoSnoozeTimeout = mNumberPicker.getValue();
                        else if (mSnoozeEditing == NUMPICKER_MAXSNOOZE)
                            mCurrentAlarmBox.mSnoozeMax = mNumberPicker.getValue();
                        else
                            mCurrentAlarmBox.mSnoozeDuration = mNumberPicker.getValue();

                        // Rebinds the rows so the detail text shows the new value before the sync
                        // finishes.
                        mAdapter.notifyDataSetChanged();

                        // Indeterminate and not cancelable, so the user waits until the receiver
                        // dismisses it on a sync result, error or disconnect. The cancel listener
                        // only logs.
                        mProgressDialog = ProgressDialog.show(AlarmBoxSettingsActivity.this, getString(R.string.syncing), getString(R.string.settings_sync), true, false, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(TAG, "connection canceled");
                            }

                        });

                        // Saving first means the stored boxes already hold the new value when the
                        // sync for this box's address is started.
                        AlarmBoxManager.get(AlarmBoxSettingsActivity.this).saveAlarmBoxes();
                        mSyncService.startAlarmSettingsSync(mCurrentAlarmBox.getAddress());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling discards the picked value and marks no picker as pending.
                        mSnoozeEditing = -1;
                    }
                }).show();
    }

    /**
     * Lists the three actions the receiver compares against. A new action has to be added both
     * here and in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Declared here but assigned in onCreate. Each use comes after that assignment, because
     * onResume and onServiceConnected run only after onCreate.
     */
    private Runnable rFastConnection;

    //*************************
    //      CUSTOM ADAPTER
    //*************************

    private class AlarmBoxSettingsAdapter extends BaseAdapter {
        /**
         * The type constants run from 0 to 5. ListView uses them to recycle row views, so each
         * value getItemViewType returns must stay below getViewTypeCount.
         */
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_SWITCH = 1;
        public static final int TYPE_DOUBLE = 2;
        public static final int TYPE_SINGLE = 3;
        public static final int TYPE_SEGMENTED = 4;
        public static final int TYPE_TCL = 5;

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants. A row type at or above this count would
            // break view recycling.
            return 6;
        }

        @Override
        public int getCount() {
            // Sums the section sizes. For example, with snooze on, an LCD with backlight and DST
            // on, the count is 4+2+6+4+2+2+1=21. With every flag off it is 2+2+0+2+2+2+1=11.
            int alarmSettings, lcdSettings, timeSettings, versionSettings, extraPositions, snoozeSettings;

            alarmSettings = 0;
            lcdSettings = 0;
            timeSettings = 2;
            versionSettings = 2;
            extraPositions = 2;
            snoozeSettings = 2; //snooze header

            if (mCurrentAlarmBox.hasLCD()) {
                //LCD
                lcdSettings++; //lcd header
                if (mCurrentAlarmBox.hasBacklight())
                    lcdSettings++;  //BACKLIGHT LEVEL
                // Besides the header and optional backlight row, an LCD always adds four rows:
                // scroll display, temperature units, time format and date format.
                lcdSettings += 4;
            }

            alarmSettings += 2;
            if (mCurrentAlarmBox.mSnoozeEnabled)
                snoozeSettings += 2;

            if (mCurrentAlarmBox.isDstEnabled())
                timeSettings += 2;

            //plus one trailing header
            return alarmSettings + lcdSettings + timeSettings + versionSettings + extraPositions + snoozeSettings + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int alarmSettings, lcdSettings, timeSettings, versionSettings, extraPositions, snoozeSettings, returnVal;
            returnVal = TYPE_SECTION_HEADER;

            snoozeSettings = 2;
            if (mCurrentAlarmBox.mSnoozeEnabled)
                snoozeSettings = 4;

            alarmSettings = 2;
            lcdSettings = 0;
            if (mCurrentAlarmBox.hasLCD()) {
                if (mCurrentAlarmBox.hasBacklight())
                    lcdSettings = 6;
                else
                    lcdSettings = 5;
            }
            timeSettings = 2;
            if (mCurrentAlarmBox.isDstEnabled())
                timeSettings += 2;

            versionSettings = 2;
            extraPositions = 2;

            // Walks the sections in order, each branch comparing against the running sum of the
            // earlier block sizes. Positions not matched inside a branch keep the header type set
            // above.
            if (position < snoozeSettings) {
                //SNOOZE SETTINGS
                if (position == 0) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == 1) {
                    returnVal = TYPE_SWITCH;
                } else if (position == 2) {
                    returnVal = TYPE_DOUBLE;
                } else if (position == 3) {
                    returnVal = TYPE_DOUBLE;
                }
            } else if (position < snoozeSettings + alarmSettings) {
                //ALARM SETTINGS
                if (position == snoozeSettings) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == snoozeSettings + 1) {
                    returnVal = TYPE_DOUBLE;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings) {
                if (position == snoozeSettings + alarmSettings) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == snoozeSettings + alarmSettings + 1) {
                    returnVal = TYPE_SWITCH;
                } else if (position == snoozeSettings + alarmSettings + 2) {
                    returnVal = TYPE_SEGMENTED;
                } else if (position == snoozeSettings + alarmSettings + 3) {
                    returnVal = TYPE_SEGMENTED;
                } else if (position == snoozeSettings + alarmSettings + 4) {
                    returnVal = TYPE_SEGMENTED;
                } else if (position == snoozeSettings + alarmSettings + 5) {
                    // The sixth LCD row exists only with a backlight, since the block is 5 rows
                    // otherwise. Without one, this position lies in the next section.
                    if (mCurrentAlarmBox.hasBacklight())
                        returnVal = TYPE_SEGMENTED;
                }//BACKLIGHT BRIGHTNESS
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings) {
                if (position == snoozeSettings + alarmSettings + lcdSettings) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 1) {
                    returnVal = TYPE_SWITCH;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 2) {
                    returnVal = TYPE_DOUBLE;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 3) {
                    returnVal = TYPE_DOUBLE;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings) {
                if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings + 1) {
                    //VERSION
                    returnVal = TYPE_DOUBLE;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + extraPositions) {
                if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings) {
                    returnVal = TYPE_SECTION_HEADER;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + 1) {
                    returnVal = TYPE_TCL;
                }
            } else {
                returnVal = TYPE_SECTION_HEADER;
            }

            return returnVal;
        }

        @Override
        public boolean isEnabled(int i) {
            // Disabled rows take no click feedback and are not passed to mOnItemClickListener. So
            // the positions enabled here should be exactly those the click listener acts on.
            boolean returnVal = true;

            int alarmSettings, lcdSettings, timeSettings, versionSettings, snoozeSettings;

            snoozeSettings = 2;
            if (mCurrentAlarmBox.mSnoozeEnabled)
                snoozeSettings = 4;

            alarmSettings = 2;
            lcdSettings = 0;
            if (mCurrentAlarmBox.hasLCD()) {
                if (mCurrentAlarmBox.hasBacklight())
                    lcdSettings = 6;
                else
                    lcdSettings = 5;
            }
            timeSettings = 2;
            if (mCurrentAlarmBox.isDstEnabled())
                timeSettings += 2;

            versionSettings = 2;

            //Only rows that open a dialog or a page are clickable
            if (i < snoozeSettings) {
                //SNOOZE SETTINGS
                if (i == 0) {
                    returnVal = false; //SNOOZE HEADER
                } else if (i == 1) {
                    returnVal = false; //SNOOZE SWITCH
                } else if (i == 2) {
                    returnVal = true;
                } else if (i == 3) {
                    returnVal = true;
                }
            } else if (i < snoozeSettings + alarmSettings) {
                //ALARM SETTING
                if (i == snoozeSettings) {
                    returnVal = false;
                } else if (i == snoozeSettings + 1) {
                    returnVal = true;
                }
            } else if (i == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + 1) {
                //REGISTRATION
                returnVal = true;
            } else {
                returnVal = false;
            }
            return returnVal;
        }

        @Override
        public Object getItem(int i) {
            // Rows are bound from mCurrentAlarmBox in getView, so there are no item objects. The
            // id is just the position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh holder of each kind is made per call, but only the one matching this row's
            // type is filled or taken from the recycled view's tag.
            ViewHolderSwitch viewHolderSwitch = new ViewHolderSwitch();
            ViewHolderDouble viewHolderDouble = new ViewHolderDouble();
            ViewHolderHeader viewHolderHeader = new ViewHolderHeader();
            ViewHolderSegmented viewHolderSegmented = new ViewHolderSegmented();

            int type = getItemViewType(i);

            // ListView passes a recycled view only of the same type, so the tag cast in the else
            // branch matches the holder stored at inflation.
            if (view == null) {
                if (type == TYPE_SECTION_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.list_header_grouped, viewGroup, false);
                    viewHolderHeader.textView = (TextView) view.findViewById(R.id.list_header_textView);
                    view.setTag(viewHolderHeader);
                } else if (type == TYPE_DOUBLE) {
                    view = getLayoutInflater().inflate(R.layout.list_item_double_label, viewGroup, false);
                    viewHolderDouble.mainTextView = (TextView) view.findViewById(R.id.list_item_double_mainTextView);
                    viewHolderDouble.detailTextView = (TextView) view.findViewById(R.id.list_item_double_detailTextView);
                    viewHolderDouble.disclosureImage = (ImageView) view.findViewById(R.id.list_item_double_disclosureImageView);
                    view.setTag(viewHolderDouble);
                } else if (type == TYPE_SWITCH) {
                    view = getLayoutInflater().inflate(R.layout.list_item_switch, viewGroup, false);
                    viewHolderSwitch.textView = (TextView) view.findViewById(R.id.list_item_switch_textView);
                    viewHolderSwitch.alarmSwitch = (Switch) view.findViewById(R.id.list_item_switch_switch);
                    view.setTag(viewHolderSwitch);
                } else if (type == TYPE_SEGMENTED) {
                    view = getLayoutInflater().inflate(R.layout.list_item_segmented, viewGroup, false);
                    viewHolderSegmented.textView = (TextView) view.findViewById(R.id.list_item_segmented_textView);
                    viewHolderSegmented.toggle1 = (ToggleButton) view.findViewById(R.id.list_item_segmented_seg1);
                    viewHolderSegmented.toggle2 = (ToggleButton) view.findViewById(R.id.list_item_segmented_seg2);
                    viewHolderSegmented.toggle3 = (ToggleButton) view.findViewById(R.id.list_item_segmented_seg3);
                    view.setTag(viewHolderSegmented);
                } else if (type == TYPE_TCL) {
                    // The registration row gets no holder or tag, and the binding code below never
                    // touches it, so the layout is shown as inflated.
                    view = getLayoutInflater().inflate(R.layout.list_item_tcl, viewGroup, false);
                }
            } else {
                if (type == TYPE_SECTION_HEADER) {
                    viewHolderHeader = (ViewHolderHeader) view.getTag();
                } else if (type == TYPE_DOUBLE) {
                    viewHolderDouble = (ViewHolderDouble) view.getTag();
                } else if (type == TYPE_SWITCH) {
                    viewHolderSwitch = (ViewHolderSwitch) view.getTag();
                } else if (type == TYPE_SEGMENTED) {
                    viewHolderSegmented = (ViewHolderSegmented) view.getTag();
                }
            }

            int alarmSettings, lcdSettings, timeSettings, versionSettings, snoozeSettings, position;
            position = i;

            snoozeSettings = 2;
            if (mCurrentAlarmBox.mSnoozeEnabled)
                snoozeSettings = 4;

            alarmSettings = 2;
            lcdSettings = 0;
            if (mCurrentAlarmBox.hasLCD()) {
                if (mCurrentAlarmBox.hasBacklight())
                    lcdSettings = 6;
                else
                    lcdSettings = 5;
            }
            timeSettings = 2;
            if (mCurrentAlarmBox.isDstEnabled())
                timeSettings += 2;

            versionSettings = 2;

            if (position < snoozeSettings) {
                //SNOOZE SETTINGS
                if (position == 0) {
                    // Section headers carry no title; they only separate groups.
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                } else if (position == 1) {
                    viewHolderSwitch.textView.setText(R.string.snooze_enabled);
                    // The listener is removed before setChecked so that binding a recycled row
                    // does not count as a user change and start a sync. It is then put back.
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    viewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mSnoozeEnabled);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    // Tag 0 tells mSwitchListener to write mSnoozeEnabled. The scroll switch uses
                    // 1 and the DST switch uses 2.
                    viewHolderSwitch.alarmSwitch.setTag(0);
                    viewHolderSwitch.row = position;
                } else if (position == 2) {
                    viewHolderDouble.mainTextView.setText(R.string.maximum_snoozes);
                    if (mCurrentAlarmBox.mSnoozeMax == 0)
                        viewHolderDouble.detailTextView.setText(R.string.unlimited);
                    else
                        viewHolderDouble.detailTextView.setText("" + mCurrentAlarmBox.mSnoozeMax);
                    viewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
                    viewHolderDouble.row = position;
                } else if (position == 3) {
                    viewHolderDouble.mainTextView.setText(R.string.snooze_duration);
                    viewHolderDouble.detailTextView.setText(mCurrentAlarmBox.mSnoozeDuration + " " + getString(R.string.min_label));
                    viewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
                    viewHolderDouble.row = position;
                }
            } else if (position < snoozeSettings + alarmSettings) {
                //ALARM SETTINGS
                if (position == snoozeSettings) {
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                } else if (position == snoozeSettings + 1) {
                    viewHolderDouble.mainTextView.setText(R.string.alarm_sound_duration);
                    viewHolderDouble.detailTextView.setText(mCurrentAlarmBox.mAutoSnoozeTimeout + " " + getString(R.string.min_label));
                    viewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
                    viewHolderDouble.row = position;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings) {
                //LCD SETTINGS
                if (position == snoozeSettings + alarmSettings) {
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                } else if (position == snoozeSettings + alarmSettings + 1) {
                    viewHolderSwitch.textView.setText(R.string.scroll_display);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    viewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mScrollView);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    viewHolderSwitch.alarmSwitch.setTag(1);
                    viewHolderSwitch.row = position;
                } else if (position == snoozeSettings + alarmSettings + 2) {
                    //TEMPERATURE
                    viewHolderSegmented.textView.setText(R.string.temperature);
                    viewHolderSegmented.toggle1.setTextOn(getString(R.string.celsius_abbrev));
                    viewHolderSegmented.toggle1.setTextOff(getString(R.string.celsius_abbrev));
                    viewHolderSegmented.toggle2.setTextOn(getString(R.string.fahrenheit_abbrev));
                    viewHolderSegmented.toggle2.setTextOff(getString(R.string.fahrenheit_abbrev));
                    // Tags encode the setting in the tens digit and the segment in the units
                    // digit: 10 for Celsius, 11 for Fahrenheit. The two toggles are checked
                    // opposite each other.
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                    viewHolderSegmented.toggle1.setChecked(mCurrentAlarmBox.mTempUnitsC);
                    viewHolderSegmented.toggle2.setChecked(!mCurrentAlarmBox.mTempUnitsC);
                    viewHolderSegmented.toggle1.setTag(10);
                    viewHolderSegmented.toggle2.setTag(11);
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    // Only the backlight row uses a third segment. The recycled segmented view may
                    // still show it, so it is hidden here and shown again there.
                    viewHolderSegmented.toggle3.setVisibility(View.GONE);
                    viewHolderSegmented.row = position;
                } else if (position == snoozeSettings + alarmSettings + 3) {
                    //TIME FORMAT
                    viewHolderSegmented.textView.setText(R.string.time_format);
                    viewHolderSegmented.toggle1.setTextOn("12");
                    viewHolderSegmented.toggle1.setTextOff("12");
                    viewHolderSegmented.toggle2.setTextOn("24");
                    viewHolderSegmented.toggle2.setTextOff("24");
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                    // The first segment stands for 12-hour and the second for 24-hour, so it is
                    // checked when mTimeFormat24 is false. Tags are 20 and 21.
                    viewHolderSegmented.toggle1.setChecked(!mCurrentAlarmBox.mTimeFormat24);
                    viewHolderSegmented.toggle2.setChecked(mCurrentAlarmBox.mTimeFormat24);
                    viewHolderSegmented.toggle1.setTag(20);
                    viewHolderSegmented.toggle2.setTag(21);
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    viewHolderSegmented.toggle3.setVisibility(View.GONE);
                    viewHolderSegmented.row = position;
                } else if (position == snoozeSettings + alarmSettings + 4) {
                    //DATE FORMAT
                    viewHolderSegmented.textView.setText(R.string.date_format);
                    viewHolderSegmented.toggle1.setTextOn(getString(R.string.mm_dd));
                    viewHolderSegmented.toggle1.setTextOff(getString(R.string.mm_dd));
                    viewHolderSegmented.toggle2.setTextOn(getString(R.string.dd_mm));
                    viewHolderSegmented.toggle2.setTextOff(getString(R.string.dd_mm));
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                    // Tags 30 and 31. The first segment is month-day, checked when mDateFormatMD
                    // is true.
                    viewHolderSegmented.toggle1.setChecked(mCurrentAlarmBox.mDateFormatMD);
                    viewHolderSegmented.toggle2.setChecked(!mCurrentAlarmBox.mDateFormatMD);
                    viewHolderSegmented.toggle1.setTag(30);
                    viewHolderSegmented.toggle2.setTag(31);
                    viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    viewHolderSegmented.toggle3.setVisibility(View.GONE);
                    viewHolderSegmented.row = position;
                } else if (position == snoozeSettings + alarmSettings + 5) {
                    if (mCurrentAlarmBox.hasBacklight()) {
                        //BACKLIGHT BRIGHTNESS
                        viewHolderSegmented.textView.setText(R.string.backlight);
                        // Made visible again because a recycled view may come from a two-segment
                        // row that hid it.
                        viewHolderSegmented.toggle3.setVisibility(View.VISIBLE);
                        viewHolderSegmented.toggle1.setTextOn(getString(R.string.low));
                        viewHolderSegmented.toggle1.setTextOff(getString(R.string.low));
                        viewHolderSegmented.toggle2.setTextOn(getString(R.string.med));
                        viewHolderSegmented.toggle2.setTextOff(getString(R.string.med));
                        viewHolderSegmented.toggle3.setTextOn(getString(R.string.high));
                        viewHolderSegmented.toggle3.setTextOff(getString(R.string.high));
                        viewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
                        viewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
                        viewHolderSegmented.toggle3.setOnCheckedChangeListener(null);
                        // All three are cleared before exactly one is checked, with listeners
                        // detached so none of this triggers a sync. Brightness 0 checks low, 1
                        // checks medium, and any other value checks high.
                        viewHolderSegmented.toggle1.setChecked(false);
                        viewHolderSegmented.toggle2.setChecked(false);
                        viewHolderSegmented.toggle3.setChecked(false);
                        if (mCurrentAlarmBox.mBacklightBrightness == 0)
                            viewHolderSegmented.toggle1.setChecked(true);
                        else if (mCurrentAlarmBox.mBacklightBrightness == 1)
                            viewHolderSegmented.toggle2.setChecked(true);
                        else
                            viewHolderSegmented.toggle3.setChecked(true);
                        // Tags 40, 41 and 42 give brightness 0, 1 and 2 through tag modulo 10 in
                        // mOnCheckedChangeListener.
                        viewHolderSegmented.toggle1.setTag(40);
                        viewHolderSegmented.toggle2.setTag(41);
                        viewHolderSegmented.toggle3.setTag(42);
                        viewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
                        viewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
                        viewHolderSegmented.toggle3.setOnCheckedChangeListener(mOnCheckedChangeListener);
                        viewHolderSegmented.row = position;
                    }
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings) {
                //TIME
                if (position == snoozeSettings + alarmSettings + lcdSettings) {
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 1) {
                    viewHolderSwitch.textView.setText(R.string.auto_dst_update);
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    viewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.isDstEnabled());
                    viewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    viewHolderSwitch.alarmSwitch.setTag(2);
                    viewHolderSwitch.row = position;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 2) {
                    // Shows the Joda default zone's ID and hides the disclosure arrow, since this
                    // row only displays and opens nothing.
                    DateTimeZone zone = DateTimeZone.getDefault();
                    viewHolderDouble.mainTextView.setText(R.string.time_zone);
                    viewHolderDouble.detailTextView.setText(zone.getID());
                    viewHolderDouble.disclosureImage.setVisibility(View.GONE);
                    viewHolderDouble.row = position;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + 3) {
                    // The Java default zone decides whether any DST change is shown. The Joda
                    // default zone then finds when the next change happens.
                    if (TimeZone.getDefault().useDaylightTime()) {
                        DateTimeZone zone = DateTimeZone.getDefault();
                        long instant = System.currentTimeMillis();
                        long transition = zone.nextTransition(instant);
                        // Joda returns the same instant when it finds no later transition, so the
                        // code asks again from one millisecond later.
                        if (transition == instant)
                            transition = zone.nextTransition(transition + 1);
                        Date date = new Date(transition);
                        // These formatters follow the device's locale and its 12 or 24 hour
                        // setting, so the result looks like the device's own date and time.
                        DateFormat dateF = android.text.format.DateFormat.getDateFormat(AlarmBoxSettingsActivity.this);
                        DateFormat timeF = android.text.format.DateFormat.getTimeFormat(AlarmBoxSettingsActivity.this);
                        String dateFormatted = dateF.format(date);
                        String timeFormatted = timeF.format(date);
                        viewHolderDouble.detailTextView.setText(dateFormatted + ", " + timeFormatted);
                    } else
                        viewHolderDouble.detailTextView.setText(R.string.no_dst);
                    viewHolderDouble.mainTextView.setText(R.string.next_change);
                    viewHolderDouble.disclosureImage.setVisibility(View.GONE);
                    viewHolderDouble.row = position;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings) {
                //VERSION
                if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings) {
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                } else if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings + 1) {
                    viewHolderDouble.mainTextView.setText(R.string.device_version);
                    // Shows the firmware version string the box object holds. Like the time rows,
                    // it opens nothing.
                    viewHolderDouble.detailTextView.setText(mCurrentAlarmBox.getFirmwareVersion());
                    viewHolderDouble.disclosureImage.setVisibility(View.GONE);
                    viewHolderDouble.row = position;
                }
            } else if (position < snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings + 2) {
                // Header of the registration section. The row after it is the TYPE_TCL layout and
                // needs no binding.
                if (position == snoozeSettings + alarmSettings + lcdSettings + timeSettings + versionSettings) {
                    viewHolderHeader.textView.setText("");
                    viewHolderHeader.row = position;
                }
            } else {
                // Trailing header that closes the list.
                viewHolderHeader.textView.setText("");
                viewHolderHeader.row = position;
            }

            return view;
        }

        //***************
        //VIEW HOLDERS
        //***************

        private class ViewHolderHeader {
            /**
             * Views found once at inflation and reached again through the row's tag, so recycled
             * rows skip findViewById.
             */
            TextView textView;
            int row;
        }

        private class ViewHolderSwitch {
            TextView textView;
            Switch alarmSwitch;
            int row;
        }

        private class ViewHolderDouble {
            TextView mainTextView, detailTextView;
            ImageView disclosureImage;
            int row;
        }

        private class ViewHolderSegmented {
            TextView textView;
            ToggleButton toggle1, toggle2, toggle3;
            int row;
        }

        //***************
        //LISTENERS
        //***************

        private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The tag was set as an int, so it is stored boxed. toString and parseInt turn it
                // back into 0, 1 or 2.
                int type = Integer.parseInt(compoundButton.getTag().toString());

                // 0 writes snooze enabled, 1 writes scroll display, and 2 goes through
                // setDstEnabled. Any other tag changes nothing but still saves and syncs.
                if (type == 0)
                    mCurrentAlarmBox.mSnoozeEnabled = b;
                else if (type == 1)
                    mCurrentAlarmBox.mScrollView = b;
                else if (type == 2)
                    mCurrentAlarmBox.setDstEnabled(b);

                // Toggling snooze or DST changes the block sizes, and so getCount and every later
                // row position. The rebind below rebuilds the list with the new layout.
                mAdapter.notifyDataSetChanged();

                // Same sync sequence as the picker's positive button: block with a progress
                // dialog, save, then start the settings sync for this box.
                mProgressDialog = ProgressDialog.show(AlarmBoxSettingsActivity.this, getString(R.string.syncing), getString(R.string.settings_sync), true, false, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "connection canceled");
                    }

                });

                AlarmBoxManager.get(AlarmBoxSettingsActivity.this).saveAlarmBoxes();
                mSyncService.startAlarmSettingsSync(mCurrentAlarmBox.getAddress());
            }
        };

        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The tens digit picks the setting and the units digit the segment. For example,
                // 21 means time format, segment 1, so 24-hour is true, and 30 means date format,
                // segment 0, so month-day is true. The checked state b is not read, so the tag
                // alone decides the value.
                int tag = Integer.parseInt(compoundButton.getTag().toString());

                if (tag / 10 == 1) {
                    if (tag % 10 == 0) {
                        mCurrentAlarmBox.mTempUnitsC = true;
                    } else {
                        mCurrentAlarmBox.mTempUnitsC = false;
                    }
                } else if (tag / 10 == 2) {
                    if (tag % 10 == 0) {
                        mCurrentAlarmBox.mTimeFormat24 = false;
                    } else {
                        mCurrentAlarmBox.mTimeFormat24 = true;
                    }
                } else if (tag / 10 == 3) {
                    if (tag % 10 == 0) {
                        mCurrentAlarmBox.mDateFormatMD = true;
                    } else {
                        mCurrentAlarmBox.mDateFormatMD = false;
                    }
                } else if (tag / 10 == 4) {
                    // The units digit is the brightness level itself: 40, 41 and 42 give 0, 1 and
                    // 2.
                    mCurrentAlarmBox.mBacklightBrightness = tag % 10;
                }

                // Rebinding re-checks exactly one segment per setting from the updated fields. It
                // detaches the listeners first, so this does not call back here.
                mAdapter.notifyDataSetChanged();

                mProgressDialog = ProgressDialog.show(AlarmBoxSettingsActivity.this, getString(R.string.syncing), getString(R.string.settings_sync), true, false, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "connection canceled");
                    }

                });

                // Saved before the sync starts, so the stored boxes match the values just chosen.
                AlarmBoxManager.get(AlarmBoxSettingsActivity.this).saveAlarmBoxes();
                mSyncService.startAlarmSettingsSync(mCurrentAlarmBox.getAddress());
            }
        };
    }
}
