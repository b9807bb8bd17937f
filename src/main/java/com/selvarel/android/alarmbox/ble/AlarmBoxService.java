package com.selvarel.android.alarmbox.ble;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.alarmBox.AlarmObject;
import com.selvarel.android.alarmbox.alarmBox.TimerObject;
import com.selvarel.android.tcl_alarm.ble.AlarmBoxUUID;
import com.selvarel.android.tcl_alarm.utilities.ByteConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTimeZone;

/**
 * Holds the one GATT connection of the alarmbox screens. It never syncs by itself: the screens
 * call one step at a time and go on when its broadcast arrives. Callbacks of an earlier
 * connection are ignored, so a dropped or closed link reports nothing more.
 */
public class AlarmBoxService extends Service {
    private final static String TAG = AlarmBoxService.class.getSimpleName();

    private final static String PREFIX = "com.selvarel.android.alarmbox.";
    private final static String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_SUBSCRIPTION_FINISHED = PREFIX + "ACTION_SUBSCRIPTION_FINISHED";
    private final static String ACTION_DEVICE_UNLOCKED = PREFIX + "ACTION_DEVICE_UNLOCKED";
    private final static String ACTION_DEVICE_LOCKED = PREFIX + "ACTION_DEVICE_LOCKED";
    private final static String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    private final static String ACTION_WRITE_SUCCESSFUL = PREFIX + "ACTION_WRITE_SUCCESSFUL";
    private final static String ACTION_ERROR = PREFIX + "ACTION_ERROR";
    private final static String ACTION_TIMER_POSITION_UPDATED = PREFIX + "ACTION_TIMER_POSITION_UPDATED";
    private final static String ACTION_CONDITIONS_CURRENT_RECEIVED = PREFIX + "ACTION_CONDITIONS_CURRENT_RECEIVED";
    private final static String ACTION_CONDITIONS_DATA_RECEIVED = PREFIX + "ACTION_CONDITIONS_DATA_RECEIVED";
    private final static String EXTRAS_CHAR_UUID = PREFIX + "CHAR_UUID";
    private final static String EXTRAS_DATA = PREFIX + "EXTRA_DATA";
    private final static String EXTRAS_CONDITIONS = "EXTRAS_CONDITIONS";

    public final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID;
    public final static UUID TIME_CHARACTERISTIC_UUID = AlarmBoxUUID.TIME_CHARACTERISTIC_UUID;
    public final static UUID NEXT_DST_CHARACTERISTIC_UUID = AlarmBoxUUID.NEXT_DST_CHARACTERISTIC_UUID;
    public final static UUID ALARM_CHARACTERISTIC_UUID = AlarmBoxUUID.ALARM_CHARACTERISTIC_UUID;
    public final static UUID ALARM_SETTINGS_CHARACTERISTIC_UUID = AlarmBoxUUID.ALARM_SETTINGS_CHARACTERISTIC_UUID;
    public final static UUID CURRENT_CHARACTERISTIC_UUID = AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID;
    public final static UUID CONDITIONS_DATA_CHARACTERISTIC_UUID = AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID;

    /**
     * Only these write acknowledgements are broadcast. The box screen starts its next step on any
     * acknowledgement, so LOCK, CCC, TIMEOUT and PLAY_CHIME writes stay silent.
     */
    private final static List<UUID> ACKNOWLEDGED = Arrays.asList(TIME_CHARACTERISTIC_UUID,
            NEXT_DST_CHARACTERISTIC_UUID, ALARM_CHARACTERISTIC_UUID, ALARM_SETTINGS_CHARACTERISTIC_UUID,
            CURRENT_CHARACTERISTIC_UUID, CONDITIONS_DATA_CHARACTERISTIC_UUID, AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID);

    /** Writes whose reply is a notification. */
    private final static List<UUID> REPLIED = Arrays.asList(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID,
            CURRENT_CHARACTERISTIC_UUID, CONDITIONS_DATA_CHARACTERISTIC_UUID);

    /** Milliseconds a request may take, as in BleDevice. */
    private final static int REQUEST_TIMEOUT = 2000;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    private GattCallback mGattCallback;
    private String mAddress;
    private boolean mConnected = false;
    private Handler handler;

    private final HashMap<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    /** The operation in flight first, then the waiting ones; one GATT operation at a time. */
    private final LinkedList<GattOperation> mOperations = new LinkedList<>();
    private boolean mOperationInFlight = false;
    private int mSubscriptionsPending = 0;
    private boolean mConditionsTransfer = false;
    /** LOCK, CURRENT or CONDITIONS_DATA while their reply, a notification, is still to come. */
    private UUID mAwaitedReply;

