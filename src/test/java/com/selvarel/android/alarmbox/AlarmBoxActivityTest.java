/*
 * Drives the box screen and the screens it opens under Robolectric, then checks what reached the
 * clock object and the manager's stored box. Each test builds a box through the base-class
 * helpers, acts on list rows, menus or child screens, and runs pending work with idle before
 * asserting on the clock's alarm, chime, timer or settings bytes. Child screens come from
 * openChild and end with back and closeChild, and the alarm and settings bytes are read only after
 * that. Rows are counted from the adapter, headers included.
 */
package com.selvarel.android.alarmbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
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

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmObject;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;
import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.TclAppHarness;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The jobs of the box screen and the screens it opens, each reaching the clock. */
public class AlarmBoxActivityTest extends StandInTestBase {

    /** A bound row of the box list, as the list shows it. */
    private static View row(ActivityController<AlarmBoxActivity> box, int row) {
        // Builds a fresh row view with no recycled view, so each call shows the adapter's current
        // data; togglesAnAlarm fetches row 1 anew after each change.
        ListView list = box.get().findViewById(R.id.alarmBox_listView);
        return list.getAdapter().getView(row, null, list);
    }

    /** A vibration clock (no LCD) with one weekday alarm at 7:30. */
    private ActivityController<AlarmBoxActivity> boxWithWeekdayAlarm() {
        powerOnClock(VIBRATION);
        // The alarm is added to the stored box before the screen opens, so opening it is what
        // sends the alarm to the clock.
        AlarmBox alarmBox = addBoxFromAdvert();
        AlarmObject alarm = new AlarmObject("Work");
        alarm.alarmHour = 7;
        alarm.alarmMin = 30;
        alarm.alarmOn = true;
        // Days 1 to 5 are set; indexes 0 and 6 stay false.
        for (int day = 1; day <= 5; day++) alarm.alarmDays[day] = true;
        alarmBox.addAlarm(alarm);
        ActivityController<AlarmBoxActivity> box = openBox(true);
        // Tests built on this helper start from this exact record in slot 1, so they compare only
        // what they change: editsAnAlarm expects index 2 to become 8 and the last byte 0x01, with
        // the other bytes kept.
        assertArrayEquals(new byte[]{1, 1, 7, 30, 0x3E, 0x03, 0x03}, clock.getAlarm(1));
        return box;
    }

