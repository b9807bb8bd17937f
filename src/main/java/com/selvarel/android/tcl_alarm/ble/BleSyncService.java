/*
 * Keeps one BleDevice for each alarm box stored by AlarmBoxManager, lets bound screens connect,
 * disconnect and start sync sequences by address, and turns device events into broadcasts and
 * notifications. updateArrayList brings the device list in line with the stored boxes, and each
 * connection method calls it first. The adapter it needs is only fetched in onBind, so a client
 * must bind before calling those methods. Only one device syncs at a time: mSyncAddress holds that
 * slot, checkWritePermission grants it, and a sync that succeeds, finishes, fails or is rejected
 * passes it on through releaseCurrentSyncAndStartNext. Alarm and timer events post notifications
 * whose buttons start this service again, and onStartCommand sends each button press to the
 * matching silence or snooze sequence.
 */
package com.selvarel.android.tcl_alarm.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvarel.android.tcl_alarm.DeviceListActivity;
import com.selvarel.android.tcl_alarm.R;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;

import java.util.ArrayList;
import java.util.Random;

public class BleSyncService extends Service {

    private final static String TAG = BleSyncService.class.getSimpleName();

    /**
     * Broadcast actions sent by this service.
     */
    public final static String ACTION_SYNC_UPDATED = "com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED";

    public final static String ACTION_DISCONNECTED = "com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED";

    public final static String ACTION_SYNC_SUCCESSFUL = "com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL";

    public final static String ACTION_CONNECTION_ERROR = "com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR";

    public final static String ACTION_LOCKED = "com.selvarel.android.marathonclocksystem.ACTION_LOCKED";

    public final static String ACTION_BATTERY_UPDATED = "com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED";

    public final static String ACTION_ALARM_TRIGGER = "com.selvarel.android.marathonclocksystem.ACTION_ALARM_TRIGGER";

    public final static String ACTION_CONDITION_CURRENT = "com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT";

    public final static String ACTION_CONDITION_LOG = "com.selvarel.android.marathonclocksystem.ACTION_CONDITION_LOG";

    public final static String ACTION_TIMER_POSITION = "com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION";

    /**
     * Intent extras used by the notification buttons built in mCallback and read back in
     * onStartCommand.
     */
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public final static String EXTRAS_SOURCE = "EXTRAS_SOURCE";

    public final static String EXTRAS_FUNCTION = "EXTRAS_FUNCTION";

    public BleSyncService() {
        Log.e(TAG, "Service Started");
        // The list starts empty and is only filled by updateArrayList, so lookups before the first
        // call return null.
        mDevices = new ArrayList<BleDevice>();
    }

    /**
     * One entry per stored box, matched by address without regard to case; updateArrayList is the
     * only place entries are added or removed.
     */
    private ArrayList<BleDevice> mDevices;
    private Runnable rInitialConnectionTimeout;
    private Handler handler;

    /**
     * Both fields are only set in onBind. Any code path that calls getRemoteDevice depends on a
     * prior bind.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Local binding hands clients this service instance directly, so all calls run in the client's
     * process.
     */
    public class LocalBinder extends Binder {
        public BleSyncService getService() {
            return BleSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This runs on every bind and fetches the adapter again each time, which keeps it set for
        // updateArrayList.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Keeps the default Service result.
        return super.onUnbind(intent);
    }

    /**
     * Brings mDevices in line with the stored boxes in two passes. Example: the list holds [A, B]
     * and the boxes are [B, C]. The first pass keeps B, refreshing its device and lock code, and
     * drops A. The second pass adds C, giving [B, C].
     */
    public void updateArrayList() {
        ArrayList<AlarmBox> alarmBoxes = AlarmBoxManager.get(this).getAlarmBoxes();

        if (mDevices.size() > 0) {
            // This walks backwards so that remove(i) does not shift entries that are still to be
            // checked.
            for (int i = mDevices.size() - 1; i >= 0; i--) {
                boolean deviceFound = false;
                BleDevice device = mDevices.get(i);
                for (AlarmBox ab : alarmBoxes) {
                    if (device.address.equalsIgnoreCase(ab.getAddress())) {
                        deviceFound = true;
                        // The device handle is fetched again from the stored address even for a
                        // box that is already known.
                        device.device = mBluetoothAdapter.getRemoteDevice(ab.getAddress());
                        // A box re-paired with Erase keeps its address but gets a new access code.
                        device.lockCode = ab.getAccessCode().getBytes();
                        break;
                    }
                }
                if (!deviceFound) {
                    // If the device being dropped holds the sync slot, the slot is freed so that
                    // checkWritePermission can hand it to another device.
                    if (mSyncAddress.equalsIgnoreCase(device.address)) {
                        mSyncAddress = "";
                    }
                    mDevices.remove(i);
                }
            }
        }

        // Adds a BleDevice for each box with no entry. If the same address appears twice among the
        // boxes, the first one adds the device and the second then finds it, so no duplicate is
        // made.
        for (AlarmBox ab : alarmBoxes) {
            boolean deviceFound = false;
            for (BleDevice device : mDevices) {
                if (device.address.equalsIgnoreCase(ab.getAddress())) {
                    deviceFound = true;
                }
            }
            if (!deviceFound) {
                BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(ab.getAddress());
                BleDevice device = new BleDevice(getApplicationContext(), ab.getAddress(), dev, ab.getAccessCode());
                // Every device shares the single mCallback, which tells devices apart only by the
                // address passed to it.
                device.setBleDeviceCallback(mCallback);
                mDevices.add(device);
            }
        }
    }

