/*
 * Checks that the conditions log a sensor clock holds is downloaded during its first sync and
 * charted one day per pager page. Each test powers on the clock, adds log records, then opens the
 * box screen and lets it sync for ten seconds through the shared base. Tapping the conditions row
 * opens the charts screen as a child activity. AsyncTask work is forced inline so loading never
 * waits on another thread, and the summer-time test swaps the default zone and puts it back in a
 * finally block.
 */
package com.selvarel.android.alarmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selvarel.android.tcl_alarm.ConditionsTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

/** The conditions log: downloaded in the first sync of a sensor clock, charted by day. */
public class ConditionsActivityTest extends StandInTestBase {

    private static final long HOUR = 3600000;

    /**
     * Casts without checking, so the id must name a TextView on the given page.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the box's conditions from its row and returns today's page. */
    private static View todayPage(ActivityController<AlarmBoxActivity> box) {
        clickRow(box.get(), R.id.alarmBox_listView, 9); // LCD rows: 5 alarms, timer, then conditions
        ActivityController<ConditionsActivity> conditions = openChild(box, ConditionsActivity.class);
        ViewPager pager = conditions.get().findViewById(R.id.activity_conditions_viewPager);
        View page = pager.getChildAt(0);
        // Walks child pages upward from index 0 until one is dated "Today". The pager's children
        // are not kept in day order, so the index of today's page is not fixed.
        for (int i = 1; !text(page, R.id.activity_conditions_page_dateTextView).equals("Today"); i++) {
            page = pager.getChildAt(i);
        }
        // The charts screen must be finishing before closeChild accepts it, so back comes first.
        // The page is returned after the screen is destroyed, and its texts can still be read.
        back(conditions.get());
        closeChild(box, conditions);
        return page;
    }

    @Test
    public void dayOfTheChangeToSummerTimeShowsOnlyItsOwnReadings() {
        // Runs each AsyncTask body inline on the calling thread, so idling the main looper is
        // enough for the log to load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The zone is UTC-1 with summer time starting at 02:00 UTC yesterday, so yesterday lasted
        // 23 hours. The old default is returned so the finally block can restore it.
        TimeZone zone = ConditionsTest.summerTimeSinceYesterday();
        try {
            // Cuts the current time down to a whole UTC day. Under the zone above, that instant is
            // also local midnight today.
            long midnight = System.currentTimeMillis() / (24 * HOUR) * (24 * HOUR);
            powerOnClock(LCD);
            // Before the change the offset was UTC-1, so this instant falls on the day before
            // yesterday. A naive 24-hour day counted back from midnight would wrongly take it into
            // yesterday.
            clock.addLogRecord(midnight - 24 * HOUR, 15.0, 30); // 23:00 the day before yesterday
            clock.addLogRecord(midnight - 12 * HOUR, 18.0, 40);
            addBoxFromAdvert();
            ActivityController<AlarmBoxActivity> box = openBox(true);
            clickRow(box.get(), R.id.alarmBox_listView, 9);
            ViewPager pager = openChild(box, ConditionsActivity.class).get().findViewById(R.id.activity_conditions_viewPager);
            pager.setCurrentItem(0); // a swipe back to yesterday
            View page = null;
            // Keeps running frames until a child page is dated "Yesterday" and its minimum has
            // loaded. Using i % childCount cycles through the current children, and the assert
            // stops the loop after 90 passes.
            for (int i = 0; page == null || !text(page, R.id.activity_conditions_page_dateTextView).equals("Yesterday")
                    || text(page, R.id.activity_conditions_page_tempMinTextView).isEmpty(); i++) {
                assertTrue(i < 90);
                idle(1);
                pager.computeScroll(); // a frame of the swipe
                page = pager.getChildAt(i % pager.getChildCount());
            }
            // The minimum must be 18.0 and not 15.0, which shows the record from the day before
            // was left out.
            assertEquals("18.0°", text(page, R.id.activity_conditions_page_tempMinTextView));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void downloadsTheLogAndChartsToday() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        powerOnClock(LCD);
        // Only the hour is reset, so the minutes and seconds of now carry into every record time.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        // Eight records at hours 0 to 7 give temperatures 18.0 to 25.0 and humidities 40 to 47.
        for (int hour = 0; hour < 8; hour++) { // more than one batch of six
            clock.addLogRecord(today.getTimeInMillis() + hour * 3600000L, 18.0 + hour, 40 + hour);
        }
        addBoxFromAdvert();
        ActivityController<AlarmBoxActivity> box = openBox(true);
        // All eight rows are stored, so the download did not stop after its first batch.
        assertEquals(8, manager().queryConditionsAll(ADDRESS).getCount());

        View page = todayPage(box);
        assertEquals("25.0°", text(page, R.id.activity_conditions_page_tempMaxTextView));
        assertEquals("18.0°", text(page, R.id.activity_conditions_page_tempMinTextView));
        // 21.5 matches the clock's current reading from powerOnClock and also the mean of 18 to
        // 25.
        assertEquals("21.5°", text(page, R.id.activity_conditions_page_tempTextView));
        assertEquals("47%", text(page, R.id.activity_conditions_page_humidityMaxTextView));

        // Switches the stored box to Fahrenheit. todayPage then reopens the charts so the new unit
        // is read.
        manager().getAlarmBox(ADDRESS).mTempUnitsC = false;
        page = todayPage(box);
        // 25 °C × 9/5 + 32 = 77.0 and 18 °C gives 64.4.
        assertEquals("77.0°", text(page, R.id.activity_conditions_page_tempMaxTextView));
        assertEquals("64.4°", text(page, R.id.activity_conditions_page_tempMinTextView));
    }
}