    @Test
    public void renamesTheBox() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        EditText name = box.get().findViewById(R.id.alarmbox_activity_nameEditText);
        // The surrounding spaces are trimmed before saving; the blank name that follows is
        // rejected and the field shows the stored name again.
        name.setText("  Bedroom ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bedroom", manager().getAlarmBox(ADDRESS).getName());
        name.setText(" ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bedroom", name.getText().toString());
    }

    @Test
    public void showsTheBatteryLevelReadFromTheClock() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        TextView battery = box.get().findViewById(R.id.alarmbox_activity_batteryTextView);
        // The level stays hidden until the battery layout is tapped; the clock's level of 80 is
        // then shown as "80%".
        assertEquals(View.INVISIBLE, battery.getVisibility());
        box.get().findViewById(R.id.alarmbox_activity_batteryLayout).performClick();
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("80%", battery.getText().toString());
    }

    @Test
    public void togglesAnAlarm() {
        ActivityController<AlarmBoxActivity> box = boxWithWeekdayAlarm();
        ((Switch) row(box, 1).findViewById(R.id.alarm_list_item_switch)).setChecked(false);
        // Runs pending work so the switch change reaches the clock before it is checked.
        idle(3);
        assertTrue(clock.getAlarms().isEmpty()); // a clock without LCD gets the alarms that are on
        ((Switch) row(box, 1).findViewById(R.id.alarm_list_item_switch)).setChecked(true);
        idle(3);
        // Index 2 holds the hour, 7, set in boxWithWeekdayAlarm, so switching on sends the alarm
        // again.
        assertEquals(7, clock.getAlarm(1)[2]);
    }

    @Test
    public void addsAnAlarmWithAChimeDemo() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        // With no alarms, row 0 is a header and row 1 opens a new alarm.
        clickRow(box.get(), R.id.alarmBox_listView, 1); // the new-alarm row
        ActivityController<AlarmActivity> alarm = openChild(box, AlarmActivity.class);
        // Opening the alarm screen already switches the clock to fast communications.
        assertTrue(clock.isFastCommunications());
        TimePicker picker = alarm.get().findViewById(R.id.activity_alarm_timePicker);
        picker.setHour(6);
        TclAppHarness.typeMinute(picker, "45");
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_chime_3)).performClick();
        idle(1);
        // The chime tap is played on the clock at once, before the alarm is saved.
        assertArrayEquals(new byte[]{0x23, 0}, clock.getChime());
        back(alarm.get());
        closeChild(box, alarm);
        assertArrayEquals(new byte[]{0, 0}, clock.getChime()); // the demo stops when the screen leaves
        byte[] written = clock.getAlarm(1);
        assertEquals(6, written[2]);
        assertEquals(45, written[3]);
        // Index 5 of the saved alarm carries the same 0x23 the chime demo sent.
        assertEquals(0x23, written[5]);
    }

    @Test
    public void pairingLeftWhileDiscoveryWaitsGoesOnOnReturn() {
        powerOnClock(VIBRATION);
        addBoxFromAdvert();
        ActivityController<AlarmBoxActivity> box = startBox(true);
        idle(1); // connected; discovery starts 4 s later
        // Pausing inside the wait before discovery and resuming later must not drop the pairing.
        box.pause();
        idle(5);
        box.resume();
        idle(10);
        assertTrue(clock.isUnlocked());
        // An unlocked clock and a stored level of 80 together show that pairing and the full sync
        // finished after the resume.
        assertEquals(80, manager().getAlarmBox(ADDRESS).getBatteryLevel()); // the full sync ran
    }

    @Test
    public void timerTakesAChimeTapBeforeTheServiceConnects() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        // The service cannot be bound, so the timer screen runs without a connection; the tap must
        // still check the toggle.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AlarmBoxService.class)); // it answers late
        clickRow(box.get(), R.id.alarmBox_listView, 3);
        ToggleButton chime = openChild(box, TimerActivity.class).get().findViewById(R.id.activity_timer_chime_3);
        chime.performClick();
        assertTrue(chime.isChecked());
    }

    @Test
    public void editsAnAlarmWithAVibrationDemoKeepingItsDays() {
        ActivityController<AlarmBoxActivity> box = boxWithWeekdayAlarm();
        clickRow(box.get(), R.id.alarmBox_listView, 1);
        ActivityController<AlarmActivity> alarm = openChild(box, AlarmActivity.class);
        ((TimePicker) alarm.get().findViewById(R.id.activity_alarm_timePicker)).setHour(8);
        ((ToggleButton) alarm.get().findViewById(R.id.activity_alarm_vibration_low)).performClick();
        idle(1);
        assertArrayEquals(new byte[]{0, 0x01}, clock.getChime());
        back(alarm.get());
        closeChild(box, alarm);
        assertArrayEquals(new byte[]{1, 1, 8, 30, 0x3E, 0x03, 0x01}, clock.getAlarm(1));
    }

    /**
     * Builds the context menu for one list row by hand and returns its item count: 1 for an alarm
     * row of a vibration box, 0 on an LCD box.
     */
    private static int contextMenuSize(ActivityController<AlarmBoxActivity> box, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(box.get());
        box.get().onCreateContextMenu(menu, box.get().findViewById(R.id.alarmBox_listView),
                new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu.size();
    }

    @Test
    public void deletesAnAlarm() {
        ActivityController<AlarmBoxActivity> box = boxWithWeekdayAlarm();
        assertEquals(1, contextMenuSize(box, 1));
        // onContextItemSelected reads the row from getMenuInfo, so the item is overridden to name
        // row 1, the alarm.
        box.get().onContextItemSelected(new RoboMenuItem(R.id.context_action_delete) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        idle(3);
        // The alarm must be gone from both the stored box and the clock.
        assertTrue(manager().getAlarmBox(ADDRESS).getAlarms().isEmpty());
        assertTrue(clock.getAlarms().isEmpty());
    }

    @Test
    public void setsTheTimerThenStartsStopsAndResetsItOnTheClock() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        clickRow(box.get(), R.id.alarmBox_listView, 3); // no alarms: header, new alarm, header, timer
        ActivityController<TimerActivity> timer = openChild(box, TimerActivity.class);
        ((NumberPicker) timer.get().findViewById(R.id.activity_timer_minPicker)).setValue(2);
        back(timer.get());
        closeChild(box, timer);
        // Picking minutes on the timer screen writes nothing to the clock; the bytes stay null
        // until start.
        assertNull(clock.getTimerBytes());

        row(box, 3).findViewById(R.id.list_item_timer_startButton).performClick();
        idle(30);
        assertEquals(StandInAlarmClock.TIMER_RUNNING, clock.getTimerState());
        // 2 minutes is 120 s; after idle(30) the clock reports 90, so the timer counted down while
        // work ran.
        assertEquals(90, clock.getTimerSeconds());
        row(box, 3).findViewById(R.id.list_item_timer_startButton).performClick(); // now "stop"
        idle(1);
        // Stopping writes six zero bytes.
        assertArrayEquals(new byte[6], clock.getTimerBytes());
        assertEquals(StandInAlarmClock.TIMER_STOPPED, clock.getTimerState());
        row(box, 3).findViewById(R.id.list_item_timer_resetButton).performClick();
        idle(1);
        // Reset writes the picked duration again: the 2 chosen on the minute picker reappears at
        // index 2.
        assertArrayEquals(new byte[]{0, 0, 2, 0, 0x03, 0x03}, clock.getTimerBytes());
    }

    @Test
    public void changesTheBoxSettingsOnTheClock() {
        ActivityController<AlarmBoxActivity> box = pairedBox(VIBRATION);
        assertEquals((byte) 0x83, clock.getAlarmSettings()[0]); // snooze on, at most 3
        shadowOf(box.get()).clickMenuItem(R.id.action_settings);
        ActivityController<AlarmBoxSettingsActivity> settings = openChild(box, AlarmBoxSettingsActivity.class);
        ListView list = settings.get().findViewById(R.id.activity_alarm_box_settings_listView);
        ((Switch) list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_switch_switch)).setChecked(false);
        back(settings.get());
        closeChild(box, settings);
        // Turning it off clears only 0x80: 0x83 minus 0x80 leaves 0x03.
        assertEquals(0x03, clock.getAlarmSettings()[0]);
    }

    @Test
    public void lcdBoxOffersNoAlarmDelete() {
        ActivityController<AlarmBoxActivity> box = pairedBox(LCD);
        assertEquals(0, contextMenuSize(box, 1)); // its five alarm rows are fixed
    }
}
