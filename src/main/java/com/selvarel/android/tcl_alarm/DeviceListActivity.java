/*
 * Shows the stored alarm boxes from AlarmBoxManager as a list whose rows reflect each box's sync
 * state, read from a bound BleSyncService. It also lets the user pair new boxes found by a
 * Bluetooth LE scan in a popup. onResume starts the scan, binds and starts the service, registers
 * a receiver for the service's broadcasts and starts a 10-second table refresh; onPause undoes
 * each of these and saves the boxes. Picking a scanned box adds it to AlarmBoxManager and opens
 * AlarmBoxActivity for its address. A one-time pass, recorded in a preference, walks the stored
 * boxes and, through a cursor loader, shifts stored condition timestamps for boxes whose firmware
 * has major 2 and minor 0 or lower.
 */
package com.selvarel.android.tcl_alarm;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.ble.BleDevice;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.ble.parser.AlarmBoxAdvObject;
import com.selvarel.android.tcl_alarm.database.SQLiteCursorLoader;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is itself the LE scan callback and the loader callback, so startLeScan(this),
 * stopLeScan(this) and restartLoader(..., this) all route back into onLeScan, onCreateLoader and
 * onLoadFinished below.
 */
public class DeviceListActivity extends SelvarelActivity implements BluetoothAdapter.LeScanCallback, LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Request code for AlarmBoxActivity; onActivityResult reads the disconnection code only for
     * this request and only on RESULT_OK.
     */
    public final static int REQUEST_CODE_CONNECTING = 0x01;
    public static final String EXTRAS_DEVICE = "BLUETOOTH_DEVICE";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Result extra read in onActivityResult: 1, 2 and 3 each show a different error dialog, while
     * 0, a missing extra or any other value shows nothing.
     */
    public static final String EXTRAS_DISCONNECTION_CODE = "DISCONNECTION_CODE";

    public static final int REQUEST_CODE_CONDITIONS = 0x04;

    /**
     * Request code for the system prompt that enables Bluetooth; if the user cancels that prompt,
     * onActivityResult finishes this activity.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    private static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * The pairing click compares the stored count against MAX_ALARM_BOX - 1. With 4 boxes stored,
     * 4 >= 4, so a new address brings up the replace dialog; with 3 stored, the new box is added
     * directly.
     */
    private static final int MAX_ALARM_BOX = 5;
    public static final String EXTRAS_FIRST_CONNECTION = "FIRST_CONNECTION";
    public static final String EXTRAS_ERASE_DATA = "ERASE_DATA";
    public static final int REQUEST_CODE_MASTER_SETTINGS = 0x05;

    private ListView listView;
    private AlarmBoxAdapter mAdapter;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Handler mHandler;
    private BleSyncService mSyncService;

    /**
     * Backing list for the pairing popup. showPairingWindow replaces it with a new empty list each
     * time the popup opens, and mPairingAdapter wraps that same list. deviceFound appends to it on
     * the UI thread.
     */
    private ArrayList<AlarmBoxAdvObject> mUnpairedObjects;
    private PopupWindow popWindow;
    private PairingListAdapter mPairingAdapter;
    private ListView pairingListView;
    /**
     * Gate for onLeScan: unpaired adverts reach deviceFound only while this is true. It is set
     * true when the popup starts scanning, and false when onResume restarts the background scan.
     */
    private boolean mScanningUnpaired;

    /**
     * All three runnables are posted on mHandler, and onPause removes all three, so none of them
     * fires while the activity is paused.
     */
    private Runnable mTableRefresh;
    private Runnable mScanRefresh;
    private Runnable mRestartService;

    /**
     * Start and end of the query window, kept static because the static
     * ConditionListBetweenCursorLoader reads them in loadCursor. startNextUpdate sets both before
     * it restarts the loader.
     */
    private static long timestamp1;
    private static long timestamp2;

    /**
     * Compared with the UUID parsed from each advert in onLeScan. Adverts with the unpaired UUID
     * can feed the pairing popup; adverts with the paired UUID are matched but change nothing.
     */
    public String ALARM_BOX_UNPAIRED_UUID = "5A870000-0A96-2C87-4F9F-A22A719F0000";
    public String ALARM_BOX_PAIRED_UUID = "5A870001-0A96-2C87-4F9F-A22A719F0000";

    // DST fix: walks the alarm boxes looking for firmware 2.0.x
    private int mUpdatePointer = -1;
    /**
     * Box whose conditions the loader is querying, static for the same reason as the timestamps;
     * it is set just before restartLoader.
     */
    private static AlarmBox mUpdateAlarmBox;

    /**
     * Only builds the list, its adapter, the handler and the three runnables; scanning, binding
     * and refreshing all start in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.device_list_title);
        setContentView(R.layout.activity_device_list);

        listView = (ListView) findViewById(R.id.list);
        mAdapter = new AlarmBoxAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mListViewOnItemClickListener);

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mScanningUnpaired = false;
        mHandler = new Handler();

        // Reposts itself every 10 000 ms, so one run keeps the cycle going until onPause removes
        // it. Each tick first switches off expired one-shot alarms, then redraws the rows.
        mTableRefresh = new Runnable() {
            @Override
            public void run() {
                refreshAlarms();
                mAdapter.notifyDataSetChanged();
                mHandler.postDelayed(mTableRefresh, 10000);
            }
        };

        mScanRefresh = new Runnable() {
            @Override
            public void run() {
                // Stop then start the LE scan on every tick. This repeats every 1 s while nothing
                // has been found, and every 10 s once the list has at least one device. Removing
                // the callback is the only way to end the cycle, which the popup's dismiss
                // listener and onPause do.
                if (mUnpairedObjects.size() == 0) {
                    mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                    mBluetoothAdapter.startLeScan(DeviceListActivity.this);
                    mHandler.postDelayed(mScanRefresh, 1000);
                } else {
                    mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                    mBluetoothAdapter.startLeScan(DeviceListActivity.this);
                    mHandler.postDelayed(mScanRefresh, 10000);
                }
            }
        };

        // Posted 500 ms after a row tap drops a device and unbinds. Binding again makes
        // onServiceConnected fire, and that calls connectAllDevices, so the tapped box gets a
        // fresh connection attempt.
        mRestartService = new Runnable() {
            @Override
            public void run() {
                Intent syncServiceIntent = new Intent(DeviceListActivity.this, BleSyncService.class);
                bindService(syncServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                startService(syncServiceIntent);
            }
        };
    }

    @Override
    protected void onResume() {
        // wasInBackground is only logged here and does not change what onResume does.
        if (((MyApplication)getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
        }
        super.onResume();

        // check to see if we need to update for TCL firmware bug
        SharedPreferences preferences = getSharedPreferences("com.selvarel.android.tcl_pulse.preferences", Context.MODE_PRIVATE);
        preferences.edit();
        String dstFix = preferences.getString("DST_FIX", "never");
        // Only the value "never", which is also the default when the key is missing, starts the
        // walk over the boxes, once: a walk already under way goes on from its box. "yes" means it
        // already finished. Any other value does nothing.
        if (dstFix.equalsIgnoreCase("never") && mUpdatePointer == -1) {
            Log.d(TAG, "starting DST fix");
            mUpdatePointer = 0;
            startNextUpdate();
        } else if (dstFix.equalsIgnoreCase("yes")) {
            Log.d(TAG, "DST fix already implemented");
        }

        // A device without the Bluetooth LE feature gets a toast and finish().
        ensureBLESupported();
        if (!isBLEEnabled()) {
            showBLEDialog();
        } else {
            // Stopping first clears any scan still registered with this callback before a new one
            // starts. With mScanningUnpaired false, adverts are read but not collected unless the
            // popup is open.
            mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
            mScanningUnpaired = false;
            mBluetoothAdapter.startLeScan(DeviceListActivity.this);
            Intent syncServiceIntent = new Intent(DeviceListActivity.this, BleSyncService.class);
            // Binding leads to onServiceConnected, which stores the service and connects all
            // devices. Starting the service as well keeps it running after onPause unbinds,
            // because a started service stays up until it is stopped.
            bindService(syncServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            startService(syncServiceIntent);
            // A pairing popup still open from before the pause scans again, as when it opened.
            if (popWindow != null && popWindow.isShowing()) {
                mScanningUnpaired = true;
                mScanRefresh.run();
            }
        }

        // setup receiver
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Redraws at once; mTableRefresh.run() then refreshes again and schedules the next
        // 10-second tick.
        refreshAlarms();
        mAdapter.notifyDataSetChanged();
        mTableRefresh.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver before saving, so no broadcast can redraw the list while it is
        // being torn down.
        unregisterReceiver(mGattUpdateReceiver);
        AlarmBoxManager.get(this).saveAlarmBoxes();
        mHandler.removeCallbacks(mTableRefresh);
        // The pairing popup's scan refresh must not keep restarting the scan while paused.
        mHandler.removeCallbacks(mScanRefresh);
        mHandler.removeCallbacks(mRestartService);
        // unbindService throws IllegalArgumentException when nothing is bound. That happens when
        // Bluetooth was off at resume, so no bind took place, or when a row tap has already
        // unbound.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException ignored) {}
        // With the service cleared, the adapter draws every box with the grey overlay and taps on
        // box rows do nothing until the next connection.
        mSyncService = null;
        mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        // Every device is dropped before the settings screen opens. On return, onResume binds
        // again and onServiceConnected reconnects all of them.
        if (id == R.id.action_settings) {
            if (mSyncService != null) {
                mSyncService.disconnectAllDevices();
            }
            Intent intentTransition = new Intent(DeviceListActivity.this, MasterSettingsActivity.class);
            startActivityForResult(intentTransition, REQUEST_CODE_MASTER_SETTINGS);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode);
        // check for result code if we disconnected due to failed connection
        if (requestCode == REQUEST_CODE_CONNECTING && resultCode == RESULT_OK) {
            int code = data.getIntExtra(EXTRAS_DISCONNECTION_CODE, 0);
            if (code != 0) {
                if (code == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setMessage(R.string.unable_connect_error).show();
                } else if (code == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setMessage(R.string.disconnection_error).show();
                } else if (code == 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setMessage(R.string.connection_rejected).show();
                }
            }
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    // find the next alarm box on firmware 2.0.x and start shifting its stored condition timestamps (DST issue)
    private boolean startNextUpdate() {
        // The pointer advances before the check, so each box is examined once across calls. For
        // firmwares "1.9", "2.0", "2.1": index 0 is skipped (major 1), index 1 matches and the
        // pointer becomes 2, then after the load "2.1" is skipped (minor 1), and at 3 == size the
        // walk is marked done.
        while (mUpdatePointer < AlarmBoxManager.get(this).getAlarmBoxes().size()) {
            AlarmBox device = AlarmBoxManager.get(this).getAlarmBoxes().get(mUpdatePointer);
            mUpdatePointer += 1;
            String firmwareVersion = device.getFirmwareVersion();
            Log.d(TAG, "firmwareVersion: " + firmwareVersion);
            // Splits on a literal dot, because split takes a regex. "2.0.1" gives major 2 and
            // minor 0, which matches.
            String[] versions = firmwareVersion.split("\\.");
            if ((Integer.valueOf(versions[0]) == 2)  && (Integer.valueOf(versions[1]) <= 0)) {
                // this device needs the DST fix
                Log.e(TAG, "found device to update: " + device.getAddress());
                // Both calendars are set to local midnight of fixed days one year apart. The
                // millisecond field keeps whatever getInstance left, so /1000*1000 truncates it:
                // for example, 5 123 ms becomes 5 000.
                Calendar cal1 = Calendar.getInstance();
                cal1.set(2016, Calendar.JANUARY, 3, 0, 0, 0);
                Calendar cal2 = Calendar.getInstance();
                cal2.set(2017, Calendar.JANUARY, 3, 0, 0, 0);
                timestamp1 = (cal1.getTime().getTime()/1000) * 1000;
                timestamp2 = (cal2.getTime().getTime()/1000) * 1000;

                // Read by the static loader in loadCursor, so it must be set before restartLoader.
                mUpdateAlarmBox = device;

                Log.d(TAG, "starting loader");
                // restartLoader rather than initLoader forces a new query for every box, using the
                // static fields just set. Returning true stops the walk until onLoadFinished calls
                // this method again.
                getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
                return true;
            }
        }
        // we've updated all the alarmboxes so stop asking and mark as done
        SharedPreferences preferences = getSharedPreferences("com.selvarel.android.tcl_pulse.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DST_FIX", "yes");
        editor.commit();
        Log.d(TAG, "fix finished");
        return false;
    }

    /**
     * Row positions mirror AlarmBoxAdapter.getItemViewType. With 2 boxes, rows 0–1 are boxes, row
     * 2 is the header and row 3 is the pair row. With no boxes, count becomes 1: row 0 is the
     * "none" row, row 1 the header and row 2 the pair row.
     */
    private AdapterView.OnItemClickListener mListViewOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            int itemPosition = position;
            AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(DeviceListActivity.this);
            int devices = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().size();
            int count = devices;
            if (devices == 0) {
                ++count;
            }
            if (itemPosition == count) {
                // don't react here
            } else if (itemPosition == (count + 1)) {
                // The popup is shown against the settings action view and centred on screen.
                showPairingWindow(DeviceListActivity.this.findViewById(R.id.action_settings));
            } else {
                if (devices == 0) {
                    // don't react here
                } else {
                    AlarmBox tempAlarmBox = tempAlarmManager.getAlarmBoxes().get(itemPosition);
                    // Without a bound service, taps on a box row do nothing.
                    if (mSyncService != null) {
                        Log.e(TAG, tempAlarmBox.getAddress() + " " + mSyncService.deviceStatus(tempAlarmBox.getAddress()));
                        // In any of these connection-phase states, a tap drops the device, unbinds
                        // and rebinds after 500 ms, which retries the connection. In the other
                        // states the tap opens the box screen instead.
                        if (mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED ||
                                mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTED ||
                                mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING ||
                                mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES ||
                                mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_SUBSCRIBING ||
                                mSyncService.deviceStatus(tempAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALARM_TRIGGER){
                            mSyncService.disconnect(tempAlarmBox.getAddress());
                            try {
                                unbindService(mServiceConnection);
                            } catch (IllegalArgumentException ignored) {}
                            mSyncService = null;
                            // Rebinding leads to onServiceConnected, which calls
                            // connectAllDevices.
                            mHandler.postDelayed(mRestartService, 500);
                        } else {
                            // open the alarm box screen for this device
                            Log.e(TAG, tempAlarmBox.getAddress() + " onListItemClick: " + mSyncService.deviceStatus(tempAlarmBox.getAddress()));
                            // An existing box opens with the first-connection flag false.
                            Intent intentTransition = new Intent(DeviceListActivity.this, AlarmBoxActivity.class);
                            intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, tempAlarmBox.getAddress());
                            intentTransition.putExtra(EXTRAS_FIRST_CONNECTION, false);
                            startActivityForResult(intentTransition, REQUEST_CODE_CONNECTING);
                        }
                    }
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BleSyncService.LocalBinder; any other binder type would throw
            // ClassCastException here.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            // Every new connection asks the service to connect all devices. The redraw then
            // replaces the grey overlays with each device's state.
            mSyncService.connectAllDevices();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    /**
     * Dereferences mSyncService, so a service must be bound when a pairing dialog choice arrives.
     * updateArrayList is called after the callers have changed AlarmBoxManager's list; showPopup
     * goes into the first-connection extra and eraseData into the erase extra.
     */
    private void connectAlarmBox(String addressToConnect, boolean showPopup, boolean eraseData) {
        // open the alarm box screen for the given address
        mSyncService.updateArrayList();
        Intent intentTransition = new Intent(DeviceListActivity.this, AlarmBoxActivity.class);
        intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, addressToConnect);
        intentTransition.putExtra(EXTRAS_FIRST_CONNECTION, showPopup);
        intentTransition.putExtra(EXTRAS_ERASE_DATA, eraseData);
        startActivityForResult(intentTransition, REQUEST_CODE_CONNECTING);
    }

    /**
     * Sizes the popup from the display: 150 px narrower and 500 px shorter, so a 1080×1920 screen
     * gives 930×1420. It then fills the popup's list from a fresh scan.
     */
    private void showPairingWindow(View v) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_scanner, null, false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        popWindow = new PopupWindow(
                popupView, size.x - 150, size.y - 500, true);

        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_rect));
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // Both dismissing paths (the cancel button and a touch outside) end the scan cycle and
        // drop the list view reference here.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mHandler.removeCallbacks(mScanRefresh);
                mBluetoothAdapter.stopLeScan(DeviceListActivity.this);
                pairingListView = null;
            }
        });

        Button btnDismiss = (Button)popupView.findViewById(R.id.popup_scanner_cancelButton);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
        // A fresh list on each open, so devices found during an earlier popup do not carry over;
        // the adapter below wraps this exact list.
        mUnpairedObjects = new ArrayList<>();
        pairingListView = (ListView) popupView.findViewById(R.id.popup_scanner_listView);
        pairingListView.setEmptyView(popupView.findViewById(R.id.popup_scanner_list_emptyView));
        pairingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AlarmBoxAdvObject objectToConnect = (AlarmBoxAdvObject) parent.getItemAtPosition(position);
                BluetoothDevice selectedDevice =  objectToConnect.getDevice();
                // The GATT connection state is only logged and does not change which branch runs.
                int connectionState = mBluetoothManager.getConnectionState(selectedDevice, BluetoothGatt.GATT);
                Log.d(TAG, "connectionState: " + connectionState);
                // Dismissing runs the dismiss listener, which also stops the scan; removing the
                // callback again is harmless.
                popWindow.dismiss();
                mHandler.removeCallbacks(mScanRefresh);
                // The new AlarmBox is built from the advert; it is added to the manager only in
                // the branches below.
                final AlarmBox selectedAlarmBox = new AlarmBox(objectToConnect);
                final String selectedAddress = selectedAlarmBox.getAddress();
                final AlarmBoxManager tempManager = AlarmBoxManager.get(DeviceListActivity.this);
                // The tests run in this order: full with a new address, address already stored,
                // advert reports log data, and otherwise. When the address is already stored, the
                // second clause makes the first test false, so a stored box never gets the replace
                // dialog.
                if (tempManager.getAlarmBoxes().size() >= (MAX_ALARM_BOX - 1) && tempManager.getAlarmBox(selectedAlarmBox.getAddress()) == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setMessage(R.string.max_alarm_box)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // OK removes the first box in the manager's list, disconnects
                                    // it, then adds and connects the new one with the
                                    // first-connection flag set.
                                    AlarmBox alarmBoxToDelete = tempManager.getAlarmBoxes().get(0);
                                    mSyncService.disconnect(alarmBoxToDelete.getAddress());
                                    tempManager.deleteAlarmBox(alarmBoxToDelete);
                                    tempManager.addAlarmBox(selectedAlarmBox);
                                    connectAlarmBox(selectedAddress, true, false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    // do nothing
                                }
                            }).show();
                } else if (tempManager.getAlarmBox(selectedAlarmBox.getAddress()) != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setTitle(R.string.previously_paired_device)
                            .setMessage(R.string.previously_paired_message)
                            .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    connectAlarmBox(selectedAddress, false, false);
                                }
                            })
                            .setNegativeButton(R.string.erase, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    tempManager.deleteAlarmBox(tempManager.getAlarmBox(selectedAlarmBox.getAddress()));
                                    tempManager.addAlarmBox(selectedAlarmBox);
                                    connectAlarmBox(selectedAddress, true, false);
                                }
                            }).show();
                } else if (objectToConnect.getLogDataExists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
                    builder.setTitle(R.string.previous_conditions_data_exists)
                            .setMessage(R.string.previous_conditions_message)
                            .setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    tempManager.addAlarmBox(selectedAlarmBox);
                                    connectAlarmBox(selectedAddress, true, false);
                                }
                            })
                            .setNegativeButton(R.string.erase, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    tempManager.addAlarmBox(selectedAlarmBox);
                                    connectAlarmBox(selectedAddress, true, true);
                                }
                            }).show();
                } else {
                    // A new box with no stored log data is added and opened directly, with no
                    // dialog.
                    tempManager.addAlarmBox(selectedAlarmBox);
                    connectAlarmBox(selectedAddress, true, false);
                }
            }
        });
        // deviceFound appends to the backing list directly and calls notifyDataSetChanged itself.
        mPairingAdapter = new PairingListAdapter(this, mUnpairedObjects);
        mPairingAdapter.setNotifyOnChange(true);
        pairingListView.setAdapter(mPairingAdapter);
        // Centred on screen, shifted 100 px down.
        popWindow.showAtLocation(v, Gravity.CENTER, 0, 100);
        mScanningUnpaired = true;
        // Runs the refresh at once: it restarts the scan and schedules the next restart.
        mScanRefresh.run();
    }

    /**
     * Parses every advert and hands matches to the UI thread with runOnUiThread, because
     * deviceFound changes the adapter's list. Accepted firmware needs major ≥ 2 and must not be
     * exactly "2.0.0" or "2.0.1": "2.0.2" passes, while "2.0.1" and "1.5.0" do not.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // create an advObject
        final AlarmBoxAdvObject newObject = new AlarmBoxAdvObject(device, scanRecord);
        if (newObject.getUUID().equals(ALARM_BOX_UNPAIRED_UUID) &&
                (newObject.getFirmwareVersionMajor() >= 2) && !newObject.getFirmwareVersion().equals("2.0.0") && !newObject.getFirmwareVersion().equals("2.0.1")) {
            if (mScanningUnpaired) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceFound(newObject);
                    }
                });
            }
        } else if (newObject.getUUID().equals(ALARM_BOX_PAIRED_UUID)){ // this is a paired AlarmBox
        }
    }

    /**
     * Deduplicates by address with a linear search. Because the scan restarts every few seconds,
     * the same box advertises again and again but appears only once.
     */
    private void deviceFound(AlarmBoxAdvObject newObject) {
        boolean deviceFound = false;
        for (AlarmBoxAdvObject object : mUnpairedObjects) {
            if (object.getAddress().equals(newObject.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            mUnpairedObjects.add(newObject);
            mPairingAdapter.notifyDataSetChanged();
            Log.d("BLEScanner", "UNpaired: " + newObject.getAddress() + " name: " + newObject.getName());
        }
    }

        /**
         * Lists ten actions, but onReceive acts on eight; ACTION_CONDITION_LOG and
         * ACTION_TIMER_POSITION arrive and cause no redraw.
         */
        private static IntentFilter makeGattUpdateIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_LOG");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_ALARM_TRIGGER");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");
            intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_LOCKED");
            return intentFilter;
        }

        /**
         * Every handled action only redraws. getView then reads each device's state from the
         * service again, so the broadcast carries no data that this code uses.
         */
        private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_ALARM_TRIGGER".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_LOCKED".equals(action)) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };


    /**
     * Has no list of its own: each call reads AlarmBoxManager, so the row count and contents
     * follow the manager's list at draw time.
     */
    private class AlarmBoxAdapter extends BaseAdapter {

        public final static int TYPE_ALARMBOX = 0;
        public final static int TYPE_NONE = 1;
        public final static int TYPE_PAIR = 2;
        public final static int TYPE_HEADER = 3;

        /**
         * The four type ids 0–3 must stay below this count, or ListView's view recycling fails.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getCount() {
            // 0 boxes gives 3 rows (none, header, pair), and 3 boxes give 5 rows.
            int count = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().size();
            if (count == 0) {
                ++count;
            }
            return count + 2; // alarm boxes (or the none row) + header + pair new device
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so click handlers index AlarmBoxManager's list by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int devices = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().size();
            int count = devices;
            if (devices == 0) {
                ++count;
            }
            if (position == count) {
                return TYPE_HEADER;
            } else if (position == (count + 1)) {
                return TYPE_PAIR;
            } else {
                if (devices == 0) {
                    return TYPE_NONE;
                } else {
                    return TYPE_ALARMBOX;
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            boolean result;
            int devices = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().size();
            int count = devices;
            if (devices == 0) {
                ++count;
            }
            if (position == count) {
                result = false;
            } else if (position == (count + 1)) {
                result = true;
            } else {
                if (devices == 0) {
                    result = false;
                } else {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled views come back with the same type because getItemViewType is defined, so
            // getTag on a recycled box row returns its ViewHolder. For other row types this new
            // holder is simply unused.
            ViewHolder viewHolder = new ViewHolder();
            int type = getItemViewType(position);

            if (view == null) {
                if (type == TYPE_ALARMBOX) {
                    viewHolder = new ViewHolder();
                    view = getLayoutInflater().inflate(R.layout.list_item_alarmbox, viewGroup, false);
                    viewHolder.connectionView = view.findViewById(R.id.alarmbox_list_item_connectionView);
                    viewHolder.overlay = view.findViewById(R.id.alarmbox_list_item_overlay);
                    viewHolder.overlayText = (TextView) view.findViewById(R.id.alarmbox_list_item_overlay_textView);
                    viewHolder.name = (TextView) view.findViewById(R.id.alarmbox_list_item_nameTextView);
                    viewHolder.nextAlarm = (TextView) view.findViewById(R.id.alarmbox_list_item_nextAlarmTextView);
                    viewHolder.currentTemp = (TextView) view.findViewById(R.id.alarmbox_list_item_tempTextView);
                    viewHolder.tempContainer = (LinearLayout) view.findViewById(R.id.alarmbox_list_item_tempContainer);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.alarmbox_list_item_actionButton);
                    view.setTag(viewHolder);
                } else if (type == TYPE_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.list_header_grouped, viewGroup, false);
                    TextView tempTextView = (TextView) view.findViewById(R.id.list_header_textView);
                    tempTextView.setText("");
                } else if (type == TYPE_NONE) {
                    view = getLayoutInflater().inflate(R.layout.list_item_alarmbox_none, viewGroup, false);
                } else if (type == TYPE_PAIR) {
                    view = getLayoutInflater().inflate(R.layout.list_item_pair_new_device, viewGroup, false);
                }
            } else {
                if (type == TYPE_ALARMBOX) {
                    viewHolder = (ViewHolder) view.getTag();
                }
            }
            if (type == TYPE_ALARMBOX) {
                // Box rows come first, so the row position is also the index into the manager's
                // list.
                AlarmBox currentAlarmBox = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().get(position);
                viewHolder.name.setText(currentAlarmBox.getName());
                viewHolder.row = position;
                Date nextAlarm = currentAlarmBox.getNextAlarmDate();
                if (nextAlarm == null) {
                    viewHolder.nextAlarm.setText(getString(R.string.none));
                } else {
                    String formatString;
                    // A next alarm at 14:05 shows as "14:05" with the 24-hour flag, and as "2:05
                    // PM" without it, in the default locale.
                    if (currentAlarmBox.mTimeFormat24) {
                        formatString = "H:mm";
                    } else {
                        formatString = "h:mm a";
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.getDefault());
                    viewHolder.nextAlarm.setText(sdf.format(nextAlarm));
                }
                // Readings are hidden only when both values are out of range. Temperature 80 with
                // humidity 40 still shows, as ">70°C     40%".
                if (currentAlarmBox.hasTemperatureHumidity() && ((currentAlarmBox.mCurrentTempC < 71) || (currentAlarmBox.mCurrentHumidity < 101))) {
                    viewHolder.tempContainer.setVisibility(View.VISIBLE);
                    String tempString;
                    // The Fahrenheit labels are the converted limits: 1.8 × -30 + 32 = -22 and 1.8
                    // × 70 + 32 = 158.
                    if (currentAlarmBox.mCurrentTempC < -30) {
                        if (currentAlarmBox.mTempUnitsC) {
                            tempString = "<-30°C";
                        } else {
                            tempString = "<-22°F";
                        }
                    } else if (currentAlarmBox.mCurrentTempC > 70) {
                        if (currentAlarmBox.mTempUnitsC) {
                            tempString = ">70°C";
                        } else {
                            tempString = ">158°F";
                        }
                    } else {
                        if (currentAlarmBox.mTempUnitsC) {
                            // Rounds to one decimal in the default locale: 21.46 °C shows as
                            // "21.5°C", and 21.5 °C converts to "70.7°F".
                            tempString = String.format("%.1f°C",currentAlarmBox.mCurrentTempC);
                        } else {
                            tempString = String.format("%.1f°F",convertCtoF(currentAlarmBox.mCurrentTempC));
                        }
                    }

                    // Below 5 shows "<5%", above 100 shows dashes, above 99 up to 100 shows
                    // ">99%", and anything else shows the value.
                    if (currentAlarmBox.mCurrentHumidity < 5) {
                        tempString = tempString + "     <5%";
                    } else if (currentAlarmBox.mCurrentHumidity > 100) {
                        tempString = tempString + "     - -";
                    }  else if (currentAlarmBox.mCurrentHumidity > 99) {
                        tempString = tempString + "     >99%";
                    } else {
                        tempString = tempString + "     " + String.valueOf(currentAlarmBox.mCurrentHumidity) + "%";
                    }
                    viewHolder.currentTemp.setText(tempString);
                } else {
                    viewHolder.tempContainer.setVisibility(View.GONE);
                }
                // No service or a busy state gives the graph icon for boxes with a sensor. A
                // settled state with a beeping box gives the cancel icon; otherwise the button is
                // hidden. The listener repeats this test when tapped to choose what to do.
                if (mSyncService == null) {
                    if (currentAlarmBox.hasTemperatureHumidity()) {
                        viewHolder.actionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_graph));
                        viewHolder.actionButton.setVisibility(View.VISIBLE);
                        viewHolder.actionButton.setOnClickListener(mActionButtonListener);
                    } else {
                        viewHolder.actionButton.setVisibility(View.INVISIBLE);
                    }
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_IDLE) &&
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_ALARM_TRIGGER) &&
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_TIMER_CANCEL)){
                    if (currentAlarmBox.hasTemperatureHumidity()) {
                        viewHolder.actionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_graph));
                        viewHolder.actionButton.setVisibility(View.VISIBLE);
                        viewHolder.actionButton.setOnClickListener(mActionButtonListener);
                    } else {
                        viewHolder.actionButton.setVisibility(View.INVISIBLE);
                    }
                } else if (currentAlarmBox.mAlarmBeeping) {
                    viewHolder.actionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm_cancel));
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setOnClickListener(mActionButtonListener);
                } else {
                    viewHolder.actionButton.setVisibility(View.INVISIBLE);
                }
                // Grey and blank without a service; a red bar while disconnected, connecting or
                // discovering; a blue bar for the sync stages; a hidden overlay once settled. Any
                // state not named here shows the generic syncing text.
                if (mSyncService == null) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.gray60));
                    viewHolder.overlayText.setText("");
                } else if (mSyncService.deviceStatus(currentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.red));
                    // A disconnected device that the service says needs pairing asks the user to
                    // pair again; otherwise it shows that it is still being located.
                    if (mSyncService.deviceNeedsPairing(currentAlarmBox.getAddress())) {
                        viewHolder.overlayText.setText(R.string.pair_again);
                        if (currentAlarmBox.hasTemperatureHumidity()) {
                        }
                    } else {
                        viewHolder.overlayText.setText(R.string.locating);
                    }
                } else if (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_CONNECTING) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.red));
                    viewHolder.overlayText.setText(R.string.connecting);
                } else if (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_CONNECTED) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.red));
                    // A pending write shows the waiting text instead of connected; the same test
                    // is used for the discovery states below.
                    if (mSyncService.deviceWritePending(currentAlarmBox.getAddress())) {
                        viewHolder.overlayText.setText(R.string.waiting);
                    } else {
                        viewHolder.overlayText.setText(R.string.connected);
                    }
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_SUBSCRIBING) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_LOCK)) {
                    if (mSyncService.deviceWritePending(currentAlarmBox.getAddress())) {
                        viewHolder.overlayText.setText(R.string.waiting);
                    } else {
                        viewHolder.overlayText.setText(R.string.discovering_services);
                    }
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.red));
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_TIME) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_DST)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.time_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_ALARM) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_ALARM_STATUS)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.alarm_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_ALARM_SETTINGS)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.settings_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_BATTERY)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.battery_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_TIMER)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.timer_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_CONDITIONS_CURRENT) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_CONDITIONS_LOG)) {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.conditions_sync);
                } else if ((mSyncService.deviceStatus(currentAlarmBox.getAddress())
                        == BleDevice.SyncState.SYNC_STATE_IDLE) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_ALARM_TRIGGER) ||
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress())
                                == BleDevice.SyncState.SYNC_STATE_TIMER_CANCEL)) {
                    viewHolder.overlay.setVisibility(View.INVISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText("");
                } else {
                    viewHolder.overlay.setVisibility(View.VISIBLE);
                    viewHolder.connectionView.setBackgroundColor(getResources().getColor(R.color.bluetoothBlue));
                    viewHolder.overlayText.setText(R.string.syncing);
                }
            }
            return view;
        }

        /**
         * Caches a box row's subviews once, when the row is inflated, so redraws skip
         * findViewById.
         */
        private class ViewHolder {
            View connectionView;
            View overlay;
            TextView overlayText;
            TextView name;
            TextView nextAlarm;
            TextView currentTemp;
            LinearLayout tempContainer;
            ImageButton actionButton;
            int row;
        }

        /**
         * Finds the row from the button's parent and the ListView from the row's parent, so the
         * button must stay a direct child of the row's root view. The position is then used as an
         * index into the manager's list.
         */
        private View.OnClickListener mActionButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parentRow = (View) v.getParent();
                ListView listView = (ListView) parentRow.getParent();
                final int position = listView.getPositionForView(parentRow);
                AlarmBox currentAlarmBox = AlarmBoxManager.get(DeviceListActivity.this).getAlarmBoxes().get(position);
                // Silencing needs the service bound, the device settled (idle, alarm trigger or
                // timer cancel, as for the cancel icon) and the box beeping. Otherwise the tap
                // opens the conditions screen, but only for boxes with a sensor.
                if (mSyncService != null &&
                        (mSyncService.deviceStatus(currentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE ||
                                mSyncService.deviceStatus(currentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALARM_TRIGGER ||
                                mSyncService.deviceStatus(currentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIMER_CANCEL) &&
                        currentAlarmBox.mAlarmBeeping) {
                    mSyncService.startSilenceAlarmSync(currentAlarmBox.getAddress());
                    // The beeping flag is cleared and saved at once, so the redraw swaps the
                    // cancel icon away before the service reports back.
                    currentAlarmBox.mAlarmBeeping = false;
                    AlarmBoxManager.get(DeviceListActivity.this).saveAlarmBoxes();
                    mAdapter.notifyDataSetChanged();
                    NotificationManager mNotificationManager =
                            (NotificationManager) DeviceListActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification posted under the tag of the address plus "-alarm"
                    // with id 0; both tag and id must match the ones it was posted with.
                    mNotificationManager.cancel(currentAlarmBox.getAddress() + "-alarm", 0);
                } else if (currentAlarmBox.hasTemperatureHumidity()){
                    Intent intentTransition = new Intent(DeviceListActivity.this, ConditionsActivity.class);
                    intentTransition.putExtra(EXTRAS_DEVICE_ADDRESS, currentAlarmBox.getAddress());
                    startActivityForResult(intentTransition, REQUEST_CODE_CONDITIONS);
                }
            }
        };
    }

    /**
     * ArrayAdapter over mUnpairedObjects. Each row shows the new_ string resource, a space and the
     * advertised name in a one-line platform layout.
     */
    private class PairingListAdapter extends ArrayAdapter<AlarmBoxAdvObject> {
        private LayoutInflater mInflator;
        public PairingListAdapter(Context context, ArrayList<AlarmBoxAdvObject> alarmboxes) {
            super(context, 0, alarmboxes);
            mInflator = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            AlarmBoxAdvObject currentAlarmBox = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflates the platform's one-line layout, so only text1 is looked up and cached.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(getString(R.string.new_) + " " + currentAlarmBox.getName());
            viewHolder.row = position;
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            TextView nextAlarm;
            TextView currentTemp;
            LinearLayout tempContainer;
            ImageButton actionButton;
            int row;
        }
    }

    /**
     * Example: 25 °C gives 1.8 × 25 + 32 = 77 °F.
     */
    public static double convertCtoF(double degreeC) {
        return 1.8 * degreeC + 32.0;
    }

    public static final int LOADER_BETWEEN = 0x03;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id gets null.
        return (id == LOADER_BETWEEN ? new ConditionListBetweenCursorLoader(this) : null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Subtracts 2 × 24 × 60 × 60 × 1000 = 172 800 000 ms, which is two days, from each row's
        // timestamp and writes the result back by _id: 1 000 000 000 000 becomes 999 827 200 000.
        if (cursor != null) {
            Log.d(TAG, "conditions retrieved: " + cursor.getCount());
            cursor.moveToFirst();
            int timestampIndex = cursor.getColumnIndex("timestamp");
            for (int i=0; i < cursor.getCount(); i++) {
                // Rows are walked with moveToFirst and moveToNext, reading the timestamp column
                // found once before the loop.
                long newTimestamp = cursor.getLong(timestampIndex) - (2 * 24 * 60 * 60 * 1000);
                AlarmBoxManager.get(this).updateConditionTimestamp(cursor.getLong(cursor.getColumnIndex("_id")), newTimestamp);
                cursor.moveToNext();
            }
        }
        cursor.close();
        Log.d(TAG, "onLoadFinished");
        // Carries the walk on to the next matching box, or marks it finished when none remain.
        startNextUpdate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A static class with no reference to the activity, so its window comes from the static
     * timestamp1, timestamp2 and mUpdateAlarmBox.
     */
    private static class ConditionListBetweenCursorLoader extends SQLiteCursorLoader {

        public ConditionListBetweenCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            Log.d(TAG, "loadCursor: " + mUpdateAlarmBox.getAddress() + " " + timestamp1 + ":" + timestamp2);
            // Returns the conditions stored for the box's address with timestamps between the two
            // bounds.
            return AlarmBoxManager.get(getContext()).queryConditionsBetweenTimestamps(mUpdateAlarmBox.getAddress(), timestamp1, timestamp2);
        }
    }

    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * False when the device has no Bluetooth adapter as well as when the adapter is switched off.
     */
    protected boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The result arrives in onActivityResult under REQUEST_ENABLE_BT, where cancelling finishes
     * the activity.
     */
    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * For every box, switches off each enabled one-shot alarm whose alarmTime is before now, then
     * saves. A one-shot alarm for 8:00 checked at 8:01 is turned off, while repeating alarms are
     * left alone.
     */
    private void refreshAlarms() {
        ArrayList<AlarmBox> alarmBoxArray = AlarmBoxManager.get(this).getAlarmBoxes();
        for (AlarmBox alarmBox : alarmBoxArray) {
            ArrayList<AlarmObject> syncArray = alarmBox.getAlarmSyncArrayEnabled();
            for (AlarmObject alarm : syncArray) {
                if (alarm.isAlarmOnce() && alarm.alarmTime.before(new Date())) {
                    alarm.alarmOn = false;
                }
            }
        }
        AlarmBoxManager.get(this).saveAlarmBoxes();
    }
}
