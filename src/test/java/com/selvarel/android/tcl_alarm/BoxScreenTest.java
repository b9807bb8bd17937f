/*
 * Drives the box screen and the screens it opens (alarm editor, timer, settings) from a synced
 * device list. Each test then checks what reached the clock through its getters after idling.
 * Edits are read back either from the clock's raw bytes or from the stored box returned by box().
 * Child screens are opened with open and closed with close after a back press, and fixed row
 * indexes in the screen's list select the alarm, timer and conditions rows.
 */
package com.selvarel.android.tcl_alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The box screen, opened from the device list, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class BoxScreenTest extends TclAppHarness {

    @Test
    public void openRenameAndBattery() {
        StandInAlarmClock clock = clock(2, false);
        clock.setBatteryLevel(55);
        ActivityController<DeviceListActivity> list = syncedList(clock);
        ActivityController<AlarmBoxActivity> screen = openBox(list);

        TextView battery = screen.get().findViewById(R.id.alarmbox_activity_batteryTextView);
        // The level is checked after a tap on the battery area, where it reads 55% and is visible.
        screen.get().findViewById(R.id.alarmbox_activity_batteryLayout).performClick();
        assertEquals("55%", battery.getText().toString());
        assertEquals(View.VISIBLE, battery.getVisibility());

        EditText name = screen.get().findViewById(R.id.alarmbox_activity_nameEditText);
        name.setText(" Kitchen ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A blank name is submitted after " Kitchen ". The list still shows "Kitchen", so the
        // padded name was trimmed and the blank one did not replace it.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pressBack(screen);
        // The screen finishes with result code 0 after back.
        assertEquals(0, resultCode(screen.get()));
        close(screen, list);
        TextView listName = row(list, R.id.list, 0).findViewById(R.id.alarmbox_list_item_nameTextView);
        assertEquals("Kitchen", listName.getText().toString());
    }

    @Test
    public void lcdAlarmSwitchAndEditReachTheClock() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));

        ((Switch) row(screen, R.id.alarmBox_listView, 1).findViewById(R.id.alarm_list_item_switch)).setChecked(true);
        idle(5);
        // One second after the switch on row 1, byte 1 of the clock's alarm 1 reads 1.
        assertEquals(1, clock.getAlarm(1)[1]);

        TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), 2);
        ActivityController<AlarmActivity> alarm = open(screen, AlarmActivity.class);
        TimePicker picker = alarm.get().findViewById(R.id.activity_alarm_timePicker);
        picker.setHour(6);
        typeMinute(picker, "45");
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_chime_3)).performClick();
        idle(3);
        // While the editor is open, tapping a chime plays it on the clock at once. Byte 0 of the
        // chime data reads (2 << 4) + 3 = 35.
        assertEquals((2 << 4) + 3, clock.getChime()[0]);
        pressBack(alarm);
        close(alarm, screen);
        idle(5);
        byte[] second = clock.getAlarm(2);
        // The edit is written only after the editor closes. 6 and 45 are the time set above, and
        // the chime preview is back to {0, 0}.
        assertArrayEquals(new byte[]{2, 1, 6, 45}, new byte[]{second[0], second[1], second[2], second[3]});
        assertArrayEquals(new byte[]{0, 0}, clock.getChime());
    }

    @Test
    public void alarmAndTimerTakeTapsAndCloseBeforeTheServiceConnects() {
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock(2, false)));
        // After this, binding to the sync service fails, so the alarm and timer screens below run
        // without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleSyncService.class)); // it answers late
        TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), 2);
        ActivityController<AlarmActivity> alarm = open(screen, AlarmActivity.class);
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_monday)).performClick();
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_chime_3)).performClick();
        assertTrue(shadowOf(alarm.get()).clickMenuItem(R.id.menu_alarm_cancelChanges));
        close(alarm, screen);
        // The cancel menu item drops both toggles, so Monday (alarmDays[1]) stays off on the
        // stored alarm.
        assertFalse(box().getAlarms().get(1).alarmDays[1]); // the cancelled edit left the alarm

        TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), 7);
        ActivityController<TimerActivity> timer = open(screen, TimerActivity.class);
        ((ToggleButton) timer.get().findViewById(R.id.activity_timer_chime_3)).performClick();
        ((NumberPicker) timer.get().findViewById(R.id.activity_timer_minPicker)).setValue(2);
        // Pausing is enough for the timer screen to store its edits: two minutes become 120
        // seconds, and chimeId is 2.
        timer.pause();
        assertEquals(2, box().getTimer().chimeId);
        assertEquals(120, box().getTimer().timerDuration);
    }

    @Test
    public void otherClockReconnectingLeavesThisClocksWritesOnIt() {
        StandInAlarmClock clock = clock(1, false);
        // Two clocks are involved. The screen is opened from a list synced with the other one, and
        // the test checks that writes still reach this one after the other reconnects.
        store(clock);
        StandInAlarmClock other = new StandInAlarmClock("C4:BE:84:5A:88:01", 1, 2, 1, 0, false).powerOn();
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(other));
        other.dropLink(); // the other clock comes back and is discovered again
        idle(15);
        // Sets a non-zero duration directly on the box, so start has a time to send.
        box().getTimer().timerDuration = 60;
        tapTimer(screen, 3, R.id.list_item_timer_startButton);
        assertEquals(StandInAlarmClock.TIMER_RUNNING, clock.getTimerState());
    }

    @Test
    public void addWithVibrationDemoThenDeleteAlarm() {
        StandInAlarmClock clock = clock(1, false);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
        ListView rows = screen.get().findViewById(R.id.alarmBox_listView);

        TclAppHarness.tapRow(rows, 1);
        ActivityController<AlarmActivity> alarm = open(screen, AlarmActivity.class);
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_vibration_med)).performClick();
        idle(3);
        // The vibration toggle is previewed on the clock, with byte 1 of its chime data reading 2.
        assertEquals(2, clock.getChime()[1]);
        pressBack(alarm);
        close(alarm, screen);
        idle(5);
        assertEquals(1, clock.getAlarms().size());
        assertEquals(1, clock.getAlarm(1)[1]);

        // Context info for row 1 with id 1. The anonymous menu item returns it, so the activity
        // takes row 1 as the long-pressed alarm.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rows, 1, 1);
        screen.get().onContextItemSelected(new RoboMenuItem(R.id.context_action_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle(5);
        // Deleting removes the alarm from both the clock and the stored box.
        assertTrue(clock.getAlarms().isEmpty());
        assertTrue(box().getAlarms().isEmpty());
    }

    @Test
    public void timerSetStartStopResumeReset() {
        StandInAlarmClock clock = clock(1, false);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
        final int timerRow = 3; // header, new-alarm row, timer header, timer

        TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), timerRow);
        ActivityController<TimerActivity> timer = open(screen, TimerActivity.class);
        ((NumberPicker) timer.get().findViewById(R.id.activity_timer_minPicker)).setValue(1);
        ((NumberPicker) timer.get().findViewById(R.id.activity_timer_secPicker)).setValue(30);
        pressBack(timer);
        close(timer, screen);
        // 1 min 30 s is shown as 0:01:30.
        assertEquals("0:01:30", ((TextView) row(screen, R.id.alarmBox_listView, timerRow)
                .findViewById(R.id.list_item_timer_textView)).getText().toString());

        tapTimer(screen, timerRow, R.id.list_item_timer_startButton);
        assertEquals(StandInAlarmClock.TIMER_RUNNING, clock.getTimerState());
        // The first four timer bytes end in 0, 1, 30, which matches the 0:01:30 set above.
        assertArrayEquals(new byte[]{1, 0, 1, 30}, java.util.Arrays.copyOf(clock.getTimerBytes(), 4));
        // Moves the start time back by 10 s, because idle() does not move the phone's clock.
        box().getTimer().timerStartTime -= 10000; // 10 s on the phone's clock, which idle() does not move
        tapTimer(screen, timerRow, R.id.list_item_timer_startButton); // stop
        assertEquals(StandInAlarmClock.TIMER_STOPPED, clock.getTimerState());
        // Stopping stores 90 − 10 = 80 seconds remaining.
        assertEquals(80, box().getTimer().timerDurationRemaining);
        tapTimer(screen, timerRow, R.id.list_item_timer_startButton); // resume
        // Resuming sends the 80 s that remain, which is 1 min 20 s.
        assertArrayEquals(new byte[]{1, 0, 1, 20}, java.util.Arrays.copyOf(clock.getTimerBytes(), 4));
        assertEquals(StandInAlarmClock.TIMER_RUNNING, clock.getTimerState());
        tapTimer(screen, timerRow, R.id.list_item_timer_resetButton); // reset, keeps running
        // The timer is still running, so the check allows a 3-second drift from 90.
        assertEquals(90, clock.getTimerSeconds(), 3);
        tapTimer(screen, timerRow, R.id.list_item_timer_startButton);
        tapTimer(screen, timerRow, R.id.list_item_timer_resetButton); // reset a stopped timer
        assertEquals(StandInAlarmClock.TIMER_STOPPED, clock.getTimerState());
        // A stopped timer reset holds exactly 90 seconds.
        assertEquals(90, clock.getTimerSeconds());
    }

    private static void tapTimer(ActivityController<?> screen, int timerRow, int button) {
        // Looks the timer row up again on every tap, then idles three seconds so the command
        // reaches the clock.
        row(screen, R.id.alarmBox_listView, timerRow).findViewById(button).performClick();
        idle(3);
    }

    @Test
    public void settingsReachTheClock() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
        // Byte 0 of the settings before the change, with snooze still on.
        byte snoozeOn = clock.getAlarmSettings()[0];

        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_settings));
        ActivityController<AlarmBoxSettingsActivity> settings = open(screen, AlarmBoxSettingsActivity.class);
        ((Switch) row(settings, R.id.activity_alarm_box_settings_listView, 1)
                .findViewById(R.id.list_item_switch_switch)).setChecked(false);
        idle(8);
        assertFalse(box().mSnoozeEnabled);
        // Turning snooze off clears the top bit of byte 0. The & 0xFF compares the byte as an
        // unsigned value.
        assertEquals(snoozeOn & 0x7F, clock.getAlarmSettings()[0] & 0xFF);

        // Back from a screen over it, the keep-alive puts the clock in fast communications again.
        settings.pause();
        // Drops the clock out of fast communications while the screen is paused.
        ReflectionHelpers.setField(clock, "fast", false);
        settings.resume();
        idle(2);
        assertTrue(clock.isFastCommunications());
        pressBack(settings);
        close(settings, screen);
        // Closing settings leaves the box screen open.
        assertFalse(screen.get().isFinishing());
    }
}
