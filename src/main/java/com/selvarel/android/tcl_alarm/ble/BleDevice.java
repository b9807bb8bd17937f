/*
 * Drives one Bluetooth LE alarm box over a GATT link: it connects with bounded retries, discovers
 * services, enables notifications through a write queue that sends one descriptor write at a time,
 * unlocks with a lock code, and then runs a chain of sync steps that write time, DST, alarms,
 * settings and timer data or request battery, alarm status, current conditions, the conditions log
 * and timer position. Each pending step is a boolean flag. startNextSyncCleared starts the first
 * set flag in a fixed priority order, and the matching write callback or reply handler clears that
 * flag and schedules the next pass through startNextSync, which first asks the listener for write
 * permission. Received values are stored on the AlarmBox fetched from AlarmBoxManager, saved, and
 * reported to the listener. Delayed Runnables on one Handler supply discovery and data-request
 * timeouts that either retry the step or drop the link, and a drop that was not intentional
 * triggers a reconnect.
 */
package com.selvarel.android.tcl_alarm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.alarmBox.TimerObject;
import com.selvarel.android.tcl_alarm.utilities.ByteConversion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTimeZone;

public class BleDevice {
    private static final String TAG = BleDevice.class.getSimpleName();
    //Seconds from the Unix epoch to 2014-01-01 00:00:00 UTC, the device's time base
    private static final long SECONDS_JAN_1_2014 = 1388534400L;
    /**
     * Two days in seconds (2 × 86400). It shifts conditions-log timestamps for firmware with major
     * version 2 and minor version at most 0 when they fall in the 2016 windows checked in
     * conditionLogReceived and startConditionsDataSync.
     */
    private static final long SECONDS_TWO_DAYS = 172800L;
    /**
     * Replaced on every connect and connectRetry by the adapter's device for this address, so the
     * device passed to the constructor is only a starting value.
     */
    public BluetoothDevice device;
    /**
     * Identifies this box to the Bluetooth adapter, in every listener callback and in every
     * AlarmBoxManager lookup.
     */
    public final String address;
    private final Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current GATT client. connect closes it and opens a new one, and the disconnect callback
     * closes it before connectRetry opens a replacement.
     */
    private BluetoothGatt mGatt;
    /**
     * Null until setBleDeviceCallback is called. The GATT callbacks and sync steps call it without
     * a null check, so it must be set before connect.
     */
    private BleDeviceCallback mListener;
    /**
     * Unexpected drops reconnect while mRetryAttempts is below this value. With 5, the sixth
     * unexpected drop in a row reports a connection error instead of reconnecting.
     */
    private final int MAX_RETRY_ATTEMPTS = 5;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * this object, and every timeout and next-step Runnable runs there.
     */
    private Handler handler;
    /**
     * Holds the step started most recently. The start*Sync methods start the chain themselves only
     * when this is IDLE, because a running chain picks up newly set flags on its next pass.
     */
    public SyncState mSyncState;
    // Not final: BleSyncService.updateArrayList hands over a new code when a box is re-paired with Erase.
    byte[] lockCode;

    /**
     * Set when service discovery succeeds. While it is true, discoveryTimeout does nothing.
     */
    private boolean mCompletedDiscovery = false;
    /**
     * When true, a disconnect callback neither retries nor reports an error, and characteristic
     * write, read and change callbacks are ignored.
     */
    private boolean mIntentionalDisconnect = false;
    /**
     * Set when the box answers the lock code with anything other than 1.
     */
    public boolean mPairingNeeded = false;
    /**
     * Sent as the last byte of the time write on LCD boxes, then cleared by writeSuccessful once
     * that write succeeds.
     */
    public boolean mEraseData = false;

    //Write queue variables
    private final Queue<Object> mWriteQueue = new ConcurrentLinkedQueue<>();
    /**
     * Each BleDevice has its own write queue for its own GATT connection. While mIsWriting is
     * true, a write callback is taken as the end of a queued descriptor or characteristic write,
     * not as the end of a sync step.
     */
    private boolean mIsWriting = false;
    /**
     * True from startNextSync until startNextSyncCleared runs, that is, while a step waits for the
     * listener's write permission.
     */
    public boolean mWritePending = false;

    /**
     * Steps and connection phases stored in mSyncState. writeSuccessful, connect and
     * disconnectReconnect branch on some of these values to decide whether a callback ends a step
     * or a link may be dropped.
     */
    public enum SyncState {
        SYNC_STATE_DISCONNECTED, SYNC_STATE_CONNECTING, SYNC_STATE_CONNECTED, SYNC_STATE_DISCOVERING_SERVICES,
        SYNC_STATE_SUBSCRIBING, SYNC_STATE_LOCK, SYNC_STATE_IDLE, SYNC_STATE_AWAITING_HIGH_SPEED, SYNC_STATE_BATTERY,
        SYNC_STATE_TIME, SYNC_STATE_DST, SYNC_STATE_ALARM, SYNC_STATE_ALARM_SETTINGS,
        SYNC_STATE_ALARM_STATUS, SYNC_STATE_ALARM_TRIGGER, SYNC_STATE_TIMEOUT, SYNC_STATE_TIMER, SYNC_STATE_TIMER_WRITE,
        SYNC_STATE_TIMER_CANCEL, SYNC_STATE_CONDITIONS_CURRENT, SYNC_STATE_CONDITIONS_LOG, SYNC_STATE_FAST_COMMUNICATIONS, SYNC_STATE_CHIME_VIBRATION
    }

    //Gatt Characteristics
    private BluetoothGattCharacteristic mTimeCharacteristic;
    /**
     * These characteristic and descriptor fields belong to this device's GATT connection and are
     * set again at each of its discoveries.
     */
    private BluetoothGattCharacteristic mDSTCharacteristic;
    private BluetoothGattCharacteristic mAlarmCharacteristic;
    private BluetoothGattCharacteristic mAlarmSettingsCharacteristic;
    private BluetoothGattCharacteristic mAlarmTriggerCharacteristic;
    private BluetoothGattCharacteristic mTimerCharacteristic;
    private BluetoothGattCharacteristic mTimerPositionCharacteristic;
    private BluetoothGattCharacteristic mConditionsCurrentCharacteristic;
    private BluetoothGattCharacteristic mConditionsDataCharacteristic;
    private BluetoothGattCharacteristic mChimePlayCharacteristic;
    private BluetoothGattCharacteristic mBacklightCharacteristic;
    private BluetoothGattCharacteristic mTimeoutCharacteristic;
    private BluetoothGattCharacteristic mLockCharacteristic;
    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;

    //Gatt Descriptor
    private BluetoothGattDescriptor mTimerPositionDescriptor;
    private BluetoothGattDescriptor mAlarmTriggerDescriptor;
    private BluetoothGattDescriptor mConditionsCurrentDescriptor;
    private BluetoothGattDescriptor mConditionsDataDescriptor;
    private BluetoothGattDescriptor mLockDescriptor;
    private BluetoothGattDescriptor mBatteryLevelDescriptor;

    //Syncing booleans
    private boolean mSyncTime = false, mSyncDST = false, mSyncAlarms = false, mSyncAlarmSettings = false,
            mSyncAlarmStatus = false, mSyncConditionsCurrent = false, mSyncConditionsData = false,
            mSyncTimer = false, mSyncTimerWrite = false, mSyncBattery = false, mSyncFastCommunications = false,
            mSyncChimeVibration = false, mSyncAlarmCancel = false, mSyncAlarmSnooze = false, mSyncTimerCancel = false;
    /**
     * startNextSyncCleared checks these three before every other flag, so a step that sets one of
     * them gets discovery or subscription before its own write.
     */
    private boolean mSyncSubscribe = false, mSyncDiscoverServices = false, mSyncDiscoverServicesFast = false;

    //Runnables and Handlers
    private Runnable rDiscoverServices, rDiscoveryTimeout, rStartNextSync, rDataRequestTimeout;

