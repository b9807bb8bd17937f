/*
 * Tests of the notifications posted for ADDRESS under the tags ADDRESS plus "-alarm" and ADDRESS
 * plus "-timer" with id 0. The tests deliver a notification action by passing its PendingIntent's
 * saved intent to BleSyncService.onStartCommand. After each action they check the clock's alarm or
 * timer state, the box's flags, and that the notification is gone. One case sends the action to a
 * freshly created service and another to a deleted box; each checks that the notification is
 * cleared.
 */
package com.selvarel.android.tcl_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.selvarel.android.standin.StandInAlarmClock;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Notifications of a ringing alarm and a finished timer, and their actions reaching the clock. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends TclAppHarness {

    private Notification posted(String kind) {
        // Returns null when nothing with that tag and id 0 is posted, which the assertNull checks
        // rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ADDRESS + "-" + kind, 0);
    }

    /** Taps a notification action: its PendingIntent starts BleSyncService with the action's extras. */
    private void tap(Notification notification, int action) {
        // The command uses flags 0 and start id 1, and five idle seconds let it reach the clock.
        service.onStartCommand(shadowOf(notification.actions[action].actionIntent).getSavedIntent(), 0, 1);
        idle(5);
    }

    @Test
    public void ringingAlarmIsSnoozedThenDismissed() {
        StandInAlarmClock clock = clock(2, false);
        syncedList(clock);
        clock.ringAlarm();
        idle(2);
        Notification ringing = posted("alarm");
        // Action 0 snoozes the alarm (ALARM_SNOOZED) and action 1 turns it off (ALARM_OFF).
        assertEquals(2, ringing.actions.length);

        tap(ringing, 0);
        assertEquals(StandInAlarmClock.ALARM_SNOOZED, clock.getAlarmState());
        assertNull(posted("alarm"));

        clock.ringAlarm();
        idle(2);
        tap(posted("alarm"), 1);
        assertEquals(StandInAlarmClock.ALARM_OFF, clock.getAlarmState());
        assertFalse(box().mAlarmBeeping);
        assertNull(posted("alarm"));
    }

    @Test
    public void actionReachingAServiceRestartedWithoutItsBoxesClearsTheNotification() {
        StandInAlarmClock clock = clock(2, false);
        syncedList(clock);
        clock.ringAlarm();
        idle(2);
        // The app was killed meanwhile: the action starts a new service that has no boxes yet.
        BleSyncService restarted = Robolectric.buildService(BleSyncService.class).create().get();
        // The intent goes to the new instance rather than the harness's service, and with no
        // idling the notification must already be gone.
        restarted.onStartCommand(shadowOf(posted("alarm").actions[0].actionIntent).getSavedIntent(), 0, 1);
        assertNull(posted("alarm"));
    }

    @Test
    public void actionForADeletedBoxClearsTheNotification() {
        StandInAlarmClock clock = clock(2, false);
        syncedList(clock);
        clock.ringAlarm();
        idle(2);
        // The box is deleted from AlarmBoxManager while its notification is still posted; the off
        // action must still clear it.
        boxes().deleteAlarmBox(box()); // as the known-devices screen deletes it
        tap(posted("alarm"), 1);
        assertNull(posted("alarm"));
    }

    @Test
    public void finishedTimerIsStoppedFromItsNotification() {
        StandInAlarmClock clock = clock(2, false);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
        box().getTimer().timerDuration = 60;
        // A duration of 60 is set on the stored timer, then the start button on row 7 of the box
        // screen's list starts it.
        row(screen, R.id.alarmBox_listView, 7).findViewById(R.id.list_item_timer_startButton).performClick();
        idle(3);
        clock.finishTimer();
        idle(2);
        Notification finished = posted("timer");
        assertNotNull(finished);

        // Action 0 of the timer notification must set the clock to TIMER_STOPPED, clear
        // timerFinished and remove the notification.
        tap(finished, 0);
        assertEquals(StandInAlarmClock.TIMER_STOPPED, clock.getTimerState());
        assertFalse(box().getTimer().timerFinished);
        assertNull(posted("timer"));
    }
}
