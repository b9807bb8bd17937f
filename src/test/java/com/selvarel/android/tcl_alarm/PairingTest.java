/*
 * Tests of pairing a clock through the scan popup opened from the device list's last row.
 * pairFromPopup expects the popup to list exactly one clock and taps it; a dialog may then ask
 * whether to keep the clock's data, and open starts AlarmBoxActivity, whose sync is checked on the
 * clock and on the stored AlarmBox. The cases cover a new clock, keeping or erasing a clock's log,
 * restoring or replacing the box of a clock paired before, scanning only while the list is
 * resumed, and replacing the oldest box when four are stored.
 */
package com.selvarel.android.tcl_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Pairing a clock from the device list's scan popup. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest extends TclAppHarness {

    @Test
    public void newClockIsPairedSyncedAndOpened() {
        StandInAlarmClock clock = clock(2, false);
        clock.setBatteryLevel(55);
        ActivityController<DeviceListActivity> list = deviceList();
        pairFromPopup(list);
        ActivityController<AlarmBoxActivity> screen = open(list, AlarmBoxActivity.class);
        // Fifteen seconds let the first sync write the box's access code, the time, five alarms
        // and the alarm settings to the clock, and read back its battery level of 55.
        idle(15);

        assertTrue(clock.isUnlocked());
        assertEquals(box().getAccessCode(), clock.getAccessCode());
        assertNotNull(clock.getTime());
        assertEquals(5, clock.getAlarms().size());
        assertNotNull(clock.getAlarmSettings());
        assertEquals(55, box().getBatteryLevel());
        // The latest dialog is the pairing dialog, which must have closed once the sync ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the pairing dialog
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void popupScansOnlyWhileTheListIsInFront() {
        ActivityController<DeviceListActivity> list = deviceList();
        ListView rows = list.get().findViewById(R.id.list);
        // Tapping the last row opens the popup; once the list pauses, no LE scan callbacks may
        // remain registered on the adapter.
        tapRow(rows, rows.getAdapter().getCount() - 1);
        idle(2);
        list.pause();
        idle(3);
        assertTrue(shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).getLeScanCallbacks().isEmpty());

        list.resume();
        // The clock is powered on only after resume, so finding it in the popup within two seconds
        // shows that scanning restarted.
        clock(2, false); // switched on once the user is back
        idle(2);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(1, ((ListView) popup.getContentView().findViewById(R.id.popup_scanner_listView)).getAdapter().getCount());
    }

    /** Pairs through the popup, answers its dialog with the given button and lets the box screen sync. */
    private static ActivityController<AlarmBoxActivity> pairAnswering(ActivityController<DeviceListActivity> list, int button) {
        pairFromPopup(list);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle(1);
        ActivityController<AlarmBoxActivity> screen = open(list, AlarmBoxActivity.class);
        // Twenty seconds let the first sync of the box screen finish.
        idle(20);
        return screen;
    }

    private static int storedConditions() {
        // Counts the condition rows stored for ADDRESS, that is, the log records the app received.
        return boxes().queryConditionsAll(ADDRESS).getCount();
    }

    @Test
    public void clockWithLogKeepsIt() {
        // A type-2 clock that logs data, with two records one and two hours old; keeping the log
        // leaves both on the clock and stores both in the app.
        StandInAlarmClock clock = clock(2, true);
        long now = System.currentTimeMillis();
        clock.addLogRecord(now - 7200000, 22.5, 40);
        clock.addLogRecord(now - 3600000, 23.0, 41);
        pairAnswering(deviceList(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, clock.getLogSize());
        assertEquals(2, storedConditions());
    }

    @Test
    public void clockWithLogErasesItOnce() {
        StandInAlarmClock clock = clock(2, true);
        clock.addLogRecord(System.currentTimeMillis() - 7200000, 22.5, 40);
        ActivityController<DeviceListActivity> list = deviceList();
        // The negative answer empties the clock's log and stores nothing in the app.
        ActivityController<AlarmBoxActivity> screen = pairAnswering(list, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, clock.getLogSize());
        assertEquals(0, storedConditions());
        pressBack(screen);
        close(screen, list);

        // Records the clock logs later reach the app at the next connection.
        clock.addLogRecord(System.currentTimeMillis() - 60000, 21.0, 39);
        // Dropping the link forces a reconnect, whose sync stores the new record, so exactly one
        // row is stored.
        clock.dropLink();
        idle(20);
        assertTrue(clock.isUnlocked());
        assertEquals(1, storedConditions());
    }

    /** A clock paired before, then reset: it advertises as unpaired when the list starts. */
    private static ActivityController<AlarmBoxActivity> pairPreviouslyPaired(StandInAlarmClock clock, int button) {
        // The list starts before the clock is powered on, so the stored box is known but has not
        // connected yet.
        ActivityController<DeviceListActivity> list = deviceList();
        clock.powerOn();
        return pairAnswering(list, button);
    }

    @Test
    public void previouslyPairedClockIsRestored() {
        StandInAlarmClock clock = new StandInAlarmClock(ADDRESS, 2, 2, 1, 0, false);
        AlarmBox old = store(clock);
        // The positive answer keeps the same AlarmBox object, and the clock takes that box's
        // access code again.
        ActivityController<AlarmBoxActivity> screen = pairPreviouslyPaired(clock, DialogInterface.BUTTON_POSITIVE);
        assertSame(old, box());
        assertTrue(clock.isUnlocked());
        assertEquals(old.getAccessCode(), clock.getAccessCode());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void previouslyPairedClockIsErased() {
        StandInAlarmClock clock = new StandInAlarmClock(ADDRESS, 2, 2, 1, 0, false);
        AlarmBox old = store(clock);
        old.getAlarms().get(0).alarmOn = true;
        // The negative answer makes a new AlarmBox whose first alarm is off, though the old one
        // had it on, and the clock takes the new box's code.
        pairPreviouslyPaired(clock, DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(old, box());
        assertFalse(box().getAlarms().get(0).alarmOn);
        assertTrue(clock.isUnlocked());
        assertEquals(box().getAccessCode(), clock.getAccessCode());
    }

    @Test
    public void atTheLimitANewClockReplacesTheOldest() {
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four boxes at other addresses are stored and never powered on, in the order their
            // addresses are kept in others.
            StandInAlarmClock away = new StandInAlarmClock("C4:BE:84:5A:88:0" + i, 1, 2, 1, 0, false);
            others.add(store(away).getAddress());
        }
        StandInAlarmClock clock = clock(1, false);
        pairAnswering(deviceList(), DialogInterface.BUTTON_POSITIVE);
        // Pairing a fifth clock leaves four boxes, having removed the first one stored; the new
        // clock is unlocked with its box's code.
        assertEquals(4, boxes().getAlarmBoxes().size());
        assertNull(boxes().getAlarmBox(others.get(0)));
        assertTrue(clock.isUnlocked());
        assertEquals(box().getAccessCode(), clock.getAccessCode());
    }
}