    //Alarm sync position
    private int mAlarmSyncPosition = 0;
    /**
     * Counts the accepted log records in one log sync. Every sixth record requests another batch.
     */
    private int mConditionsReceived = 0;
    /**
     * mRetryAttempts counts reconnects after unexpected drops. mTimeoutRetry counts how often
     * dataRequestTimeout has restarted the current step, and timer, alarm-trigger and
     * current-conditions replies reset it.
     */
    private int mRetryAttempts = 0, mTimeoutRetry = 0;
    /**
     * Timer payload staged by the startTimer methods and written when the TIMER_WRITE step runs:
     * run flag, hours, minutes, seconds, then a chime byte and a vibration byte. A second start
     * call made before the step runs overwrites the first.
     */
    private byte[] bytesTimer = new byte[6];
    /**
     * Chime and vibration bytes staged for the CHIME_VIBRATION step. The timer restart and resume
     * methods overwrite them as well.
     */
    private byte[] bytesPlayChime = new byte[2];

    /**
     * Every method receives this device's address, so one listener can serve several BleDevice
     * instances.
     */
    public interface BleDeviceCallback {
        void onConnectionStateChange(String address, int status, int newState);

        void deviceUnlockResult(String address, boolean deviceUnlocked);
        void onServicesDiscovered(String address, int status);

        void onSubscriptionCompleted(String address);

        void onSyncSuccessful(String address);

        void onSyncFinished(String address);

        void onConnectionError(String address);

        void onBatteryLevelUpdate(String address);
        void onTimerPositionReceived(String address);
        void onTimerFinished(String address);
        void onTimerNotRunning(String address);
        void onConditionCurrentUpdated(String address);
        void onConditionLogReceived(String address);
        void onAlarmTriggerPopUpReceived(String address);
        void onAlarmTriggerCanceledOnUnit(String address);
        void onAlarmTriggerRefreshReceived(String address);
        void onStartNextSync(String address);
        /**
         * Called by startNextSync. The next step starts only when the listener answers by calling
         * startNextSyncCleared.
         */
        void checkWritePermission(String address);
    }

    public void setBleDeviceCallback(BleDeviceCallback listener) {
        mListener = listener;
    }

