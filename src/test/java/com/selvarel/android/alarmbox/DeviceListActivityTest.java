/*
 * Covers the device list at start-up: a nearby clock is found by scanning, paired on first tap,
 * and opened again as a known box. Known boxes can also be listed and deleted from the settings
 * screen. Each screen the list starts is opened with openChild and closed with closeChild, so the
 * list receives that screen's result before its rows are read again.
 */
package com.selvarel.android.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The alarmbox start: finding and pairing a clock, and opening a known one. */
public class DeviceListActivityTest extends StandInTestBase {

    /**
     * Fills the list view's children before reading one, because an unlaid-out ListView has no
     * child views.
     */
    private String row(ActivityController<DeviceListActivity> list, int row) {
        ListView listView = list.get().findViewById(R.id.list);
        shadowOf(listView).populateItems();
        return ((TextView) listView.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void findsAndPairsAClockThenOpensItAsAKnownBox() {
        powerOnClock(LCD);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // One second lets the scan report the clock as a new, unpaired row.
        idle(1);
        assertEquals("New BLE Alarm Clock", row(list, 0));

        clickRow(list.get(), R.id.list, 0);
        ActivityController<AlarmBoxActivity> box = openChild(list, AlarmBoxActivity.class);
        // The first connection shows a progress dialog until the sync ends.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle(10);
        AlarmBox alarmBox = manager().getAlarmBox(ADDRESS);
        // Ten seconds cover pairing and the whole first sync. The same access code is now held by
        // both sides, and the clock has received its time, five alarms, the alarm settings and the
        // DST data.
        assertEquals(alarmBox.getAccessCode(), clock.getAccessCode());
        assertTrue(clock.isUnlocked());
        assertNotNull(clock.getTime());
        assertEquals(5, clock.getAlarms().size());
        assertNotNull(clock.getAlarmSettings());
        assertNotNull(clock.getDst());
        assertFalse(dialog.isShowing());

        back(box.get());
        closeChild(list, box);
        // Leaving the box screen disconnects the clock, and its row now shows the name of a known
        // box.
        assertFalse(clock.isConnected());
        assertEquals("BLE Alarm Clock", row(list, 0));

        clickRow(list.get(), R.id.list, 0);
        box = openChild(list, AlarmBoxActivity.class);
        // The extra defaults to true here, so false proves the list set it explicitly for a known
        // box.
        assertFalse(box.get().getIntent().getBooleanExtra("FIRST_CONNECTION", true));
        idle(10);
        assertTrue(clock.isUnlocked());
        // Connecting to a known box leaves no progress dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsKnownDevicesAndDeletesOne() {
        pairAndLeave(LCD);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.action_settings);
        ActivityController<MasterSettingsActivity> known = openChild(list, MasterSettingsActivity.class);
        ListView listView = known.get().findViewById(R.id.activity_master_settings_listView);
        shadowOf(listView).populateItems();
        View row = listView.getChildAt(0);
        assertEquals(ADDRESS, ((TextView) row.findViewById(R.id.list_item_alarmbox_master_address)).getText().toString());
        row.findViewById(R.id.list_item_alarmbox_master_deleteButton).performClick();
        // Confirms the deletion in the alert dialog. The one-second idle after it lets the removal
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(manager().getAlarmBoxes().isEmpty());
        shadowOf(listView).populateItems();
        // With no boxes left, the list shows a single placeholder row with the no_paired_devices
        // text.
        assertEquals(app.getString(R.string.no_paired_devices),
                ((TextView) listView.getChildAt(0).findViewById(R.id.list_item_alarmbox_master_deviceName)).getText().toString());
    }
}
