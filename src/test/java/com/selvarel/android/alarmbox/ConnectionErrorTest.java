/*
 * Covers the four ways a box screen ends with an error: the clock refuses the access code, the
 * link drops mid-sync, the connection never succeeds, or a request gets no reply. Each test drives
 * the clock into one of these states, then reads the DISCONNECTION_CODE extra the finishing screen
 * leaves in its result. It also checks whether the stored box survives. Where the screen was
 * opened from the device list, the result is handed back to the list and the alert message the
 * list shows is compared with a string resource.
 */
package com.selvarel.android.alarmbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** How a box screen ends when the clock refuses, drops, fails or stops answering. */
public class ConnectionErrorTest extends StandInTestBase {

    /**
     * Asserts the screen is finishing, then returns its disconnection code, or -1 if the result
     * has no such extra.
     */
    private static int code(ActivityController<AlarmBoxActivity> box) {
        assertTrue(box.get().isFinishing());
        return shadowOf(box.get()).getResultIntent().getIntExtra("DISCONNECTION_CODE", -1);
    }

    /** Opens the known box from the list; the clock is then left to act. */
    private ActivityController<AlarmBoxActivity> openFromList(ActivityController<DeviceListActivity> list) {
        // Only openChild's one-second idle runs here, so each test controls how far the connection
        // gets.
        clickRow(list.get(), R.id.list, 0);
        return openChild(list, AlarmBoxActivity.class);
    }

    private String listMessage(ActivityController<DeviceListActivity> list, ActivityController<AlarmBoxActivity> box) {
        closeChild(list, box);
        // Reads the newest alert dialog, which the list shows once it receives the box's result.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void refusedAccessCodeEndsWithCode3AndDropsTheNewBox() {
        pairAndLeave(LCD);
        String pairedCode = clock.getAccessCode();
        // The clock keeps its access code, but the phone loses its record of the box.
        manager().deleteAlarmBox(manager().getAlarmBox(ADDRESS)); // the phone forgot it, the clock did not
        addBoxFromAdvert();
        ActivityController<AlarmBoxActivity> box = openBox(true);
        // Code 3 is the refusal. The new box is then deleted, the link is closed, and the clock's
        // code is left as it was.
        assertEquals(3, code(box));
        assertNull(manager().getAlarmBox(ADDRESS));
        assertFalse(clock.isConnected());
        assertEquals(pairedCode, clock.getAccessCode());
    }

    @Test
    public void linkLostMidSyncEndsWithCode2() {
        pairAndLeave(VIBRATION);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ActivityController<AlarmBoxActivity> box = openFromList(list);
        // Steps the main looper one task at a time, so the link drops right after unlocking while
        // the sync is still running.
        while (!clock.isUnlocked()) {
            shadowOf(getMainLooper()).runOneTask();
        }
        clock.dropLink();
        idle(5);
        assertEquals(2, code(box));
        // Unlike a refusal, a lost link keeps the stored box.
        assertNotNull(manager().getAlarmBox(ADDRESS));
        assertEquals(app.getString(R.string.disconnection_error), listMessage(list, box));
    }

    @Test
    public void failedConnectionEndsWithCode1() {
        pairAndLeave(VIBRATION);
        clock.powerOff();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ActivityController<AlarmBoxActivity> box = openFromList(list);
        idle(31); // Android gives up on a direct connection with status 133
        assertEquals(1, code(box));
        assertEquals(app.getString(R.string.unable_connect_error), listMessage(list, box));
    }

    @Test
    public void unansweredRequestTimesOutWithCode1() {
        powerOnClock(VIBRATION);
        addBoxFromAdvert();
        ActivityController<AlarmBoxActivity> box = startBox(true);
        idle(1);
        List<BluetoothGatt> gatts = shadowOf(clock.getDevice()).getBluetoothGatts();
        // Swaps in an empty callback on the most recent GATT, so later replies are never delivered
        // to the app.
        shadowOf(gatts.get(gatts.size() - 1)).setGattCallback(new BluetoothGattCallback() {}); // the clock goes mute
        idle(7); // discovery 4 s after connecting, no reply within 2 s
        assertEquals(1, code(box));
        // The box was on its first connection, so the timeout removes it as well.
        assertNull(manager().getAlarmBox(ADDRESS));
    }
}
