package com.selvarel.android.tcl_alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.ble.parser.AlarmBoxAdvObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone the tcl_alarm tests run on: Bluetooth on, BLE present, one BleSyncService handed to
 * every screen that binds it, and helpers that move between screens as the system does.
 */
public abstract class TclAppHarness {
    static final String ADDRESS = "C4:BE:84:5A:87:01";
    protected Application app;
    protected BleSyncService service;

    @Before
    public void phone() {
        // The app's singleton outlives a test in the sandbox.
        ReflectionHelpers.setStaticField(AlarmBoxManager.class, "sAlarmBoxManager", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BleSyncService.class);
        service = Robolectric.buildService(BleSyncService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BleSyncService.class), service.onBind(intent));
    }

    /** Types a minute into the spinner; the keyboard is then closed without leaving the field. */
    public static void typeMinute(TimePicker picker, String minute) {
        EditText field = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"))
                .findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        field.requestFocus();
        field.setText(minute);
    }

    static void idle(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static AlarmBoxManager boxes() {
        return AlarmBoxManager.get(RuntimeEnvironment.getApplication());
    }

    static AlarmBox box() {
        return boxes().getAlarmBox(ADDRESS);
    }

    /** A clock nearby and switched on (firmware 2.1.0 unless given). */
    static StandInAlarmClock clock(int type, boolean logData, int... version) {
        int[] v = version.length == 3 ? version : new int[]{2, 1, 0};
        return new StandInAlarmClock(ADDRESS, type, v[0], v[1], v[2], logData).powerOn();
    }

    /** A box the app paired before; the clock takes its code at the first unlock. */
    static AlarmBox store(StandInAlarmClock clock) {
        AlarmBox box = new AlarmBox(new AlarmBoxAdvObject(clock.getDevice(), clock.getScanRecord()));
        boxes().addAlarmBox(box);
        boxes().saveAlarmBoxes();
        return box;
    }

    /** The device list, started with the given clock stored, after its first full sync. */
    static ActivityController<DeviceListActivity> syncedList(StandInAlarmClock clock) {
        store(clock);
        ActivityController<DeviceListActivity> list = deviceList();
        idle(15);
        return list;
    }

    /** Taps the box's row in the list and opens the box screen. */
    static ActivityController<AlarmBoxActivity> openBox(ActivityController<DeviceListActivity> list) {
        tapRow(list.get().findViewById(R.id.list), 0);
        return open(list, AlarmBoxActivity.class);
    }

    static ActivityController<DeviceListActivity> deviceList() {
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        idle(2);
        return list;
    }

    /** Taps the row at position, as the list hands a tap to its listener. */
    static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /** Opens the pairing popup from the list's last row and taps the clock in it once found. */
    static void pairFromPopup(ActivityController<DeviceListActivity> list) {
        ListView rows = list.get().findViewById(R.id.list);
        tapRow(rows, rows.getAdapter().getCount() - 1);
        idle(2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView found = popup.getContentView().findViewById(R.id.popup_scanner_listView);
        assertEquals(1, found.getAdapter().getCount());
        tapRow(found, 0);
    }

    /** Opens the screen the parent started, as the system does: the parent pauses, then stops. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(parent.get()).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(cls, next.intent).setup();
        parent.stop();
        idle(1);
        return child;
    }

    /** The child has finished: its result goes to the parent, which comes back to the front. */
    static void close(ActivityController<?> child, ActivityController<?> parent) {
        assertTrue(child.get().isFinishing());
        child.pause();
        parent.restart();
        shadowOf(parent.get()).receiveResult(child.getIntent(),
                shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        parent.resume();
        child.stop().destroy();
        idle(1);
    }

    /** The row as the list binds it, with the screen's listeners. */
    static View row(ActivityController<?> screen, int listId, int position) {
        ListView list = screen.get().findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    static void pressBack(ActivityController<?> screen) {
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static int resultCode(Activity screen) {
        return shadowOf(screen).getResultIntent().getIntExtra("DISCONNECTION_CODE", -1);
    }
}