    /**
     * The lock code is converted to bytes with the platform default charset and later written
     * unchanged to the lock characteristic, so lockCodeString must not be null. The device starts
     * DISCONNECTED, with no GATT client and no listener.
     */
    public BleDevice(final Context context, final String deviceAddress, final BluetoothDevice passedDevice, final String lockCodeString) {
        address = deviceAddress;
        device = passedDevice;
        mContext = context;
        lockCode = lockCodeString.getBytes();

        // Both connect paths ask this adapter for the device by address, and isConnected asks the
        // manager for its connected GATT devices.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mListener = null;
        handler = new Handler();

        // Posted four seconds after slow discovery is chosen. It starts discovery and arms a
        // two-second timeout, which onServicesDiscovered cancels on success.
        rDiscoverServices = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, address + " Attempting to start service discovery: " +
                        (mGatt.discoverServices()));
                handler.postDelayed(rDiscoveryTimeout, 2000);
            }
        };

        rDiscoveryTimeout = new Runnable() {
            @Override
            public void run() {
                discoveryTimeout();
            }
        };

        // Posted with a short delay after a step completes. It goes through startNextSync, so each
        // following step waits for write permission.
        rStartNextSync = new Runnable() {
            @Override
            public void run() {
                startNextSync();
            }
        };

        // Armed by the requests that expect a reply (battery read, alarm status, current
        // conditions and timer position) and cancelled by their reply handlers.
        rDataRequestTimeout = new Runnable() {
            @Override
            public void run() {
                dataRequestTimeout();
            }
        };

        mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
    }

    /**
     * Passed to every connectGatt call, so events from each of this device's successive GATT
     * clients arrive here.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful status with CONNECTED starts a full sync. A successful status with
            // DISCONNECTED cleans up and, unless the drop was intentional, reconnects.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, address + " Connected to GATT server.");
                    mSyncState = SyncState.SYNC_STATE_CONNECTED;
                    startFullSync();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, address + " Disconnected from GATT server.");
                    mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
                    // Every pending step and timeout is cancelled so that none fires against the
                    // closed client.
                    handler.removeCallbacks(rDataRequestTimeout);
                    handler.removeCallbacks(rDiscoveryTimeout);
                    handler.removeCallbacks(rStartNextSync);
                    handler.removeCallbacks(rDiscoverServices);
                    // The client is released here, and connectRetry opens a new one instead of
                    // reconnecting this one.
                    mGatt.close();
                    if (!mIntentionalDisconnect) {
                        // Example: with mRetryAttempts at 4, the count becomes 5 and the link is
                        // retried. The next drop finds 5, which is not below 5, and reports a
                        // connection error and the end of the sync.
                        if (mRetryAttempts < MAX_RETRY_ATTEMPTS) {
                            mRetryAttempts++;
                            connectRetry();
                        } else {
                            mListener.onConnectionError(address);
                            mListener.onSyncFinished(address);
                        }
                    }
                }
            } else {
                // Any non-success status is handled like a disconnect, whatever newState says.
                Log.i(TAG, address + " Connection Error: " + status);
                mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
                handler.removeCallbacks(rDataRequestTimeout);
                handler.removeCallbacks(rDiscoveryTimeout);
                handler.removeCallbacks(rStartNextSync);
                handler.removeCallbacks(rDiscoverServices);
                mGatt.close();
                if (!mIntentionalDisconnect) {
                    if (mRetryAttempts < MAX_RETRY_ATTEMPTS) {
                        mRetryAttempts++;
                        connectRetry();
                    } else {
                        mListener.onConnectionError(address);
                        mListener.onSyncFinished(address);
                    }
                }
            }
            // The listener always hears of the state change last, after the reconnect or error
            // report has been started.
            mListener.onConnectionStateChange(address, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCompletedDiscovery = true;
                handler.removeCallbacks(rDiscoveryTimeout);
                // Characteristics are matched by UUID across all services. A characteristic the
                // box lacks keeps whatever value an earlier discovery on this object set, or null.
                List<BluetoothGattService> serviceList = mGatt.getServices();
                Log.e(TAG, address + " services discovered successfully: " + serviceList.size());
                for (BluetoothGattService service : serviceList) {
                    List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : charList) {
                        if (characteristic.getUuid().equals(AlarmBoxUUID.TIME_CHARACTERISTIC_UUID)) {
                            mTimeCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.NEXT_DST_CHARACTERISTIC_UUID)) {
                            mDSTCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.ALARM_CHARACTERISTIC_UUID)) {
                            mAlarmCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.ALARM_SETTINGS_CHARACTERISTIC_UUID)) {
                            mAlarmSettingsCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID)) {
                            mAlarmTriggerCharacteristic = characteristic;
                            // Each notifying characteristic also keeps its Client Characteristic
                            // Configuration descriptor, which subscribeToNotifications writes.
                            mAlarmTriggerDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID)) {
                            mTimerCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID)) {
                            mTimerPositionCharacteristic = characteristic;
                            mTimerPositionDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID)) {
                            mConditionsCurrentCharacteristic = characteristic;
                            mConditionsCurrentDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
                            mConditionsDataCharacteristic = characteristic;
                            mConditionsDataDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.PLAY_CHIME_CHARACTERISTIC_UUID)) {
                            mChimePlayCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.BACKLIGHT_CHARACTERISTIC_UUID)) {
                            mBacklightCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.TIMEOUT_CHARACTERISTIC_UUID)) {
                            mTimeoutCharacteristic = characteristic;
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)) {
                            mLockCharacteristic = characteristic;
                            mLockDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else if (characteristic.getUuid().equals(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                            mBatteryLevelCharacteristic = characteristic;
                            mBatteryLevelDescriptor = characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
                        } else {
                            Log.d(TAG, "Unknown Characteristic: " + characteristic.getUuid().toString());
                        }
                    }
                }
                // Both discovery flags are cleared before moving on; if they stayed set,
                // startNextSyncCleared would start discovery again.
                mSyncDiscoverServices = false;
                mSyncDiscoverServicesFast = false;
                // The chain continues here without the write-permission check.
                startNextSyncCleared();
            } else {
                Log.w(TAG, "onServicesDiscovered ERROR: " + status);
                // A failed discovery disconnects, and the unintentional-drop path then reconnects,
                // unless an earlier discovery on this object has already completed.
                discoveryTimeout();
            }
            // The listener is told only after the next step has already been started.
            mListener.onServicesDiscovered(address, status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A link the app is closing drives no more sync: its box may already be deleted.
            if (mIntentionalDisconnect) return;
            // While a queued write is in flight, its completion only advances the queue, whatever
            // its status.
            if (mIsWriting) {
                mIsWriting = false;
                nextWrite();
            } else {
                // Outside the queue, only a successful write ends a sync step. A failed write
                // leaves that step's flag set.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeSuccessful(characteristic.getUuid());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (mIntentionalDisconnect) return;

            // Reads come from readBatteryLevel and requestConditionsCurrent(true). Both use the
            // same handlers as the matching notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    batteryLevelReceived(characteristic);
                } else if (characteristic.getUuid().equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID)) {
                    conditionCurrentReceived(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (mIntentionalDisconnect) return;
            if (characteristic.getUuid().equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)) {

                // The box reports the lock result in the first byte, read as unsigned. A value of
                // 1 continues with the next step; any other value marks pairing as needed and
                // drops the link.
                final int receivedCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.d(TAG, address + " lock update:" + receivedCode);
                if (receivedCode == 1) {
                    mListener.deviceUnlockResult(address, true);
                    startNextSyncCleared();
                } else {
                    //Failure to unlock
                    mPairingNeeded = true;
                    mListener.deviceUnlockResult(address, false);
                    // disconnect sets mIntentionalDisconnect, so this drop is not retried.
                    disconnect();
                }
            } else if (characteristic.getUuid().equals(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID)) {
                alarmTriggerReceived(characteristic);
            } else if (characteristic.getUuid().equals(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                batteryLevelReceived(characteristic);
            } else if (characteristic.getUuid().equals(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID)) {
                timerPositionReceived(characteristic);
            } else if (characteristic.getUuid().equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID)) {
                conditionCurrentReceived(characteristic);
            } else if (characteristic.getUuid().equals(AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
                conditionLogReceived(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only the subscription queue writes descriptors here. Each completion sends the next
            // queued descriptor or, once the queue is empty, the lock write.
            if (mIsWriting) {
                mIsWriting = false;
                nextWrite();
            }
        }
    };

    /**
     * For each characteristic that discovery found, the enable value is written to its descriptor
     * through the queue and local delivery is turned on with setCharacteristicNotification. The
     * first write goes out at once and the others wait, so the descriptors reach the box one by
     * one in the order battery, timer position, current conditions, conditions log, lock, alarm
     * trigger, and the lock-code write follows the last.
     */
    public void subscribeToNotifications() {
        mSyncState = SyncState.SYNC_STATE_SUBSCRIBING;
        // A write still flagged here belonged to a client closed mid-write; its callback never comes.
        mWriteQueue.clear();
        mIsWriting = false;
        // Each block checks the characteristic but writes its descriptor; discovery sets both in
        // the same branch.
        if (mBatteryLevelCharacteristic != null) {
            mBatteryLevelDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mBatteryLevelDescriptor);
            mGatt.setCharacteristicNotification(mBatteryLevelCharacteristic, true);
        }
        if (mTimerPositionCharacteristic != null) {
            mTimerPositionDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mTimerPositionDescriptor);
            mGatt.setCharacteristicNotification(mTimerPositionCharacteristic, true);
        }
        if (mConditionsCurrentCharacteristic != null) {
            mConditionsCurrentDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mConditionsCurrentDescriptor);
            mGatt.setCharacteristicNotification(mConditionsCurrentCharacteristic, true);
        }
        if (mConditionsDataCharacteristic != null) {
            mConditionsDataDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mConditionsDataDescriptor);
            mGatt.setCharacteristicNotification(mConditionsDataCharacteristic, true);
        }
        if (mLockCharacteristic != null) {
            mLockDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mLockDescriptor);
            mGatt.setCharacteristicNotification(mLockCharacteristic, true);
        }
        if (mAlarmTriggerCharacteristic != null) {
            mAlarmTriggerDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            write(mAlarmTriggerDescriptor);
            mGatt.setCharacteristicNotification(mAlarmTriggerCharacteristic, true);
        }
    }

    //WRITE QUEUE HANDLING
    private synchronized void write(Object o) {
        // A write is sent at once only when nothing is queued or in flight, so a new write never
        // overtakes one already waiting.
        if (mWriteQueue.isEmpty() && !mIsWriting) {
            doWrite(o);
        } else {
            mWriteQueue.add(o);
        }
    }

    /**
     * Runs when a queued write completes. An empty queue means subscription is done: the listener
     * is told and the lock code is written outside the queue. Otherwise the oldest queued item is
     * sent.
     */
    private synchronized void nextWrite() {
        if (mWriteQueue.isEmpty()) {
            mListener.onSubscriptionCompleted(address);
            writeLockSequence();
        }
        if (!mWriteQueue.isEmpty() && !mIsWriting) {
            doWrite(mWriteQueue.poll());
        }
    }

    /**
     * mIsWriting is set before the write is sent so that its completion callback is routed to
     * nextWrite. Anything that is neither a characteristic nor a descriptor is skipped by moving
     * straight on.
     */
    private synchronized void doWrite(Object o) {
        if (o instanceof BluetoothGattCharacteristic) {
            mIsWriting = true;
            mGatt.writeCharacteristic((BluetoothGattCharacteristic) o);
        } else if (o instanceof BluetoothGattDescriptor) {
            mIsWriting = true;
            mGatt.writeDescriptor((BluetoothGattDescriptor) o);
        } else {
            // this is unknown so make sure to continue
            nextWrite();
        }
    }
    //END WRITE QUEUE HANDLING


    private void writeLockSequence() {
        // This write bypasses the queue, so mIsWriting stays false and its completion goes to
        // writeSuccessful, which returns for the lock UUID. The sync resumes only when the lock
        // notification arrives. This dereferences mLockCharacteristic, so discovery must have
        // found it.
        mSyncState = SyncState.SYNC_STATE_LOCK;
        mLockCharacteristic.setValue(lockCode);
        mGatt.writeCharacteristic(mLockCharacteristic);
    }

    /**
     * Arms a two-second reply timeout, replacing any pending one. The value arrives in
     * onCharacteristicRead, and batteryLevelReceived ends the step.
     */
    private void readBatteryLevel() {
        handler.removeCallbacks(rDataRequestTimeout);
        handler.postDelayed(rDataRequestTimeout, 2000);
        mGatt.readCharacteristic(mBatteryLevelCharacteristic);
    }

    /**
     * Sends the phone's local time as one byte per field, with the year split into century and
     * remainder: 2025 becomes 20 and 25, and a 0-based Calendar month of 0 becomes 1. LCD boxes
     * also receive an eighth byte, the erase flag. writeSuccessful handles the completion and
     * clears both mSyncTime and mEraseData.
     */
    public void writeClockTime(boolean hasLCD, boolean eraseData) {
        Calendar cal = Calendar.getInstance();
        Date nowDate = new Date();
        cal.setTime(nowDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; //0-based value
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        Log.d(TAG, "NOW: " + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second);

        if (hasLCD) {
            byte[] tempByte = {
                    (byte) (year / 100),
                    (byte) (year % 100),
                    (byte) month,
                    (byte) day,
                    (byte) hour,
                    (byte) minute,
                    (byte) second,
                    (byte) (eraseData ? 1 : 0), //Erase stored data
            };

            mTimeCharacteristic.setValue(tempByte);
            mGatt.writeCharacteristic(mTimeCharacteristic);
        } else {
            byte[] tempByte = {
                    (byte) (year / 100),
                    (byte) (year % 100),
                    (byte) month,
                    (byte) day,
                    (byte) hour,
                    (byte) minute,
                    (byte) second,
            };

            mTimeCharacteristic.setValue(tempByte);
            mGatt.writeCharacteristic(mTimeCharacteristic);
        }
    }

    /**
     * Sends one of three payloads. When DST is enabled and the zone uses it, the payload is the
     * next transition in nine bytes, or ten with the GMT offset byte. When only sendGMTOffset is
     * set, it is the single offset byte. Otherwise it is a single zero byte. startNextSyncCleared
     * passes hasLCD as sendGMTOffset.
     */
    public void writeDst(boolean sendGMTOffset, boolean dstEnabled) {
        TimeZone tz = TimeZone.getDefault();
        Log.d(TAG, "TZ ID: " + tz.getID() + " Display: " + tz.getDisplayName() + " Savings: " + tz.getDSTSavings() + " Offset: " + tz.getRawOffset());
        if (dstEnabled && tz.useDaylightTime()) {
            byte[] array = new byte[sendGMTOffset ? 10 : 9];
            DateTimeZone defaultZone = DateTimeZone.getDefault();
            long current = System.currentTimeMillis();
            // Joda's nextTransition returns its argument when no later transition exists. In that
            // case the search runs once more, starting one millisecond later.
            long next = defaultZone.nextTransition(current);
            if (next == current) next = defaultZone.nextTransition(++next);

            // isStandardNow is only logged.
            boolean isStandardNow = defaultZone.isStandardOffset(current);
            int nowOffset = defaultZone.getOffset(current);
            int nextOffset = defaultZone.getOffset(next);
            Log.d(TAG, "default:" + defaultZone.getID() + " isStandardNow:" + isStandardNow
                    + " nowOffset:" + nowOffset + " nextOffset:" + nextOffset);

            // The Calendar shows the transition instant in local time, which already uses the new
            // offset.
            Date date = new Date(next);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1; //0-based value
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            array[0] = (byte) (year / 100);
            array[1] = (byte) (year % 100);
            array[2] = (byte) month;
            array[3] = (byte) day;
            // Subtracting the offset change in whole hours gives the hour on the old clock. For
            // clocks moving from 02:00 to 03:00, the Calendar hour is 3, the change is +3600000
            // ms, and the hour sent is 2. A half-hour change truncates to 0 hours.
            array[4] = (byte) ((hour) - (((nextOffset - nowOffset) / 3600000)));
            array[5] = (byte) minute;
            array[6] = (byte) second;
            // Byte 7 holds the size of the change in minutes (60 in that example), and byte 8
            // holds its direction, 1 when clocks move forward.
            array[7] = (byte) Math.abs((nextOffset - nowOffset) / 60000);
            if (nextOffset > nowOffset) {
                array[8] = 1;
            } else {
                array[8] = 0;
            }
            // Example for the offset byte: UTC-5 is -18000000 ms, or -10 half hours, sent as 14,
            // and UTC+5:30 gives 11 + 24 = 35. Integer division truncates, so UTC+5:45 is also
            // sent as 35.
            if (sendGMTOffset) {
                //Current GMT offset in half hours, shifted by 24
                array[9] = (byte) (nowOffset / 1800000 + 24);
            }

            Log.d(TAG, "DST Array: " + array[0] + " " + array[1] + " " + array[2] + " " + array[3] + " " + array[4] + " " + array[5] + " " + array[6] + " " + array[7] + " " + array[8]
                    + (sendGMTOffset ? " " + array[9] : ""));

            mDSTCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mDSTCharacteristic);
        } else if (sendGMTOffset) {
            DateTimeZone defaultZone = DateTimeZone.getDefault();
            long current = System.currentTimeMillis();
            int nowOffset = defaultZone.getOffset(current);
            byte[] tempByte = new byte[1];
            //Current GMT offset in half hours, shifted by 24
            tempByte[0] = (byte) (nowOffset / 1800000 + 24);
            Log.d(TAG, "DST Array: " + String.format("0x%02X", tempByte[0]) + " raw: " + tempByte[0]);
            mDSTCharacteristic.setValue(tempByte);
            mGatt.writeCharacteristic(mDSTCharacteristic);
        } else {
            byte[] tempByte = new byte[1];
            tempByte[0] = 0x00;
            mDSTCharacteristic.setValue(tempByte);
            mGatt.writeCharacteristic(mDSTCharacteristic);
        }
    }

    /**
     * An empty alarm list is sent as seven zero bytes. Otherwise only alarm 0 is written here, and
     * writeSuccessful writes each following alarm as the previous write completes, using
     * mAlarmSyncPosition. With an empty list, the completion raises the position to 1, which is
     * not below the size 0, so the alarm step ends.
     */
    public void writeAlarms(ArrayList<AlarmObject> alarmArray, boolean hasLCD) {
        int alarmNum = alarmArray.size();
        if(alarmNum == 0){
            byte[] array = {0, 0, 0, 0, 0, 0, 0};
            Log.d(TAG, "Alarm Array: " + array[0] + " " + array[1] + " " + array[2] + " " + array[3] +
                    " " + array[4] + " " + array[5] + " " + array[6]);
            mAlarmCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mAlarmCharacteristic);
        } else {
            writeAlarmNum(0, alarmArray, hasLCD);
        }
    }

    /**
     * Builds one seven-byte alarm record. Byte 0 is the 1-based slot, so index 2 is sent as 3.
     * Byte 1 is the on/off flag on LCD boxes but the total alarm count on other boxes, so every
     * record of a three-alarm list carries 3 there. ByteConversion packs the days, chime and
     * vibration.
     */
    public void writeAlarmNum(int alarmNumToWrite, ArrayList<AlarmObject> alarmArray, boolean hasLCD){
        AlarmObject currentAlarm = alarmArray.get(alarmNumToWrite);

        byte[] array = new byte[7];
        array[0] = (byte) (alarmNumToWrite + 1); //Alarm Number
        if (hasLCD) {
            array[1] = (byte) (currentAlarm.alarmOn ? 1 : 0); //Alarm on/off
        } else {
            array[1] = (byte) alarmArray.size(); //Number of alarms
        }
        array[2] = (byte) currentAlarm.alarmHour; //Alarm Hour
        array[3] = (byte) currentAlarm.alarmMin; //Alarm Minute
        array[4] = ByteConversion.createByteForAlarmDays(currentAlarm.alarmDays);
        array[5] = ByteConversion.createByteForUpperAndLowerInt(currentAlarm.chimeId, currentAlarm.chimeVolume); //CHIME
        array[6] = ByteConversion.createByteForUpperAndLowerInt(currentAlarm.vibrationId, currentAlarm.vibrationStrength); //VIBRATION

        Log.d(TAG, "Alarm Array: " + array[0] + " " + array[1] + " " + array[2] + " " + array[3] +
                " " + array[4] + " " + array[5] + " " + array[6]);

        mAlarmCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mAlarmCharacteristic);
    }

    /**
     * Writes 1 to the trigger characteristic and waits up to two seconds for the trigger
     * notification. writeSuccessful ignores this write's completion while the state is
     * ALARM_STATUS, so only alarmTriggerReceived or the timeout moves the chain on.
     */
    public void requestAlarmStatus() {
        byte[] array = {1};
        Log.d(TAG, "Alarm Status Write");
        mAlarmTriggerCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mAlarmTriggerCharacteristic);
        handler.removeCallbacks(rDataRequestTimeout);
        handler.postDelayed(rDataRequestTimeout, 2000);
    }

    /**
     * Six bytes: snooze enable and maximum packed together, the snooze duration, auto-snooze
     * enable and maximum, the snooze duration again as the auto-snooze interval, the auto-snooze
     * timeout, and four display flags packed with the backlight brightness.
     */
    public void writeAlarmSettings(AlarmBox alarmBox) {


        byte[] array = {
                ByteConversion.createByteForBoolAndLowerValue(alarmBox.mSnoozeEnabled, alarmBox.mSnoozeMax), //SNOOZE
                (byte) alarmBox.mSnoozeDuration, //SNOOZE

                ByteConversion.createByteForBoolAndLowerValue(alarmBox.mAutoSnoozeEnabled, alarmBox.mAutoSnoozeMax), //AUTO SNOOZE
                (byte) alarmBox.mSnoozeDuration, //AUTOSNOOZE Interval repeat
                (byte) alarmBox.mAutoSnoozeTimeout, //AUTOSNOOZE Timeout

                ByteConversion.createByteForBool4AndInt(alarmBox.mScrollView, alarmBox.mTempUnitsC, alarmBox.mTimeFormat24, alarmBox.mDateFormatMD, alarmBox.mBacklightBrightness) //ALARMOPTIONS
        };

        Log.d(TAG, "AlarmSettings Array: " + array[0] + " " + array[1] + " " + array[2] + " " + array[3] +
                " " + array[4] + " " + array[5]);

        mAlarmSettingsCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mAlarmSettingsCharacteristic);
    }

    /**
     * With readData true, the characteristic is read and the value returns through
     * onCharacteristicRead. With false, 1 is written and the reply is expected as a notification.
     * A two-second timeout is armed either way.
     */
    public void requestConditionsCurrent(boolean readData) {
        if (readData){
            Log.d(TAG, "reading characteristic: " + mConditionsCurrentCharacteristic);
            mGatt.readCharacteristic(mConditionsCurrentCharacteristic);
        } else {
            byte[] array = {1};
            mConditionsCurrentCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mConditionsCurrentCharacteristic);
        }
        handler.postDelayed(rDataRequestTimeout, 2000);
    }

    /**
     * Used when no log entries are stored for this box. Records arrive as notifications in
     * conditionLogReceived, and no timeout is armed for log requests.
     */
    public void requestConditionsDataAll() {
        byte[] array = {2};
        mConditionsDataCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
    }

    /**
     * Sent after every sixth accepted record to ask for the next batch.
     */
    public void requestConditionsDataMore() {
        byte[] array = {0x0A};
        mConditionsDataCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
    }

    /**
     * The payload is command 4 followed by a 32-bit big-endian count of seconds since the device
     * base. For example, 86400 is sent as 04 00 01 51 80.
     */
    public void requestConditionsDataAfter(long timestampSec) {
        byte[] array = {4, (byte) ((timestampSec >> 24) & 0xFF), (byte) ((timestampSec >> 16) & 0xFF),
                (byte) ((timestampSec >> 8) & 0xFF), (byte) (timestampSec & 0xFF)};
        Log.d(TAG, "requestConditionsDataAfter " + String.format("%02X %02X %02X %02X %02X",array[0],array[1],array[2],array[3],array[4]));
        mConditionsDataCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mConditionsDataCharacteristic);
    }

    /**
     * The reply is a timer-position notification. writeSuccessful returns early for this write's
     * completion unless the state is TIMER_CANCEL.
     */
    public void requestTimerPosition() {
        byte[] array = {1};
        mTimerPositionCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mTimerPositionCharacteristic);
        handler.postDelayed(rDataRequestTimeout, 2000);
    }

    /**
     * Its write completion clears mSyncFastCommunications in writeSuccessful, which then schedules
     * the next step.
     */
    public void requestFastCommunications(){
        byte[] array = {2};
        mTimeoutCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mTimeoutCharacteristic);
    }

    public void requestSlowCommunications(){
        byte[] array = {3};
        mTimeoutCharacteristic.setValue(array);
        mGatt.writeCharacteristic(mTimeoutCharacteristic);
    }

    //Received Methods
    private void batteryLevelReceived(BluetoothGattCharacteristic characteristic) {
        // Serves both the sync read and unsolicited notifications, taking the level from the first
        // byte. The step ends through writeSuccessful only while the battery step is pending.
        handler.removeCallbacks(rDataRequestTimeout);
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        int batteryLevel = characteristic.getValue()[0];
        alarmBox.setBatteryLevel(batteryLevel);
        Log.d(TAG, address + " received battery level: " + batteryLevel);
        AlarmBoxManager.get(mContext).saveAlarmBoxes();
        mListener.onBatteryLevelUpdate(address);
        if (mSyncBattery){
            writeSuccessful(characteristic.getUuid());
        }
    }

    /**
     * Event codes 0x00 and 0x01 and status codes 0x10, 0x11 and 0x12 set mAlarmBeeping. 0x00 and
     * 0x10 clear it and report a cancel on the unit; the others set it and ask for the pop-up. Any
     * other code changes nothing but the box is still saved.
     */
    private void alarmTriggerReceived(BluetoothGattCharacteristic characteristic) {
        byte[] triggerByte = characteristic.getValue();
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        mTimeoutRetry = 0;
        handler.removeCallbacks(rDataRequestTimeout);

        if (triggerByte[0] == 0x00) {
            Log.d(TAG, "Alarm Canceled on Unit");
            alarmBox.mAlarmBeeping = false;
            mListener.onAlarmTriggerCanceledOnUnit(address);
        } else if ((triggerByte[0] == 0x01)) {
            Log.d(TAG, "Alarm Triggered on Unit");
            alarmBox.mAlarmBeeping = true;
            mListener.onAlarmTriggerPopUpReceived(address);
        } else if (triggerByte[0] == 0x10){
            Log.d(TAG, "Status: Alarm Not Triggered");
            alarmBox.mAlarmBeeping = false;
            mListener.onAlarmTriggerCanceledOnUnit(address);
        } else if (triggerByte[0] == 0x11) {
            Log.d(TAG, "Status: Alarm Chiming");
            alarmBox.mAlarmBeeping = true;
            mListener.onAlarmTriggerPopUpReceived(address);
        } else if (triggerByte[0] == 0x12) {
            Log.d(TAG, "Status: Alarm Snoozed");
            alarmBox.mAlarmBeeping = true;
            mListener.onAlarmTriggerPopUpReceived(address);
        }
        AlarmBoxManager.get(mContext).saveAlarmBoxes();
        // Only a reply awaited by the ALARM_STATUS step advances the chain; unsolicited trigger
        // notifications just update the box.
        if (mSyncAlarmStatus){
            mSyncAlarmStatus = false;
            //Delay request to iterate to next service in startNextSync
            handler.postDelayed(rStartNextSync, 100);
        }
    }


    /**
     * Masks away sign extension, so -1 (0xFF) becomes 255 and every result lies from 0 to 255. The
     * shifted zero adds nothing.
     */
    public static int byteToUnsignedInt(byte b) {
        return 0x00 << 24 | b & 0xff;
    }

    /**
     * Byte 0 times 10 plus byte 1 is the temperature in tenths of a degree above -40 °C: bytes 64
     * and 5 give (640 + 5 − 400) / 10 = 24.5 °C. Humidity is byte 2.
     */
    private void conditionCurrentReceived(BluetoothGattCharacteristic characteristic) {
        byte[] conditionsByte = characteristic.getValue();
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        double temperatureC = (conditionsByte[0]*10 + conditionsByte[1] - 400) / 10.0;
        alarmBox.mCurrentTempC = temperatureC;
        alarmBox.mCurrentHumidity = conditionsByte[2];
        AlarmBoxManager.get(mContext).saveAlarmBoxes();
        mListener.onConditionCurrentUpdated(address);

        Log.d(TAG, "condition current received: " + temperatureC + " hum: " + conditionsByte[2]);
        // This ends the CONDITIONS_CURRENT step only while that step is waiting; a reading that
        // arrives at other times is just stored.
        if (mSyncConditionsCurrent){
            mSyncConditionsCurrent = false;
            mTimeoutRetry = 0;
            handler.removeCallbacks(rDataRequestTimeout);
            //Delay request to iterate to next service in startNextSync
            handler.postDelayed(rStartNextSync, 100);
        }
    }

    /**
     * Each notification is one record: a four-byte big-endian timestamp in seconds since the
     * device base, the temperature in bytes 4 and 5 encoded as in conditionCurrentReceived, then
     * humidity. All bytes are made unsigned first.
     */
    private void conditionLogReceived(BluetoothGattCharacteristic characteristic) {
        byte[] conditionsByte = characteristic.getValue();
        int[] dataInt = new int[conditionsByte.length];
        for (int i = 0; i < conditionsByte.length; i++) {
            dataInt[i] = byteToUnsignedInt(conditionsByte[i]);
        }

        //Get Timestamps for DST lower and upper boundaries
        Calendar cal1 = Calendar.getInstance();
        // The adjustment window runs from local midnight on 3 January 2016 up to local midnight on
        // 3 January 2017. Calendar.set leaves the current milliseconds in place, and the division
        // drops them.
        cal1.set(2016, Calendar.JANUARY, 3, 0, 0, 0);
        Calendar cal2 = Calendar.getInstance();
        cal2.set(2017, Calendar.JANUARY, 3, 0, 0, 0);
        long timestampDSTlower = cal1.getTime().getTime() / 1000;
        long timestampDSTupper = cal2.getTime().getTime() / 1000;

        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        String[] versions = alarmBox.getFirmwareVersion().split("\\.");

        double temperatureC = (dataInt[4] * 10 + dataInt[5] - 400) / 10.0;
        int humidity = dataInt[6];
        long timestamp1 = (dataInt[0] << 24) | (dataInt[1] << 16) | (dataInt[2] << 8) | dataInt[3];
        // A record counts only when it has a nonzero timestamp and a temperature from -40 up to
        // below 70.1 °C. A zero timestamp ends the log step while that step is pending; any other
        // record is ignored.
        if ((timestamp1 != 0) && temperatureC < 70.1 && temperatureC >= -40) {
            // Example: raw bytes 00 00 01 00 are 256 seconds, which gives 1388534656 Unix seconds.
            // For firmware with major version 2 and minor at most 0, two days are taken off inside
            // the window, the reverse of the two days startConditionsDataSync adds to its request.
            timestamp1 += SECONDS_JAN_1_2014;
            if ((Integer.valueOf(versions[0]) == 2) && (Integer.valueOf(versions[1]) <= 0) &&
                    (timestamp1 >= timestampDSTlower) && (timestamp1 < timestampDSTupper)) {
                timestamp1 -= SECONDS_TWO_DAYS;
            }
            // Stored in milliseconds, and only when no condition with exactly this timestamp
            // exists, so a record received twice is stored once.
            timestamp1 = timestamp1 * 1000;
            AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(mContext);
            if (!tempAlarmManager.conditionExistsEqual(address, timestamp1)) {
                tempAlarmManager.insertCondition(address, timestamp1, temperatureC, humidity);
            }
            // Records already stored still count, so a request for more follows the 6th, 12th,
            // 18th and later accepted records.
            mConditionsReceived++;
            mListener.onConditionLogReceived(address);
            if (mConditionsReceived % 6 == 0) {
                requestConditionsDataMore();
            }
        } else if ((timestamp1 == 0) && mSyncConditionsData){
            mSyncConditionsData = false;
            // Calls startNextSync directly instead of posting it.
            startNextSync();
        }
    }

    /**
     * Reads four bytes: hours, minutes, seconds and a running code. For example, 0, 1, 30 gives 90
     * s. Code 1 stores the remaining time and marks the timer running. Code 2 marks it finished
     * and resets the remaining time to the full duration. Any other code means stopped: the
     * received time is kept unless it is 0, in which case the full duration is restored.
     */
    private void timerPositionReceived(BluetoothGattCharacteristic characteristic) {
        mTimeoutRetry = 0;
        handler.removeCallbacks(rDataRequestTimeout);
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        byte[] bytes = characteristic.getValue();
        Log.d(TAG, "timerBytes: " + bytes[0] + " " + bytes[1] + " " + bytes[2] + " " + bytes[3]);
        int hour = bytes[0];
        int min = bytes[1];
        int sec = bytes[2];
        int timerRunning = bytes[3];
        TimerObject timer = alarmBox.getTimer();
        int seconds = (hour * 3600) + (min * 60) + (sec);
        Log.d(TAG, "received timer seconds: " + seconds + " timerRunning: " + timerRunning);
        if (timerRunning == 0x01){
            timer.timerDurationRemaining = seconds;
            timer.timerRunning = true;
            timer.timerFinished = false;
        } else if (timerRunning == 0x02){
            timer.timerDurationRemaining = timer.timerDuration;
            timer.timerRunning = false;
            timer.timerFinished = true;
            mListener.onTimerFinished(address);
        } else {
            if (seconds == 0){
                timer.timerDurationRemaining = timer.timerDuration;
            } else {
                timer.timerDurationRemaining = seconds;
            }
            timer.timerRunning = false;
            timer.timerFinished = false;
            mListener.onTimerNotRunning(address);
        }
        mListener.onTimerPositionReceived(address);
        AlarmBoxManager.get(mContext).saveAlarmBoxes();

        // Ends the TIMER step only while that step is waiting; unsolicited notifications just
        // update the timer.
        if (mSyncTimer){
            mSyncTimer = false;
            startNextSync();
        }
    }


    //General Methods

    public void connect() {
        // Opens a new link when the system lists no GATT connection to this address, or when a
        // link is stuck in discovery or subscription. Any old client is disconnected and closed
        // first, the new one uses direct connection (autoConnect false), and the retry counter
        // starts over.
        Log.d(TAG, address + " connect");
        if (!isConnected() || mSyncState == SyncState.SYNC_STATE_DISCOVERING_SERVICES ||
                mSyncState == SyncState.SYNC_STATE_SUBSCRIBING) {
            if (mGatt != null){
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            // After an intentional disconnect, a drop of this new link is unexpected again.
            mIntentionalDisconnect = false;
            mSyncState = SyncState.SYNC_STATE_CONNECTING;
            device = mBluetoothAdapter.getRemoteDevice(address);
            mGatt = device.connectGatt(mContext, false, mGattCallback);
            mRetryAttempts = 0;
        }
    }

    /**
     * When connected, the drop is marked intentional and arrives later through the GATT callback,
     * which closes the client without retrying. When not connected, the sync is reported finished
     * at once.
     */
    public void disconnect() {
        Log.d(TAG, address + " disconnect");
        if(isConnected()){
            mIntentionalDisconnect = true;
            handler.removeCallbacks(rDiscoveryTimeout);
            handler.removeCallbacks(rDiscoverServices);
            mGatt.disconnect();
        } else {
            mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
            mListener.onSyncFinished(address);
        }
    }

    /**
     * Drops a live link as unintentional with a fresh retry count, so the disconnect callback
     * reconnects through connectRetry. A link in discovery or in the lock step is left alone, and
     * an unconnected device simply connects.
     */
    public void disconnectReconnect() {
        Log.d(TAG, address + " disconnectReconnect");
        if (isConnected()) {
            if (mSyncState != SyncState.SYNC_STATE_DISCOVERING_SERVICES &&
                    mSyncState != SyncState.SYNC_STATE_LOCK) {
                Log.d(TAG, "disconnect to Reconnect");
                mIntentionalDisconnect = false;
                mRetryAttempts = 0;
                if (mGatt != null){
                    mGatt.disconnect();
                } else {
                    mGatt = device.connectGatt(mContext, false, mGattCallback);
                    mGatt.disconnect();
                }
            }
        } else {
            connect();
        }
    }

    /**
     * Unlike connect, it neither checks the current link nor resets mRetryAttempts, so the counter
     * keeps growing across consecutive drops.
     */
    private void connectRetry() {
        mSyncState = SyncState.SYNC_STATE_CONNECTING;
        device = mBluetoothAdapter.getRemoteDevice(address);
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Ends the sync step that a successful unqueued characteristic write belongs to by clearing
     * its flag and posting rStartNextSync after 500 ms. Some writes are only requests whose reply
     * arrives as a notification; for those it returns and the reply handler advances instead. A
     * UUID that matches no branch still schedules the next step.
     */
    private void writeSuccessful(UUID charUUID){
        if (charUUID.equals(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID)){
            mSyncBattery = false;
        } else if (charUUID.equals(AlarmBoxUUID.TIME_CHARACTERISTIC_UUID)){
            mSyncTime = false;
            // The erase flag went out with this time write; later syncs must not erase the log again.
            mEraseData = false;
        } else if (charUUID.equals(AlarmBoxUUID.NEXT_DST_CHARACTERISTIC_UUID)){
            mSyncDST = false;
        } else if (charUUID.equals(AlarmBoxUUID.ALARM_CHARACTERISTIC_UUID)){
            // Example with three alarms: the first two completions raise the position to 1 and 2,
            // each writing the next record and returning. The third raises it to 3, which is not
            // below 3, so the alarm step ends.
            mAlarmSyncPosition++;
            Log.d(TAG, "Alarm Sync Successful");
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            if (mAlarmSyncPosition < alarmBox.getAlarmSyncArray().size()){
                writeAlarmNum(mAlarmSyncPosition, alarmBox.getAlarmSyncArray(), alarmBox.hasLCD());
                return;
            } else {
                mSyncAlarms = false;
            }
        } else if (charUUID.equals(AlarmBoxUUID.ALARM_SETTINGS_CHARACTERISTIC_UUID)){
            mSyncAlarmSettings = false;
        } else if (charUUID.equals(AlarmBoxUUID.TIMEOUT_CHARACTERISTIC_UUID)){
            //Go directly to startNextSync (called below)
            mSyncFastCommunications = false;
        } else if (charUUID.equals(AlarmBoxUUID.PLAY_CHIME_CHARACTERISTIC_UUID)){
            mSyncChimeVibration = false;
        } else if (charUUID.equals(AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID)){
            mSyncTimerWrite = false;
        } else if (charUUID.equals(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID)
                && mSyncState != SyncState.SYNC_STATE_ALARM_STATUS){
            // Cancel and snooze writes end here. The alarm-status request writes the same
            // characteristic, falls through to the early return below, and is ended by its
            // notification instead.
            mSyncAlarmCancel = false;
            mSyncAlarmSnooze = false;
        } else if (charUUID.equals(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID)){
            // The cancel step and requestTimerPosition both write the timer-position
            // characteristic; only the cancel write ends its step here.
            if (mSyncState == SyncState.SYNC_STATE_TIMER_CANCEL){
                mSyncTimerCancel = false;
            }
            else {
                return;
            }
        }

            //Checks for services if no BLE write required below
        else if (charUUID.equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)){
            return;
        } else if (charUUID.equals(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID)){
            return;
        } else if (charUUID.equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID)){
            return;
        } else if (charUUID.equals(AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
            return;
        }
        handler.postDelayed(rStartNextSync, 500);
    }

    public void startNextSyncCleared() {
        /*
        This is called after services are discovered successfully or in cases where
        services were discovered already.
         */
        mWritePending = false;
        // Tries the flags in a fixed order and starts one step per call, so a step that never
        // completes leaves every later flag waiting. When no flag is set, the device goes IDLE and
        // reports success without calling onStartNextSync.
        Log.d(TAG, address + " startNextSyncCleared");
        // Slow discovery waits four seconds in rDiscoverServices before asking, while the fast
        // variant asks at once. Both arm a two-second discovery timeout, and both flags stay set
        // until onServicesDiscovered clears them.
        if (mSyncDiscoverServices) {
            mSyncState = SyncState.SYNC_STATE_DISCOVERING_SERVICES;
            mCompletedDiscovery = false;
            handler.postDelayed(rDiscoverServices, 4000);
        } else if (mSyncDiscoverServicesFast) {
            mSyncState = SyncState.SYNC_STATE_DISCOVERING_SERVICES;
            Log.i(TAG, address + " DiscoveringServicesFast: " + (mGatt.discoverServices()));
            handler.postDelayed(rDiscoveryTimeout, 2000);
        } else if (mSyncSubscribe){
            // Cleared before subscribing, so the chain continues from the lock notification
            // instead of subscribing again.
            mSyncSubscribe = false;
            mSyncState = SyncState.SYNC_STATE_SUBSCRIBING;
            subscribeToNotifications();
        }
        //FAST COMMUNICATIONS REQUIRED SECTION
        else if (mSyncFastCommunications) {
            mSyncState = SyncState.SYNC_STATE_FAST_COMMUNICATIONS;
            requestFastCommunications();
        }

        //BLE writes require writePermission
        else if (mSyncTimerWrite){
            mSyncState = SyncState.SYNC_STATE_TIMER_WRITE;
            mTimerCharacteristic.setValue(bytesTimer);
            mGatt.writeCharacteristic(mTimerCharacteristic);
        }
        else if (mSyncChimeVibration) {
            mSyncState = SyncState.SYNC_STATE_CHIME_VIBRATION;
            mChimePlayCharacteristic.setValue(bytesPlayChime);
            mGatt.writeCharacteristic(mChimePlayCharacteristic);
        }

        else if (mSyncBattery) {
            mSyncState = SyncState.SYNC_STATE_BATTERY;
            readBatteryLevel();
        } else if (mSyncTime) {
            mSyncState = SyncState.SYNC_STATE_TIME;
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            writeClockTime(alarmBox.hasLCD(), mEraseData);
        } else if (mSyncDST) {
            mSyncState = SyncState.SYNC_STATE_DST;
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            writeDst(alarmBox.hasLCD(), alarmBox.isDstEnabled());
        } else if (mSyncAlarms) {
            mSyncState = SyncState.SYNC_STATE_ALARM;
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            // Restarts at the first alarm; writeSuccessful then walks through the rest.
            mAlarmSyncPosition = 0;
            writeAlarms(alarmBox.getAlarmSyncArray(), alarmBox.hasLCD());
        } else if (mSyncAlarmStatus) {
            mSyncState = SyncState.SYNC_STATE_ALARM_STATUS;
            requestAlarmStatus();
        } else if (mSyncAlarmSettings) {
            mSyncState = SyncState.SYNC_STATE_ALARM_SETTINGS;
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            writeAlarmSettings(alarmBox);
        } else if (mSyncConditionsCurrent) {
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_CURRENT;
            AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
            // Firmware reported as 2, 0, 0 gets the write request and a notified reply; every
            // other version is read directly.
            if(alarmBox.getFirmwareVersion(1) == 2 && alarmBox.getFirmwareVersion(2) == 0 &&
                    alarmBox.getFirmwareVersion(3) == 0) {
                requestConditionsCurrent(false);
            } else {
                requestConditionsCurrent(true);
            }
        } else if (mSyncConditionsData) {
            mSyncState = SyncState.SYNC_STATE_CONDITIONS_LOG;
            // Resets the batch counter so that the first request for more comes after six records
            // of this sync.
            mConditionsReceived = 0;
            startConditionsDataSync();
        } else if (mSyncTimer) {
            mSyncState = SyncState.SYNC_STATE_TIMER;
            requestTimerPosition();
        } else if (mSyncAlarmCancel){
            // Cancel and snooze write different single bytes to the trigger characteristic, and
            // either completion clears both flags in writeSuccessful.
            mSyncState = SyncState.SYNC_STATE_ALARM_TRIGGER;
            byte[] array = {0x55};
            mAlarmTriggerCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mAlarmTriggerCharacteristic);
        } else if (mSyncAlarmSnooze){
            mSyncState = SyncState.SYNC_STATE_ALARM_TRIGGER;
            byte[] array = {0x35};
            mAlarmTriggerCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mAlarmTriggerCharacteristic);
        } else if (mSyncTimerCancel){
            mSyncState = SyncState.SYNC_STATE_TIMER_CANCEL;
            byte[] array = {0x55};
            mTimerPositionCharacteristic.setValue(array);
            mGatt.writeCharacteristic(mTimerPositionCharacteristic);
        } else {
            mSyncState = SyncState.SYNC_STATE_IDLE;
            syncSuccessful();
            return;
        }
        mListener.onStartNextSync(address);
    }

    /**
     * Does not start a step itself. It marks a step as pending and asks the listener, which is
     * expected to call startNextSyncCleared when writing is allowed.
     */
    private void startNextSync(){
        mWritePending = true;
        mListener.checkWritePermission(address); //mWritePending is set to false in startNextSyncCleared
    }

    /**
     * Runs on every successful connect. It sets flags for discovery, subscription, battery, time,
     * DST, alarms, settings and timer. Alarm status is added unless the firmware reports 2, 0, 0,
     * and both conditions steps are added only for boxes with temperature and humidity. Flags set
     * earlier by start*Sync calls stay set and run in their place in the order, and the chain
     * starts 100 ms later through the permission check.
     */
    public void startFullSync() {
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        // The box was deleted while a connection attempt was pending: drop the link it made.
        if (alarmBox == null) { disconnect(); return; }
        mSyncDiscoverServices = true;
        mSyncSubscribe = true;
        mSyncBattery = true;
        mSyncTime = true;
        mSyncDST = true;
        mSyncAlarms = true;
        mSyncAlarmSettings = true;

        if(alarmBox.getFirmwareVersion(1) != 2 || alarmBox.getFirmwareVersion(2) != 0 ||
                alarmBox.getFirmwareVersion(3) != 0) {
            mSyncAlarmStatus = true;
        }

        mSyncTimer = true;
        mTimeoutRetry = 0;

        if (alarmBox.hasTemperatureHumidity()){
            mSyncConditionsCurrent = true;
            mSyncConditionsData = true;
        }
        handler.postDelayed(rStartNextSync, 100);
    }

    /**
     * Like the other start*Sync methods, it only sets flags. When the device is IDLE it also
     * starts the chain; otherwise the running chain reaches these flags on a later pass. Fast
     * discovery runs before the alarm writes.
     */
    public void startAlarmSync(){
        mSyncDiscoverServicesFast = true;
        mSyncAlarms = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * Resends DST as well as the settings, and the DST step comes first in startNextSyncCleared's
     * order.
     */
    public void startAlarmSettingsSync(){
        mSyncDiscoverServicesFast = true;
        mSyncDST = true;
        mSyncAlarmSettings = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * The fast-communications flag outranks every other step after discovery and subscription.
     */
    public void startFastConnectionSync(){
        mSyncDiscoverServicesFast = true;
        mSyncFastCommunications = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * A complete pass through the flags also resets the reconnect counter.
     */
    private void syncSuccessful() {
        mRetryAttempts = 0;
        mListener.onSyncSuccessful(address);
    }

    /**
     * Asks for the whole log when nothing is stored for this box, and otherwise only for records
     * after the newest stored timestamp. Example: a stored 1388534656000 ms becomes 1388534656 s,
     * and the request asks for records after 256 s past the device base. For firmware with major
     * version 2 and minor at most 0, a timestamp between local 1 January 2016 and 1 January 2017
     * moves the request two days later.
     */
    private void startConditionsDataSync() {
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        long lastTimestamp = AlarmBoxManager.get(mContext).getLastTimestampForConditionsLog(alarmBox.getAddress());
        Log.d(TAG, "lastTimestamp: " + lastTimestamp);
        if (lastTimestamp == 0) {
            requestConditionsDataAll();
        } else {
            //Get Timestamps for DST lower and upper boundaries
            Calendar cal1 = Calendar.getInstance();
            cal1.set(2016, Calendar.JANUARY, 1, 0, 0, 0);
            Calendar cal2 = Calendar.getInstance();
            cal2.set(2017, Calendar.JANUARY, 1, 0, 0, 0);
            long timestampDSTlower = cal1.getTime().getTime() / 1000;
            long timestampDSTupper = cal2.getTime().getTime() / 1000;
            String[] versions = alarmBox.getFirmwareVersion().split("\\.");

            lastTimestamp /= 1000;
            long timestampRequest = lastTimestamp - SECONDS_JAN_1_2014;

            if ((Integer.valueOf(versions[0]) == 2) &&
                    (Integer.valueOf(versions[1]) <= 0) &&
                    (lastTimestamp >= timestampDSTlower) &&
                    (lastTimestamp < timestampDSTupper)) {
                timestampRequest += SECONDS_TWO_DAYS;
            }
            requestConditionsDataAfter(timestampRequest);
        }
    }

    /**
     * Stages the chime and vibration bytes for the chime step. No discovery is requested before
     * it.
     */
    public void startPlayChimeVibrationDemoSync(int chimeId, int chimeVol, int vibrationId, int vibrationStrength){
        bytesPlayChime[0] = ByteConversion.createByteForUpperAndLowerInt(chimeId, chimeVol);
        bytesPlayChime[1] = ByteConversion.createByteForUpperAndLowerInt(vibrationId, vibrationStrength);
        mSyncChimeVibration = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * Restarts from the full duration with run flag 1, then the duration as hours, minutes and
     * seconds, so 3725 s gives 1, 2, 5. It also stages a chime and vibration write built from
     * zeros, which runs right after the timer write in the step order.
     */
    public void startTimerRestartSync(){
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        TimerObject timer = alarmBox.getTimer();
        int hours = (int) (timer.timerDuration / 3600);
        int min = (int) ((timer.timerDuration / 60) % 60);
        int sec = (int) (timer.timerDuration % 60);

        bytesTimer[0] = 1;
        bytesTimer[1] = (byte) hours;
        bytesTimer[2] = (byte) min;
        bytesTimer[3] = (byte) sec;
        bytesTimer[4] = ByteConversion.createByteForUpperAndLowerInt(timer.chimeId, timer.chimeVolume);
        bytesTimer[5] = ByteConversion.createByteForUpperAndLowerInt(timer.vibrationId, timer.vibrationStrength);
        mSyncTimerWrite = true;

        bytesPlayChime[0] = ByteConversion.createByteForUpperAndLowerInt(0, 0);
        bytesPlayChime[1] = ByteConversion.createByteForUpperAndLowerInt(0, 0);
        mSyncChimeVibration = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * Uses the same layout as a restart but takes timerDurationRemaining, so the timer continues
     * from where it stopped.
     */
    public void startTimerResumeSync() {
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        TimerObject timer = alarmBox.getTimer();
        int hours = (int) (timer.timerDurationRemaining / 3600);
        int min = (int) ((timer.timerDurationRemaining / 60) % 60);
        int sec = (int) (timer.timerDurationRemaining % 60);
        bytesTimer[0] = 1;
        bytesTimer[1] = (byte) hours;
        bytesTimer[2] = (byte) min;
        bytesTimer[3] = (byte) sec;
        bytesTimer[4] = ByteConversion.createByteForUpperAndLowerInt(timer.chimeId, timer.chimeVolume);
        bytesTimer[5] = ByteConversion.createByteForUpperAndLowerInt(timer.vibrationId, timer.vibrationStrength);
        mSyncTimerWrite = true;

        bytesPlayChime[0] = ByteConversion.createByteForUpperAndLowerInt(0, 0);
        bytesPlayChime[1] = ByteConversion.createByteForUpperAndLowerInt(0, 0);
        mSyncChimeVibration = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }
    /**
     * Writes run flag 0 with the remaining time and stages no chime write.
     */
    public void startTimerResetStopSync(){
        AlarmBox alarmBox = AlarmBoxManager.get(mContext).getAlarmBox(address);
        TimerObject timer = alarmBox.getTimer();
        int hours = (int) (timer.timerDurationRemaining / 3600);
        int min = (int) ((timer.timerDurationRemaining / 60) % 60);
        int sec = (int) (timer.timerDurationRemaining % 60);
        bytesTimer[0] = 0;
        bytesTimer[1] = (byte) hours;
        bytesTimer[2] = (byte) min;
        bytesTimer[3] = (byte) sec;
        bytesTimer[4] = ByteConversion.createByteForUpperAndLowerInt(timer.chimeId, timer.chimeVolume);
        bytesTimer[5] = ByteConversion.createByteForUpperAndLowerInt(timer.vibrationId, timer.vibrationStrength);
        mSyncTimerWrite = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }
    /**
     * Writes all six bytes as zero. Like the other timer writes, it asks for no discovery first.
     */
    public void startTimerStopSync(){
        bytesTimer[0] = 0;
        bytesTimer[1] = 0;
        bytesTimer[2] = 0;
        bytesTimer[3] = 0;
        bytesTimer[4] = 0;
        bytesTimer[5] = 0;
        mSyncTimerWrite = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }

    }

    /**
     * Fast discovery runs first, then the cancel write to the trigger characteristic, whose
     * completion clears both the cancel and snooze flags.
     */
    public void startSilenceAlarmSync(){
        mSyncDiscoverServicesFast = true;
        mSyncAlarmCancel = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * Snooze shares the trigger characteristic and the ALARM_TRIGGER state with cancel, and cancel
     * runs first if both are pending.
     */
    public void startSnoozeAlarmSync(){
        mSyncDiscoverServicesFast = true;
        mSyncAlarmSnooze = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }

    /**
     * The timer cancel writes to the timer-position characteristic under the TIMER_CANCEL state,
     * which is how writeSuccessful tells it apart from a position request.
     */
    public void startSilenceTimerSync(){
        mSyncDiscoverServicesFast = true;
        mSyncTimerCancel = true;
        if (mSyncState == SyncState.SYNC_STATE_IDLE) {
            startNextSync();
        }
    }


    //Connection state
    public boolean isConnected(){
        // Asks the system for all connected GATT devices and compares addresses ignoring case, so
        // the answer reflects the system's link rather than mSyncState.
        List<BluetoothDevice> list = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
        for(BluetoothDevice d: list){
            if(d.getAddress().equalsIgnoreCase(address)){
                return true;
            }
        }
        return false;
    }

    //Error handlers
    private void discoveryTimeout() {
        // Once discovery has succeeded, nothing happens. Otherwise the disconnect is marked
        // unintentional, so the callback reconnects.
        if (!mCompletedDiscovery) {
            Log.d(TAG, address + " TIMEOUT: disconnecting");
            mIntentionalDisconnect = false;
            mGatt.disconnect();
            mSyncState = SyncState.SYNC_STATE_DISCONNECTED;
        }
    }

    private void dataRequestTimeout() {
        // Up to five times, the current step is restarted directly through startNextSyncCleared,
        // which starts whichever flag is still first. After that the link is dropped as
        // unintentional and the retry path reconnects. Timer, alarm-trigger and current-conditions
        // replies and startFullSync reset the count.
        if (mTimeoutRetry < 5) {
            mTimeoutRetry++;
            startNextSyncCleared();
        } else {
            mIntentionalDisconnect = false;
            mGatt.disconnect();
        }
    }
}