    /** Runs out when a GATT operation or an awaited notification does not come in time. */
    private final Runnable rRequestTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "request timed out");
            error();
        }
    };

    private static class GattOperation {
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] value; // null for a read
    }

    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        public AlarmBoxService getService() {
            return AlarmBoxService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Every screen calls this on each bind, so it only fetches the adapter once.
     */
    public boolean initialize() {
        if (handler == null) {
            handler = new Handler();
        }
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * True while the link to the last connected address is up, judged like BleDevice from the
     * system's list of connected GATT devices.
     */
    public boolean isConnected() {
        if (!mConnected || mGatt == null) {
            return false;
        }
        for (BluetoothDevice d : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
            if (d.getAddress().equalsIgnoreCase(mAddress)) {
                return true;
            }
        }
        return false;
    }

    public void connect(String address) {
        Log.d(TAG, "connect " + address);
        closeGatt();
        mAddress = address;
        GattCallback callback = new GattCallback();
        mGattCallback = callback;
        // The callback may run before connectGatt returns, so it also takes the gatt it is given.
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, callback);
        if (mGattCallback == callback && mGatt == null) {
            mGatt = gatt;
        }
    }

    /**
     * Drops the link without a broadcast; the caller already knows why it leaves.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect " + mAddress);
        closeGatt();
    }

    public boolean discoverServices() {
        if (mGatt == null) {
            return false;
        }
        handler.postDelayed(rRequestTimeout, REQUEST_TIMEOUT);
        return mGatt.discoverServices();
    }

    /**
     * Writes the CCC descriptors of LOCK, TIMER_POSITION, CURRENT and CONDITIONS_DATA one after
     * the other; value 1 enables notifications ({1, 0} is the CCC notification value).
     */
    public void subscribeToNotifications(char value) {
        UUID[] uuids = {AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID, AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID,
                CURRENT_CHARACTERISTIC_UUID, CONDITIONS_DATA_CHARACTERISTIC_UUID};
        for (UUID uuid : uuids) {
            BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(AlarmBoxUUID.CCC_UUID);
            if (descriptor != null && mGatt != null) {
                mGatt.setCharacteristicNotification(characteristic, value != 0);
                GattOperation operation = new GattOperation();
                operation.descriptor = descriptor;
                operation.value = new byte[]{(byte) value, 0};
                mSubscriptionsPending++;
                enqueue(operation);
            }
        }
        if (mSubscriptionsPending == 0) {
            broadcastUpdate(ACTION_SUBSCRIPTION_FINISHED);
        }
    }

    /**
     * The box answers with a LOCK notification, which is awaited like a reply.
     */
    public void writeLockSequence(byte[] lockCode) {
        request(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID, lockCode);
    }

    public void readBatteryLevel() {
        request(BATTERY_LEVEL_CHARACTERISTIC_UUID, null);
    }

    /**
     * The year is split into century and year within century, so 2024 becomes 20 and 24. LCD boxes
     * take an eighth byte, the erase-stored-data flag, always 0 here.
     */
    public void writeClockTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        byte[] array = {
                (byte) (year / 100),
                (byte) (year % 100),
                (byte) (cal.get(Calendar.MONTH) + 1), //0-based value
                (byte) cal.get(Calendar.DAY_OF_MONTH),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND),
                0, //Erase stored data
        };
        request(TIME_CHARACTERISTIC_UUID, Arrays.copyOf(array, hasLCD() ? 8 : 7));
    }

    /**
     * As BleDevice.writeDst with the LCD flag as sendGMTOffset: the next transition in 9 bytes, plus
     * the GMT offset byte on LCD boxes; without DST the offset byte alone, or a single zero.
     */
    public void writeDst(boolean dstEnabled) {
        boolean sendGMTOffset = hasLCD();
        DateTimeZone defaultZone = DateTimeZone.getDefault();
        long current = System.currentTimeMillis();
        int nowOffset = defaultZone.getOffset(current);
        byte[] array;
        if (dstEnabled && TimeZone.getDefault().useDaylightTime()) {
            array = new byte[sendGMTOffset ? 10 : 9];
            long next = defaultZone.nextTransition(current);
            // A transition reported at this same instant is skipped, so the bytes describe a
            // future change.
            if (next == current) next = defaultZone.nextTransition(++next);
            int nextOffset = defaultZone.getOffset(next);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(next));
            int year = cal.get(Calendar.YEAR);
            array[0] = (byte) (year / 100);
            array[1] = (byte) (year % 100);
            array[2] = (byte) (cal.get(Calendar.MONTH) + 1); //0-based value
            array[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
            // The wall-clock hour before the change, e.g. a spring-forward shown as 03:00 is sent
            // as hour 2.
            array[4] = (byte) (cal.get(Calendar.HOUR_OF_DAY) - ((nextOffset - nowOffset) / 3600000));
            array[5] = (byte) cal.get(Calendar.MINUTE);
            array[6] = (byte) cal.get(Calendar.SECOND);
            // Size of the change in minutes and its direction, 1 when the offset grows.
            array[7] = (byte) Math.abs((nextOffset - nowOffset) / 60000);
            array[8] = (byte) (nextOffset > nowOffset ? 1 : 0);
        } else {
            array = new byte[1];
        }
        if (sendGMTOffset) {
            //Current GMT offset in half hours, shifted by 24
            array[array.length - 1] = (byte) (nowOffset / 1800000 + 24);
        }
        request(NEXT_DST_CHARACTERISTIC_UUID, array);
    }

    /**
     * Sends alarm 0, or one all-zero record for an empty list; the screen sends the others one per
     * acknowledgement through writeAlarmNum.
     */
    public void writeAlarms(ArrayList<AlarmObject> alarmArray, boolean hasLCD) {
        if (alarmArray.size() == 0) {
            request(ALARM_CHARACTERISTIC_UUID, new byte[7]);
        } else {
            writeAlarmNum(0, alarmArray, hasLCD);
        }
    }

    public void writeAlarmNum(int alarmNumToWrite, ArrayList<AlarmObject> alarmArray, boolean hasLCD) {
        AlarmObject currentAlarm = alarmArray.get(alarmNumToWrite);
        // Alarm numbers on the box start at 1. Byte 1 is the on/off state on LCD boxes and the
        // alarm count on others.
        byte[] array = {
                (byte) (alarmNumToWrite + 1), //Alarm Number
                (byte) (hasLCD ? (currentAlarm.alarmOn ? 1 : 0) : alarmArray.size()),
                (byte) currentAlarm.alarmHour, //Alarm Hour
                (byte) currentAlarm.alarmMin, //Alarm Minute
                ByteConversion.createByteForAlarmDays(currentAlarm.alarmDays),
                ByteConversion.createByteForUpperAndLowerInt(currentAlarm.chimeId, currentAlarm.chimeVolume), //CHIME
                ByteConversion.createByteForUpperAndLowerInt(currentAlarm.vibrationId, currentAlarm.vibrationStrength), //VIBRATION
        };
        request(ALARM_CHARACTERISTIC_UUID, array);
    }

    public void writeAlarmSettings(AlarmBox alarmBox) {
        byte[] array = {
                ByteConversion.createByteForBoolAndLowerValue(alarmBox.mSnoozeEnabled, alarmBox.mSnoozeMax), //SNOOZE
                (byte) alarmBox.mSnoozeDuration, //SNOOZE
                ByteConversion.createByteForBoolAndLowerValue(alarmBox.mAutoSnoozeEnabled, alarmBox.mAutoSnoozeMax), //AUTO SNOOZE
                (byte) alarmBox.mSnoozeDuration, //AUTOSNOOZE Interval repeat
                (byte) alarmBox.mAutoSnoozeTimeout, //AUTOSNOOZE Timeout
                ByteConversion.createByteForBool4AndInt(alarmBox.mScrollView, alarmBox.mTempUnitsC,
                        alarmBox.mTimeFormat24, alarmBox.mDateFormatMD, alarmBox.mBacklightBrightness) //ALARMOPTIONS
        };
        request(ALARM_SETTINGS_CHARACTERISTIC_UUID, array);
    }

    /**
     * The box answers the write of 1 with a CURRENT notification, which is awaited like a reply.
     */
    public void requestConditionsCurrent() {
        request(CURRENT_CHARACTERISTIC_UUID, new byte[]{0x01});
    }

    /**
     * The first call of a transfer asks for all records (2), later ones for more (0x0A). The
     * record with month 0 ends the transfer.
     */
    public void requestConditionsData() {
        request(CONDITIONS_DATA_CHARACTERISTIC_UUID, new byte[]{(byte) (mConditionsTransfer ? 0x0A : 0x02)});
        mConditionsTransfer = true;
    }

    public void requestFastCommunications() {
        request(AlarmBoxUUID.TIMEOUT_CHARACTERISTIC_UUID, new byte[]{0x02});
    }

    /**
     * All zeros stops a demo. Screens call this from onPause, so it does nothing without a link.
     */
    public void playChimeVibrationDemo(int chimeId, int chimeVol, int vibrationId, int vibrationStrength) {
        request(AlarmBoxUUID.PLAY_CHIME_CHARACTERISTIC_UUID, new byte[]{
                ByteConversion.createByteForUpperAndLowerInt(chimeId, chimeVol),
                ByteConversion.createByteForUpperAndLowerInt(vibrationId, vibrationStrength)});
    }

    public void startTimer(TimerObject timer) {
        writeTimer(1, timer);
    }

    public void stopTimer() {
        request(AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID, new byte[6]);
    }

    public void resetTimerStopped(TimerObject timer) {
        writeTimer(0, timer);
    }

    /**
     * [run, h, m, s, chime, vibration] from the remaining seconds, e.g. 3723 s gives 1, 2, 3.
     */
    private void writeTimer(int run, TimerObject timer) {
        long remaining = timer.timerDurationRemaining;
        request(AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID, new byte[]{
                (byte) run,
                (byte) (remaining / 3600),
                (byte) ((remaining / 60) % 60),
                (byte) (remaining % 60),
                ByteConversion.createByteForUpperAndLowerInt(timer.chimeId, timer.chimeVolume),
                ByteConversion.createByteForUpperAndLowerInt(timer.vibrationId, timer.vibrationStrength)});
    }

    private boolean hasLCD() {
        AlarmBox alarmBox = AlarmBoxManager.get(this).getAlarmBox(mAddress);
        return alarmBox != null && alarmBox.hasLCD();
    }

    //OPERATION QUEUE
    /**
     * Queues a write, or a read when value is null. A request for a characteristic that already
     * has one in flight or waiting is refused: a screen that repeats its current step (as the box
     * screen does on a timer report) must not send it twice.
     */
    private synchronized void request(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        if (mGatt == null || characteristic == null) {
            Log.d(TAG, "no link for " + uuid);
            return;
        }
        for (GattOperation waiting : mOperations) {
            if (waiting.characteristic == characteristic) {
                Log.d(TAG, "refused, already requested: " + uuid);
                return;
            }
        }
        GattOperation operation = new GattOperation();
        operation.characteristic = characteristic;
        operation.value = value;
        enqueue(operation);
    }

    private synchronized void enqueue(GattOperation operation) {
        mOperations.add(operation);
        if (!mOperationInFlight) {
            nextOperation();
        }
    }

    /**
     * The timeout is armed before the request goes out, because its callback may come at once.
     */
    private synchronized void nextOperation() {
        GattOperation operation = mOperations.peek();
        if (operation == null || mGatt == null) {
            return;
        }
        mOperationInFlight = true;
        if (operation.characteristic != null && REPLIED.contains(operation.characteristic.getUuid())) {
            mAwaitedReply = operation.characteristic.getUuid();
        }
        handler.removeCallbacks(rRequestTimeout);
        handler.postDelayed(rRequestTimeout, REQUEST_TIMEOUT);
        boolean started;
        if (operation.descriptor != null) {
            operation.descriptor.setValue(operation.value);
            started = mGatt.writeDescriptor(operation.descriptor);
        } else if (operation.value == null) {
            started = mGatt.readCharacteristic(operation.characteristic);
        } else {
            operation.characteristic.setValue(operation.value);
            started = mGatt.writeCharacteristic(operation.characteristic);
        }
        if (!started && mOperations.peek() == operation) {
            Log.w(TAG, "request not sent");
            error();
        }
    }

    /**
     * Ends the operation in flight. Replies awaited as notifications (LOCK, CURRENT and the log
     * records) keep the timeout running.
     */
    private synchronized void operationDone() {
        mOperations.poll();
        mOperationInFlight = false;
        handler.removeCallbacks(rRequestTimeout);
        if (mAwaitedReply != null) {
            handler.postDelayed(rRequestTimeout, REQUEST_TIMEOUT);
        }
        nextOperation();
    }

    /**
     * An awaited reply came; the timeout of an operation in flight stays.
     */
    private synchronized void replyReceived(boolean more) {
        mAwaitedReply = more ? mAwaitedReply : null;
        if (!mOperationInFlight) {
            handler.removeCallbacks(rRequestTimeout);
            if (more) {
                handler.postDelayed(rRequestTimeout, REQUEST_TIMEOUT);
            }
        }
    }
    //END OPERATION QUEUE

    /**
     * A failed request or connection: the link is dropped and the screens told. No disconnection
     * broadcast follows.
     */
    private void error() {
        closeGatt();
        broadcastUpdate(ACTION_ERROR);
    }

    private synchronized void closeGatt() {
        if (handler != null) {
            handler.removeCallbacks(rRequestTimeout);
        }
        mOperations.clear();
        mOperationInFlight = false;
        mSubscriptionsPending = 0;
        mConditionsTransfer = false;
        mAwaitedReply = null;
        mCharacteristics.clear();
        mConnected = false;
        mGattCallback = null;
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        /** Callbacks of a connection that was since closed or replaced are ignored. */
        private boolean current(BluetoothGatt gatt) {
            if (mGattCallback != this) {
                return false;
            }
            if (mGatt == null) {
                mGatt = gatt;
            }
            return true;
        }

        /** A request of the current connection that failed drops the link with an error. */
        private boolean succeeded(BluetoothGatt gatt, int status) {
            if (current(gatt) && status != BluetoothGatt.GATT_SUCCESS) {
                error();
            }
            return current(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!current(gatt)) return;
            Log.i(TAG, mAddress + " connection state: " + status + " " + newState);
            // A link that was up and drops is a disconnection whatever the status (a lost link
            // reports 8); a connection that fails before it is up is an error.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
            } else if (mConnected && newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeGatt();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                error();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!current(gatt)) return;
            handler.removeCallbacks(rRequestTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        mCharacteristics.put(characteristic.getUuid(), characteristic);
                    }
                }
            }
            // Without the lock nothing can be unlocked, so that counts as a failed discovery.
            if (mCharacteristics.containsKey(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered ERROR: " + status);
                error();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!succeeded(gatt, status)) return;
            UUID uuid = characteristic.getUuid();
            operationDone();
            if (ACKNOWLEDGED.contains(uuid)) {
                final Intent intent = new Intent(ACTION_WRITE_SUCCESSFUL);
                intent.putExtra(EXTRAS_CHAR_UUID, uuid);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!succeeded(gatt, status)) return;
            byte[] value = characteristic.getValue();
            operationDone();
            if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRAS_CHAR_UUID, characteristic.getUuid());
                intent.putExtra(EXTRAS_DATA, value);
                sendBroadcast(intent);
            } else if (characteristic.getUuid().equals(CURRENT_CHARACTERISTIC_UUID)) {
                conditionsCurrentReceived(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!current(gatt)) return;
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (uuid.equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)) {
                replyReceived(false);
                final int receivedCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.d(TAG, mAddress + " lock update:" + receivedCode);
                broadcastUpdate(receivedCode == 1 ? ACTION_DEVICE_UNLOCKED : ACTION_DEVICE_LOCKED);
            } else if (uuid.equals(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID) && value.length >= 4) {
                final Intent intent = new Intent(ACTION_TIMER_POSITION_UPDATED);
                intent.putExtra("timerHour", (int) value[0]);
                intent.putExtra("timerMin", (int) value[1]);
                intent.putExtra("timerSec", (int) value[2]);
                intent.putExtra("timerRunning", value[3] == 1);
                sendBroadcast(intent);
            } else if (uuid.equals(CURRENT_CHARACTERISTIC_UUID)) {
                conditionsCurrentReceived(value);
            } else if (uuid.equals(CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
                // Every record restarts the wait; the one with month 0 ends the transfer.
                boolean more = value.length > 1 && value[1] != 0;
                mConditionsTransfer = more;
                replyReceived(more);
                final Intent intent = new Intent(ACTION_CONDITIONS_DATA_RECEIVED);
                intent.putExtra(EXTRAS_CONDITIONS, value);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!succeeded(gatt, status)) return;
            mSubscriptionsPending--;
            if (mSubscriptionsPending == 0) {
                broadcastUpdate(ACTION_SUBSCRIPTION_FINISHED);
            }
            operationDone();
        }
    }

    private void conditionsCurrentReceived(byte[] value) {
        replyReceived(false);
        final Intent intent = new Intent(ACTION_CONDITIONS_CURRENT_RECEIVED);
        intent.putExtra(EXTRAS_CONDITIONS, value);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }
}