    /*
    Connection
     */

    public void connectAllDevices() {
        updateArrayList();
        for (BleDevice device : mDevices) {
            device.connect();
        }
    }

    /**
     * Returns false when no stored box has this address. Otherwise the erase flag is set on the
     * device before the reconnect starts, so the reconnect sees the new value.
     */
    public boolean disconnectReconnect(String address, boolean eraseData) {
        updateArrayList();
        final BleDevice device = deviceForAddress(address);
        if (device == null) {
            return false;
        } else {
            device.mEraseData = eraseData;
            device.disconnectReconnect();
            return true;
        }
    }

    /**
     * The address must belong to a stored box, because the lookup result is used directly.
     */
    public void disconnect(String address) {
        updateArrayList();
        final BleDevice device = deviceForAddress(address);
        device.disconnect();
    }

    public void disconnectAllDevices() {
        updateArrayList();
        for (BleDevice device : mDevices) {
            if (device.isConnected()) {
                device.disconnect();
            }
        }
        // Frees the sync slot after every connected device is told to disconnect, so the next
        // checkWritePermission call can claim it.
        mSyncAddress = "";
    }

    /*
    Synchronization Sequences
     */

    public void startAlarmSync(String address) {
        // The sync starters below do not call updateArrayList; they only reach devices added by an
        // earlier call. The first six use the lookup result directly, so the address must be
        // known.
        BleDevice device = deviceForAddress(address);
        device.startAlarmSync();
    }

    public void startAlarmSettingsSync(String address) {
        BleDevice device = deviceForAddress(address);
        device.startAlarmSettingsSync();
    }

    public void startFastCommunicationsSync(String address) {
        Log.e(TAG, "startFastCommunicationsSync");
        BleDevice device = deviceForAddress(address);
        device.startFastConnectionSync();
    }

    public void startPlayChimeVibrationSync(String address, int chimeId, int chimeVol, int vibrationId, int vibrationStrength) {
        BleDevice device = deviceForAddress(address);
        device.startPlayChimeVibrationDemoSync(chimeId, chimeVol, vibrationId, vibrationStrength);
    }

    public void startTimerRestartSync(String address) {
        BleDevice device = deviceForAddress(address);
        device.startTimerRestartSync();
    }

    public void startTimerStopSync(String address) {
        BleDevice device = deviceForAddress(address);
        device.startTimerStopSync();
    }

    public void startTimerResumeSync(String address) {
        BleDevice device = deviceForAddress(address);
        device.startTimerResumeSync();
    }

    public void startTimerResetStoppedSync(String address) {
        BleDevice device = deviceForAddress(address);
        device.startTimerResetStopSync();
    }

    public void startSilenceAlarmSync(String address) {
        BleDevice device = deviceForAddress(address);
        // A notification action can restart the service before any screen has filled its list.
        if (device != null) device.startSilenceAlarmSync();
    }

    public void startSnoozeAlarmSync(String address) {
        BleDevice device = deviceForAddress(address);
        if (device != null) device.startSnoozeAlarmSync();
    }

    public void startSilenceTimerSync(String address) {
        BleDevice device = deviceForAddress(address);
        if (device != null) device.startSilenceTimerSync();
    }

    /*
    Helper Methods
     */

