/*
 * Runs one full BLE sync between the app's BleDevice and a StandInAlarmClock on Robolectric's
 * Bluetooth shadows, then checks that state moved both ways. The clock is built and powered on
 * first. An advert captured from an LE scan then seeds the AlarmBox, which is edited and
 * registered with AlarmBoxManager before BleDevice connects. The paused main looper is run for 30
 * seconds of virtual time so the posted GATT callbacks play out. Afterwards the clock must hold
 * the app's access code, time, alarms and settings, and the app must hold the clock's battery,
 * conditions and log.
 */
package com.selvarel.android.tcl_alarm.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.ble.parser.AlarmBoxAdvObject;
import com.selvarel.android.tcl_alarm.database.ConditionDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceSyncTest {

    @Test
    public void fullSyncLeavesClockAndAppHoldingEachOthersState() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The clock's advert runnable only advertises while the adapter is enabled, so without
        // this no advert would reach the scan below.
        shadowOf(adapter).setEnabled(true);
        // A BLE Alarm Clock (LCD, sensors), firmware 2.1.0, with eight hourly log records.
        StandInAlarmClock clock = new StandInAlarmClock("C4:BE:84:5A:87:10", 2, 2, 1, 0, true);
        clock.setBatteryLevel(76);
        clock.setConditions(22.5, 41);
        // Truncating to a whole hour and stepping back eight hours keeps every record in the past:
        // at 14:25, first is 06:00 and the last record is 13:00.
        long hour = 3600000L, first = new Date().getTime() / hour * hour - 8 * hour;
        // Record i has 20.0 + i/2 °C and 40 + i % humidity, so the last one (i = 7) is 23.5 °C and
        // 47 %, as the log assertions expect.
        for (int i = 0; i < 8; i++) clock.addLogRecord(first + i * hour, 20.0 + i / 2.0, 40 + i);
        clock.powerOn();

        // The box is made from the clock's advert, as the pairing popup makes it.
        List<byte[]> adverts = new ArrayList<>();
        adapter.startLeScan((d, rssi, record) -> adverts.add(record));
        // powerOn only posted the advert runnable, and idling runs it once, so each registered
        // LeScanCallback receives the scan record.
        shadowOf(getMainLooper()).idle();
        AlarmBox box = new AlarmBox(new AlarmBoxAdvObject(clock.getDevice(), adverts.get(0)));
        // Index 1 is the second alarm, which the clock keeps under number 2. Setting days 1 and 3
        // gives the days byte 0x0A (2 + 8) checked below.
        AlarmObject alarm = box.getAlarms().get(1);
        alarm.alarmOn = true;
        alarm.alarmHour = 6;
        alarm.alarmMin = 45;
        alarm.alarmDays[1] = alarm.alarmDays[3] = true;
        box.mSnoozeDuration = 9;
        box.mTimeFormat24 = true;
        AlarmBoxManager.get(context).addAlarmBox(box);

        // As BleSyncService.updateArrayList creates it; the callback grants the sync slot as the service does.
        BleDevice device = new BleDevice(context, box.getAddress(), adapter.getRemoteDevice(box.getAddress()), box.getAccessCode());
        Listener listener = new Listener(device);
        device.setBleDeviceCallback(listener);
        device.connect();
        // connect() only starts the exchange, and every clock reply is posted to the main looper.
        // Idling for 30 virtual seconds lets connection, discovery, subscriptions, writes and log
        // reads finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));

        // An idle state together with synced shows that the sync ran through to onSyncSuccessful.
        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, device.mSyncState);
        assertTrue(listener.synced);
        // The clock holds the app's access code, time, alarms and settings.
        assertEquals(box.getAccessCode(), clock.getAccessCode());
        LocalDateTime now = LocalDateTime.ofInstant(new Date().toInstant(), ZoneId.systemDefault());
        // The clock's time runs on the looper's virtual uptime, which idleFor moved 30 seconds,
        // while now is wall time, hence the 60-second tolerance.
        assertTrue(clock.getTime() + " vs " + now, Math.abs(Duration.between(clock.getTime(), now).getSeconds()) < 60);
        assertNotNull(clock.getDst());
        assertEquals(5, clock.getAlarms().size());
        // The layout is [number, on, hour, minute, days, chime, vibration]: alarm 2 is on at 06:45
        // on days 0x0A.
        assertArrayEquals(new byte[]{2, 1, 6, 45, 0x0A, 0x03, 0x03}, clock.getAlarm(2));
        assertArrayEquals(new byte[]{3, 0, 9, 0, 0, 0x03, 0x03}, clock.getAlarm(3)); // a default alarm, off
        // Byte 1 is the snooze duration of 9 set on the box above.
        assertArrayEquals(new byte[]{(byte) 0x83, 9, (byte) 0x83, 9, 1, 0x72}, clock.getAlarmSettings());
        // The app holds the clock's battery level, current conditions and log.
        assertEquals(76, box.getBatteryLevel());
        assertEquals(22.5, box.mCurrentTempC, 1e-9);
        assertEquals(41, box.mCurrentHumidity);
        ConditionDatabaseHelper.ConditionCursor log = AlarmBoxManager.get(context).queryConditionsAll(box.getAddress());
        assertEquals(8, log.getCount());
        // The last row must be record 7, at first + 7 h with 23.5 °C and 47 %.
        log.moveToLast();
        assertEquals(first + 7 * hour, log.getCondition().getTimestamp());
        assertEquals(23.5, log.getCondition().getTempC(), 1e-9);
        assertEquals(47, log.getCondition().getHumidity());
        log.close();
    }

    /** BleSyncService's callback, reduced to its sync slot: one device, so the slot is always free. */
    private static class Listener implements BleDevice.BleDeviceCallback {
        final BleDevice device;
        boolean synced;

        Listener(BleDevice device) { this.device = device; }

        /**
         * Granting the slot at once lets BleDevice go straight on with its sync.
         */
        @Override public void checkWritePermission(String address) { device.startNextSyncCleared(); }
        /**
         * This is the only callback the test observes; every other one does nothing.
         */
        @Override public void onSyncSuccessful(String address) { synced = true; }
        @Override public void onConnectionStateChange(String address, int status, int newState) {}
        @Override public void deviceUnlockResult(String address, boolean deviceUnlocked) {}
        @Override public void onServicesDiscovered(String address, int status) {}
        @Override public void onSubscriptionCompleted(String address) {}
        @Override public void onSyncFinished(String address) {}
        @Override public void onConnectionError(String address) {}
        @Override public void onBatteryLevelUpdate(String address) {}
        @Override public void onTimerPositionReceived(String address) {}
        @Override public void onTimerFinished(String address) {}
        @Override public void onTimerNotRunning(String address) {}
        @Override public void onConditionCurrentUpdated(String address) {}
        @Override public void onConditionLogReceived(String address) {}
        @Override public void onAlarmTriggerPopUpReceived(String address) {}
        @Override public void onAlarmTriggerCanceledOnUnit(String address) {}
        @Override public void onAlarmTriggerRefreshReceived(String address) {}
        @Override public void onStartNextSync(String address) {}
    }
}
