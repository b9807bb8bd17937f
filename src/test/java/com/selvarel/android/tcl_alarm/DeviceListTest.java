/*
 * Robolectric tests that drive DeviceListActivity through TclAppHarness. Each test stores clocks
 * as known boxes, builds the list and advances the main looper with idle. It then checks row text,
 * the clock's alarm state, posted notifications and the connection states reported by the shared
 * BleSyncService. Screens change through open and close, so a parent pauses, stops and gets its
 * result in the order the system uses. One test holds back the AsyncTask executor so it can run
 * the DST-fix queries one at a time and check the stored log timestamps after each step and after
 * a restart.
 */
package com.selvarel.android.tcl_alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmObject;
import com.selvarel.android.tcl_alarm.ble.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The device list: live rows, silencing, known devices, the DST fix and the return from the background. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends TclAppHarness {

    /**
     * Reads a TextView from row 0 as a fresh getView binding, so the text reflects the adapter's
     * current data rather than a child already on screen.
     */
    private static String rowText(ActivityController<DeviceListActivity> list, int id) {
        return ((TextView) row(list, R.id.list, 0).findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsLiveStatusNextAlarmAndTemperature() {
        // clock(2, false) powers on a type-2 clock at ADDRESS with firmware 2.1.0 and no log;
        // setConditions gives it the 21.5 degrees and 45 percent the row should show.
        StandInAlarmClock clock = clock(2, false);
        clock.setConditions(21.5, 45);
        // store returns the AlarmBox saved before the list starts, so editing its first alarm here
        // makes the list show an alarm at 7:05 on every day.
        AlarmObject alarm = store(clock).getAlarms().get(0);
        alarm.alarmHour = 7;
        alarm.alarmMin = 5;
        alarm.alarmDays = new boolean[]{true, true, true, true, true, true, true};
        alarm.alarmOn = true;
        ActivityController<DeviceListActivity> list = deviceList();
        // Right after setup and two idle seconds, the row still shows its overlay with the
        // discovering-services text.
        assertEquals(app.getString(R.string.discovering_services), rowText(list, R.id.alarmbox_list_item_overlay_textView));

        // Fifteen seconds let the first full sync finish, after which the overlay is invisible and
        // the row shows live values.
        idle(15);
        assertEquals(View.INVISIBLE, row(list, R.id.list, 0).findViewById(R.id.alarmbox_list_item_overlay).getVisibility());
        assertEquals("7:05 AM", rowText(list, R.id.alarmbox_list_item_nextAlarmTextView));
        // Expected layout: temperature to one decimal with °C, five spaces, then humidity with a
        // percent sign.
        assertEquals("21.5°C     45%", rowText(list, R.id.alarmbox_list_item_tempTextView));

        // Powering the clock off brings the overlay back within one second, now with the
        // connecting text.
        clock.powerOff();
        idle(1);
        assertEquals(app.getString(R.string.connecting), rowText(list, R.id.alarmbox_list_item_overlay_textView));
    }

    @Test
    public void pastOneTimeAlarmIsSwitchedOff() {
        // This clock is never powered on, so the list can only work from the stored box.
        store(new StandInAlarmClock(ADDRESS, 1, 2, 1, 0, false));
        // A one-time alarm one hour (3600000 ms) in the past and switched on; building the list
        // alone must switch it off.
        AlarmObject once = new AlarmObject(new Date(System.currentTimeMillis() - 3600000));
        once.alarmOn = true;
        box().addAlarm(once);
        deviceList();
        assertFalse(once.alarmOn);
    }

    @Test
    public void ringingAlarmIsSilencedFromTheList() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<DeviceListActivity> list = syncedList(clock);
        clock.ringAlarm();
        idle(2);
        // Two seconds after ringAlarm, the box's mAlarmBeeping flag is set and exactly one
        // notification is posted.
        assertTrue(box().mAlarmBeeping);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());

        ListView rows = list.get().findViewById(R.id.list);
        // The action button on the row the list shows must set the clock to ALARM_OFF, clear the
        // flag and remove the notification.
        rows.getChildAt(0).findViewById(R.id.alarmbox_list_item_actionButton).performClick();
        idle(5);
        assertEquals(StandInAlarmClock.ALARM_OFF, clock.getAlarmState());
        assertFalse(box().mAlarmBeeping);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alarmSnoozedFromItsNotificationIsSilencedFromTheList() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<DeviceListActivity> list = syncedList(clock);
        clock.ringAlarm();
        idle(2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The snooze intent is action 0 of the notification tagged ADDRESS plus "-alarm" with id
        // 0, handed straight to the service as its PendingIntent would.
        Intent snooze = shadowOf(shadowOf(notifications).getNotification(ADDRESS + "-alarm", 0).actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(snooze, 0, 1);
        // Tasks run one at a time until the service reports SYNC_STATE_ALARM_TRIGGER, so the tap
        // below happens in that exact state rather than after a fixed delay.
        while (service.deviceStatus(ADDRESS) != BleDevice.SyncState.SYNC_STATE_ALARM_TRIGGER) {
            shadowOf(getMainLooper()).runOneTask();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); // the clock takes the snooze

        ListView rows = list.get().findViewById(R.id.list);
        // Stopping from the list after a snooze must still leave the clock at ALARM_OFF and the
        // flag cleared.
        rows.getChildAt(0).findViewById(R.id.alarmbox_list_item_actionButton).performClick();
        idle(5);
        assertEquals(StandInAlarmClock.ALARM_OFF, clock.getAlarmState());
        assertFalse(box().mAlarmBeeping);
    }

    @Test
    public void awayBoxTappedDuringASyncLeavesTheSlotWithThatSync() {
        // Three boxes are stored; only the middle one, at ADDRESS, is powered on by clock(1,
        // false), and the other two start switched off.
        StandInAlarmClock waiting = new StandInAlarmClock("C4:BE:84:5A:88:01", 1, 2, 1, 0, false);
        store(waiting);
        store(clock(1, false));
        store(new StandInAlarmClock("C4:BE:84:5A:89:01", 1, 2, 1, 0, false));
        ActivityController<DeviceListActivity> list = deviceList(); // the clock syncs first
        // The waiting clock is powered on and reconnected by hand; one second later it is
        // connected but not yet synced.
        waiting.powerOn();
        service.disconnectReconnect(waiting.getAddress(), false);
        idle(1);
        assertEquals(BleDevice.SyncState.SYNC_STATE_CONNECTED, service.deviceStatus(waiting.getAddress()));

        // Row 2 is the third stored box, which stays off; tapping it must not change the waiting
        // box's state, and 30 seconds later that box must be unlocked.
        tapRow(list.get().findViewById(R.id.list), 2); // the away box gives up its connection attempt
        assertEquals(BleDevice.SyncState.SYNC_STATE_CONNECTED, service.deviceStatus(waiting.getAddress()));
        idle(30);
        assertTrue(waiting.isUnlocked());
    }

    @Test
    public void linkDroppedAfterAVisitToTheSettingsIsReconnected() {
        StandInAlarmClock clock = clock(1, false);
        ActivityController<DeviceListActivity> list = syncedList(clock);
        // clickMenuItem returns true when the item is handled; the assertFalse after opening
        // settings checks that the link really dropped.
        assertTrue(shadowOf(list.get()).clickMenuItem(R.id.action_settings)); // drops every link
        ActivityController<MasterSettingsActivity> known = open(list, MasterSettingsActivity.class);
        assertFalse(clock.isConnected());
        // Home finishes the settings screen; close hands back its result and resumes the list,
        // which must reconnect and unlock within 15 seconds.
        known.get().onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        close(known, list);
        idle(15);
        assertTrue(clock.isUnlocked());

        // A plain link drop while the list is in front must also end in a fresh unlock.
        clock.dropLink();
        idle(15);
        assertTrue(clock.isUnlocked());

        clock.dropLink(); // and once more while the reconnect has a subscription write in flight
        // The loop is capped at 1000 tasks, so a reconnect that never reaches
        // SYNC_STATE_SUBSCRIBING fails the test instead of hanging it.
        for (int i = 0; service.deviceStatus(ADDRESS) != BleDevice.SyncState.SYNC_STATE_SUBSCRIBING; i++) {
            assertTrue(i < 1000);
            shadowOf(getMainLooper()).runOneTask();
        }
        clock.dropLink();
        idle(15);
        assertTrue(clock.isUnlocked());
    }

    @Test
    public void knownDeviceIsDeletedWhileItsClockIsAway() {
        // The clock is created but not powered on, so its box is known but never connected.
        StandInAlarmClock clock = new StandInAlarmClock(ADDRESS, 1, 2, 1, 0, false);
        store(clock);
        ActivityController<DeviceListActivity> list = deviceList();
        assertTrue(shadowOf(list.get()).clickMenuItem(R.id.action_settings));
        ActivityController<MasterSettingsActivity> known = open(list, MasterSettingsActivity.class);
        ListView rows = known.get().findViewById(R.id.activity_master_settings_listView);
        assertEquals(ADDRESS, ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_alarmbox_master_address)).getText().toString());

        // Delete asks for confirmation; the positive button confirms, and one second later no box
        // is stored at ADDRESS.
        rows.getChildAt(0).findViewById(R.id.list_item_alarmbox_master_deleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertNull(box());
        known.get().onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        close(known, list);
        assertEquals(3, ((ListView) list.get().findViewById(R.id.list)).getAdapter().getCount());

        // The app's pending connection attempt must not take the clock when it comes back.
        clock.powerOn();
        // Two hundred idle seconds give any pending connection attempt the chance to run; the
        // clock must still be unconnected.
        idle(200);
        assertFalse(clock.isConnected());
    }

    @Test
    public void storedLogOfFirmware20IsShiftedOnce() {
        // Three boxes that differ only in firmware: ADDRESS at 2.0.1, a second address at 2.1.0
        // and a third at 2.0.0.
        AlarmBox old = store(new StandInAlarmClock(ADDRESS, 2, 2, 0, 1, false));
        AlarmBox newer = store(new StandInAlarmClock("C4:BE:84:5A:88:01", 2, 2, 1, 0, false));
        AlarmBox oldest = store(new StandInAlarmClock("C4:BE:84:5A:89:01", 2, 2, 0, 0, false));
        // GregorianCalendar builds both dates in the default time zone, at noon on the tenth of
        // June.
        long june2016 = new GregorianCalendar(2016, Calendar.JUNE, 10, 12, 0).getTimeInMillis();
        long june2018 = new GregorianCalendar(2018, Calendar.JUNE, 10, 12, 0).getTimeInMillis();
        // Each box gets one log record in June 2016 and one in June 2018, both with 20.0 degrees
        // and 40 percent.
        for (AlarmBox box : new AlarmBox[]{old, newer, oldest}) {
            boxes().insertCondition(box.getAddress(), june2016, 20.0, 40);
            boxes().insertCondition(box.getAddress(), june2018, 20.0, 40);
        }
        List<Runnable> loads = new ArrayList<>(); // the fix's queries run when the test lets them
        // With this executor each AsyncTask only queues its work in loads, so nothing runs until
        // the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Running the first queued load and idling one second already moves the 2.0.1 box's first
        // record back two days, that is 2 * 86400000 ms.
        loads.remove(0).run();
        idle(1);
        assertEquals(june2016 - 2 * 86400000L, firstTimestamp(old));
        // A pause and resume in the middle of the fix must not shift the records a second time.
        list.pause().resume(); // mid-fix, as over the Bluetooth prompt
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            idle(1);
        }
        // Once every load has run, DST_FIX reads "yes": the 2.0.1 and 2.0.0 boxes are shifted by
        // two days, and the 2.1.0 box keeps its original time.
        assertEquals("yes", dstFix());
        assertEquals(june2016 - 2 * 86400000L, firstTimestamp(old));
        assertEquals(june2016, firstTimestamp(newer));
        assertEquals(june2016 - 2 * 86400000L, firstTimestamp(oldest));

        // A full stop and restart of the list must not shift the 2.0.1 records again.
        list.pause().stop().restart().resume();
        idle(2);
        assertEquals(june2016 - 2 * 86400000L, firstTimestamp(old));
    }

    private String dstFix() {
        // Mode 0 opens the named preferences file as private; "never" is returned when DST_FIX has
        // not been written.
        SharedPreferences preferences = app.getSharedPreferences("com.selvarel.android.tcl_pulse.preferences", 0);
        return preferences.getString("DST_FIX", "never");
    }

    /**
     * Returns the timestamp column of the first row queryConditionsAll gives, so the box must have
     * at least one stored record.
     */
    private static long firstTimestamp(AlarmBox box) {
        Cursor cursor = boxes().queryConditionsAll(box.getAddress());
        cursor.moveToFirst();
        long first = cursor.getLong(cursor.getColumnIndex("timestamp"));
        cursor.close();
        return first;
    }

    @Test
    public void returnFromTheBackgroundGoesToTheList() {
        ActivityController<DeviceListActivity> list = syncedList(clock(1, false));
        ActivityController<AlarmBoxActivity> screen = openBox(list);
        // Stopping and restarting the box screen is the trip to the background and back; the
        // screen must then start DeviceListActivity.
        screen.pause().stop();
        screen.restart().resume();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        // The flag check masks the intent's flags, so other flags may also be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