    private BleDevice deviceForAddress(String address) {
        // Linear search that ignores case. The first match wins, and null is returned when nothing
        // matches, including when the list is empty.
        for (BleDevice device : mDevices) {
            if (device.address.equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    public boolean deviceNeedsPairing(String address) {
        // These three getters read state straight off the device, so the address must be in the
        // list.
        return deviceForAddress(address).mPairingNeeded;
    }

    public BleDevice.SyncState deviceStatus(String address) {
        return deviceForAddress(address).mSyncState;
    }

    public boolean deviceWritePending(String address) {
        return deviceForAddress(address).mWritePending;
    }

    public int connectedDeviceCount() {
        int count = 0;
        for (BleDevice device : mDevices) {
            if (device.isConnected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The single sync slot. The empty string means the slot is free; otherwise it holds the
     * address of the one device allowed to run its sync now.
     */
    private String mSyncAddress = "";

    /**
     * Translates events from every BleDevice into broadcasts and notifications, and claims or
     * frees the sync slot in response.
     */
    private BleDevice.BleDeviceCallback mCallback = new BleDevice.BleDeviceCallback() {
        @Override
        public void onConnectionStateChange(String address, int status, int newState) {
            Log.d(TAG, address + " connectionStateChange: " + address + " status: " + status + " newState: " + newState);

            // A status update is always sent first. A disconnect is then also reported when the
            // link closed normally, or when the status is anything but success, whatever the new
            // state.
            broadcastUpdate(ACTION_SYNC_UPDATED, address);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    broadcastUpdate(ACTION_DISCONNECTED, address);
                }
            } else {
                broadcastUpdate(ACTION_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(String address, int status) {
            Log.d(TAG, address + " servicesDiscovered: " + address + " status: " + status);
            broadcastUpdate(ACTION_SYNC_UPDATED, address);
        }

        @Override
        public void onSubscriptionCompleted(String address) {
            Log.d(TAG, address + " subscription Completed: " + address);
            broadcastUpdate(ACTION_SYNC_UPDATED, address);
        }

        @Override
        public void deviceUnlockResult(String address, boolean unlocked) {
            if (unlocked) {
                Log.d(TAG, address + " device Unlocked");
                broadcastUpdate(ACTION_SYNC_UPDATED, address);
            } else { // lockout mode rejection
                Log.d(TAG, address + " connection rejected");
                broadcastUpdate(ACTION_LOCKED, address);
                // A rejected unlock ends this device's turn, so the slot moves on to the next
                // device waiting.
                releaseCurrentSyncAndStartNext(address);
            }
        }

        @Override
        public void onStartNextSync(String address) {
            broadcastUpdate(ACTION_SYNC_UPDATED, address);
        }

        @Override
        public void onBatteryLevelUpdate(String address) {
            broadcastUpdate(ACTION_BATTERY_UPDATED, address);
        }

        @Override
        public void onSyncSuccessful(String address) {
            Log.d(TAG, "onSyncSuccessful: " + address);
            broadcastUpdate(ACTION_SYNC_SUCCESSFUL, address);
            // Success and plain finish both free the slot, but only success is broadcast as
            // ACTION_SYNC_SUCCESSFUL.
            releaseCurrentSyncAndStartNext(address);
        }

        @Override
        public void onSyncFinished(String address) {
            Log.d(TAG, "onSyncFinished: " + address);
            releaseCurrentSyncAndStartNext(address);
        }

        @Override
        public void onConditionCurrentUpdated(String address) {
            broadcastUpdate(ACTION_CONDITION_CURRENT, address);
        }

        @Override
        public void onConditionLogReceived(String address) {
            broadcastUpdate(ACTION_CONDITION_LOG, address);
        }

        @Override
        public void onTimerPositionReceived(String address) {
            broadcastUpdate(ACTION_TIMER_POSITION, address);
        }

        @Override
        public void onTimerFinished(String address) {
            // The address must match a stored box, since its name and firmware version are read
            // without a check.
            AlarmBox alarmBox = AlarmBoxManager.get(getApplicationContext()).getAlarmBox(address);
            Notification.Builder mBuilder =
                    new Notification.Builder(getApplicationContext());
            mBuilder.setContentTitle(alarmBox.getName());
            mBuilder.setContentText(getString(R.string.timer));
            mBuilder.setSmallIcon(R.drawable.notification_icon);

            // Tapping the notification opens DeviceListActivity on top of its declared parent
            // stack.
            Intent resultIntent = new Intent(BleSyncService.this, DeviceListActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(BleSyncService.this);
            // Adds the back stack
            stackBuilder.addParentStack(DeviceListActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setWhen(0);
            // Boxes reporting firmware 2.0.2 get a notification with no stop button.
            if (!alarmBox.getFirmwareVersion().equalsIgnoreCase("2.0.2")) {
                Intent myReceive = new Intent(BleSyncService.this, BleSyncService.class);
                myReceive.putExtra(EXTRAS_DEVICE_ADDRESS, alarmBox.getAddress());
                myReceive.putExtra(EXTRAS_SOURCE, "timer");
                myReceive.putExtra(EXTRAS_FUNCTION, "cancel");
                // This gives a request code from 1000 to 10999. PendingIntents that differ only in
                // extras count as the same, so a new code keeps a new button from replacing one
                // still shown for another box.
                int rand = new Random().nextInt(10000) + 1000;
                PendingIntent piCancelReceive = PendingIntent.getService(BleSyncService.this, rand, myReceive, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.notification_icon_cancel, getString(R.string.timer_stop), piCancelReceive);
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag and id match the cancel in onTimerNotRunning and onStartCommand. Cancelling
            // first removes any earlier timer notification for this box before the new one is
            // posted.
            mNotificationManager.cancel(alarmBox.getAddress()+"-timer", 0);
            mNotificationManager.notify(alarmBox.getAddress()+"-timer", 0, mBuilder.build());
        }

        @Override
        public void onTimerNotRunning(String address) {
            AlarmBox alarmBox = AlarmBoxManager.get(getApplicationContext()).getAlarmBox(address);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(alarmBox.getAddress()+"-timer", 0);
        }

        @Override
        public void onAlarmTriggerPopUpReceived(String address) {
            // The alarm broadcast is sent before the notification is built, so listeners hear
            // about the trigger even if building the notification fails.
            broadcastUpdate(ACTION_ALARM_TRIGGER, address);
            AlarmBox alarmBox = AlarmBoxManager.get(getApplicationContext()).getAlarmBox(address);
            Notification.Builder mBuilder =
                    new Notification.Builder(getApplicationContext());
            mBuilder.setContentTitle(alarmBox.getName());
            mBuilder.setContentText(getString(R.string.alarm));
            mBuilder.setSmallIcon(R.drawable.notification_icon);

            Intent resultIntent = new Intent(BleSyncService.this, DeviceListActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(BleSyncService.this);
            // Adds the back stack
            stackBuilder.addParentStack(DeviceListActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setWhen(0);
            if (!alarmBox.getFirmwareVersion().equalsIgnoreCase("2.0.2")) {
                Intent myReceive = new Intent(BleSyncService.this, BleSyncService.class);
                myReceive.putExtra(EXTRAS_DEVICE_ADDRESS, alarmBox.getAddress());
                myReceive.putExtra(EXTRAS_SOURCE, "alarm");
                myReceive.putExtra(EXTRAS_FUNCTION, "snooze");
                int rand = new Random().nextInt(10000) + 1000;
                PendingIntent piSnoozeReceive = PendingIntent.getService(BleSyncService.this, rand, myReceive, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.notification_icon_snooze, getString(R.string.snooze), piSnoozeReceive);
                myReceive = new Intent(BleSyncService.this, BleSyncService.class);
                myReceive.putExtra(EXTRAS_DEVICE_ADDRESS, alarmBox.getAddress());
                myReceive.putExtra(EXTRAS_SOURCE, "alarm");
                myReceive.putExtra(EXTRAS_FUNCTION, "cancel");
                // Snooze and cancel carry the same kind of Intent with different extras, so they
                // need different request codes. Example: if rand is 4321, snooze uses 4321 and
                // cancel uses 4322.
                PendingIntent piCancelReceive = PendingIntent.getService(BleSyncService.this, rand+1, myReceive, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.notification_icon_cancel, getString(R.string.alarm_cancel), piCancelReceive);
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The alarm notification is keyed by address plus "-alarm" with id 0, separate from
            // the timer key, so an alarm and a timer from one box can both be shown at once.
            mNotificationManager.cancel(alarmBox.getAddress()+"-alarm", 0);
            mNotificationManager.notify(alarmBox.getAddress()+"-alarm", 0, mBuilder.build());
        }

        @Override
        public void onAlarmTriggerCanceledOnUnit(String address) {
            broadcastUpdate(ACTION_ALARM_TRIGGER, address);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            AlarmBox alarmBox = AlarmBoxManager.get(getApplicationContext()).getAlarmBox(address);
            // This clears only the notification; the broadcast above lets open screens refresh the
            // trigger state.
            mNotificationManager.cancel(alarmBox.getAddress()+"-alarm", 0);
        }

        @Override
        public void onAlarmTriggerRefreshReceived(String address) {
            broadcastUpdate(ACTION_ALARM_TRIGGER, address);
        }

        @Override
        public void checkWritePermission(String address) {
            // if there's no sync going on begin sync
            Log.e(TAG, "checkWritePermission for " + address);
            Log.e(TAG, "current mSyncAddress: " + mSyncAddress);
            // The slot is granted when it is free, or when this device already holds it, so a
            // device asking again keeps its turn. Example: if the slot holds "A" and B asks, B
            // only gets a status broadcast and waits until releaseCurrentSyncAndStartNext picks
            // it.
            if (mSyncAddress.equalsIgnoreCase("") || mSyncAddress.equalsIgnoreCase(address)) {
                mSyncAddress = address;
                BleDevice device = deviceForAddress(address);
                // The device is looked up directly, so the address must be in the list.
                device.startNextSyncCleared();
            } else { // another device is syncing
                broadcastUpdate(ACTION_SYNC_UPDATED, address);
            }
        }

        @Override
        public void onConnectionError(String address) {
            broadcastUpdate(ACTION_CONNECTION_ERROR, address);
            releaseCurrentSyncAndStartNext(address);
        }
    };

    /**
     * Frees the sync slot and passes it to the first other device, in list order, that has a write
     * pending or is partway through a sync (any state except idle, connecting or disconnected).
     * excludeAddress is the device that just finished or failed, so it cannot take the slot
     * straight back. If no device qualifies, mSyncAddress stays empty and the next
     * checkWritePermission call claims it. A device that does not hold the slot leaves it with
     * the device syncing.
     */
    public void releaseCurrentSyncAndStartNext(String excludeAddress) {
        // Example: if the slot holds "A" and this is called with "B", it returns at once and A
        // keeps syncing.
        if (!mSyncAddress.equalsIgnoreCase("") && !mSyncAddress.equalsIgnoreCase(excludeAddress)) {
            return;
        }
        mSyncAddress = "";
        for (BleDevice device : mDevices) {
            if (!device.address.equalsIgnoreCase(excludeAddress)) {
                // Example: the list is [A, B, C] and this is called with "A". B is idle with no
                // write pending, and C has a write pending, so C gets the slot and its next sync
                // starts.
                if (device.mWritePending ||
                        (device.mSyncState != BleDevice.SyncState.SYNC_STATE_IDLE &&
                                device.mSyncState != BleDevice.SyncState.SYNC_STATE_CONNECTING &&
                                device.mSyncState != BleDevice.SyncState.SYNC_STATE_DISCONNECTED)) {
                    Log.d(TAG, "syncNextDevice: " + device.address + " state: " + device.mSyncState);
                    mSyncAddress = device.address;
                    // The chosen device is started directly, without going through
                    // checkWritePermission, because it was just given the slot.
                    device.startNextSyncCleared();
                    break;
                }
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // A null Intent is skipped, so a start with no Intent does nothing here.
        if (intent != null) {
            String address = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
            String source = intent.getStringExtra(EXTRAS_SOURCE);
            String action = intent.getStringExtra(EXTRAS_FUNCTION);
            Log.d(TAG, "action: " + action);
            if (address != null) {
                AlarmBox alarmBox = AlarmBoxManager.get(getApplicationContext()).getAlarmBox(address);
                // Intents that carry an address come from notification actions, which always set a
                // source and a function. "alarm" snoozes on "snooze" and silences on anything
                // else. "timer" only silences on "cancel", but its notification is dismissed
                // either way, also for a box deleted since it was posted (alarmBox is then null).
                if (source.equalsIgnoreCase("alarm")) {
                    if (action.equalsIgnoreCase("snooze")) {
                        Log.d(TAG, address + " snooze alarm");
                        startSnoozeAlarmSync(address);
                    } else {
                        Log.d(TAG, address + " cancel alarm");
                        startSilenceAlarmSync(address);
                        if (alarmBox != null) alarmBox.mAlarmBeeping = false;
                    }
                    // The boxes are saved on every alarm button press, snooze included, so a
                    // cleared beeping flag is stored.
                    AlarmBoxManager.get(this).saveAlarmBoxes();
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(address+"-alarm", 0);
                } else if (source.equalsIgnoreCase("timer")) {
                    if (action.equalsIgnoreCase("cancel")) {
                        Log.d(TAG, "timer stop");
                        startSilenceTimerSync(address);
                        if (alarmBox != null) alarmBox.getTimer().timerFinished = false;
                    }
                    // The boxes are saved and the timer notification is dismissed even when the
                    // function is not "cancel".
                    AlarmBoxManager.get(this).saveAlarmBoxes();
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(address+"-timer", 0);
                }
            }
        }
        // The result from Service decides how the system restarts this service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The address is the only extra. Device state is read through the public getters such as
     * deviceStatus and connectedDeviceCount.
     */
    private void broadcastUpdate(final String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, address);
        sendBroadcast(intent);
    }
}
