package com.selvarel.android.alarmbox;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;
import com.selvarel.android.alarmbox.ble.parser.AlarmBoxAdvObject;
import com.selvarel.android.standin.StandInAlarmClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** A phone with Bluetooth on and the alarmbox service bindable, and a firmware 1.x clock nearby. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    static final String ADDRESS = "C4:BE:84:5A:87:01";
    static final int VIBRATION = 1, LCD = 2;
    Application app;
    StandInAlarmClock clock;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AlarmBoxManager.class, "sAlarmBoxManager", null);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        Intent intent = new Intent(app, AlarmBoxService.class);
        AlarmBoxService service = Robolectric.buildService(AlarmBoxService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AlarmBoxService.class), service.onBind(intent));
    }

    /** A clock of the given type (AlarmBoxAdvObject numbering), firmware 1.2.0, switched on. */
    StandInAlarmClock powerOnClock(int deviceType) {
        clock = new StandInAlarmClock(ADDRESS, deviceType, 1, 2, 0, false);
        clock.setBatteryLevel(80);
        clock.setConditions(21.5, 45);
        return clock.powerOn();
    }

    static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static AlarmBoxManager manager() {
        return AlarmBoxManager.get(RuntimeEnvironment.getApplication());
    }

    /** Stores a box made from the clock's advert, as the list does on a tap. */
    AlarmBox addBoxFromAdvert() {
        AlarmBox box = new AlarmBox(new AlarmBoxAdvObject(clock.getDevice(), clock.getScanRecord()));
        manager().addAlarmBox(box);
        return box;
    }

    ActivityController<AlarmBoxActivity> startBox(boolean firstConnection) {
        Intent intent = new Intent(app, AlarmBoxActivity.class)
                .putExtra("DEVICE_ADDRESS", ADDRESS).putExtra("FIRST_CONNECTION", firstConnection);
        return Robolectric.buildActivity(AlarmBoxActivity.class, intent).setup();
    }

    /** Opens the box screen and lets it connect, unlock and sync. */
    ActivityController<AlarmBoxActivity> openBox(boolean firstConnection) {
        ActivityController<AlarmBoxActivity> box = startBox(firstConnection);
        idle(10);
        return box;
    }

    /** A paired box, its first sync done, its screen open. */
    ActivityController<AlarmBoxActivity> pairedBox(int deviceType) {
        powerOnClock(deviceType);
        addBoxFromAdvert();
        return openBox(true);
    }

    /** A paired clock whose box screen was left again: a known box. */
    void pairAndLeave(int deviceType) {
        ActivityController<AlarmBoxActivity> box = pairedBox(deviceType);
        back(box.get());
        box.pause().stop().destroy();
    }

    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void clickRow(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Opens the screen the parent asked for, as the system does: the parent pauses under it. */
    static <T extends Activity> ActivityController<T> openChild(ActivityController<?> parent, Class<T> cls) {
        Intent intent = shadowOf(parent.get()).peekNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + cls.getSimpleName());
        }
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(cls, intent).setup();
        idle(1);
        return child;
    }

    /** The finished child hands its result to the parent, which comes back to the front. */
    static void closeChild(ActivityController<?> parent, ActivityController<?> child) {
        ShadowActivity shadow = shadowOf(child.get());
        if (!child.get().isFinishing()) {
            throw new AssertionError(child.get().getClass().getSimpleName() + " did not finish");
        }
        child.pause();
        shadowOf(parent.get()).receiveResult(shadowOf(parent.get()).getNextStartedActivity(),
                shadow.getResultCode(), shadow.getResultIntent());
        parent.resume();
        child.stop().destroy();
        idle(3);
    }
}
