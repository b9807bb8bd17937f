/*
 * Robolectric tests of how AlarmBoxActivity ends when the clock refuses the app's code, the link
 * drops, or the user cancels the first connection. Each case is judged by the DISCONNECTION_CODE
 * extra that resultCode reads, by whether a box remains at ADDRESS, and by the message of the
 * dialog the list shows after close.
 */
package com.selvarel.android.tcl_alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvarel.android.standin.StandInAlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** How the box screen ends when the clock refuses the app or the link drops. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest extends TclAppHarness {

    @Test
    public void refusedCodeOnFirstConnectionRemovesTheBox() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<DeviceListActivity> list = deviceList();
        pairFromPopup(list);
        // Meanwhile another phone pairs the clock.
        ReflectionHelpers.setField(clock, "accessCode", "WXYZ".getBytes());
        ActivityController<AlarmBoxActivity> screen = open(list, AlarmBoxActivity.class);
        idle(15);

        assertTrue(screen.get().isFinishing());
        // A refused code ends the screen with code 3 and deletes the new box; back on the list,
        // the dialog shows connection_rejected.
        assertEquals(3, resultCode(screen.get()));
        assertNull(box());
        close(screen, list);
        assertEquals(app.getString(R.string.connection_rejected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lostLinkEndsTheScreenWithCode2() {
        StandInAlarmClock clock = clock(1, false);
        ActivityController<DeviceListActivity> list = syncedList(clock);
        ActivityController<AlarmBoxActivity> screen = openBox(list);
        assertFalse(screen.get().isFinishing());

        // Dropping a synced link ends the screen within one second with code 2 but keeps the box.
        clock.dropLink();
        idle(1);
        assertTrue(screen.get().isFinishing());
        assertEquals(2, resultCode(screen.get()));
        assertNotNull(box());
        close(screen, list);
        assertEquals(app.getString(R.string.disconnection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelledFirstConnectionRemovesTheBox() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<DeviceListActivity> list = deviceList();
        pairFromPopup(list);
        clock.powerOff(); // out of reach before the app connects
        ActivityController<AlarmBoxActivity> screen = open(list, AlarmBoxActivity.class);
        // The clock is off, so the cancelled dialog is still waiting to connect; the screen ends
        // with code 0 and the new box is removed.
        ShadowDialog.getLatestDialog().cancel();
        idle(1);
        assertTrue(screen.get().isFinishing());
        assertEquals(0, resultCode(screen.get()));
        assertNull(box());
        close(screen, list);

        clock.powerOn();
        // After the clock is powered on again, 200 idle seconds must bring no connection.
        idle(200);
        assertFalse(clock.isConnected());

        pairFromPopup(list); // and cancelled while the first sync runs: the closing link's replies find no box
        screen = open(list, AlarmBoxActivity.class);
        while (!clock.isUnlocked()) shadowOf(getMainLooper()).runOneTask();
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertNull(box());
        assertFalse(clock.isConnected());
    }
}
