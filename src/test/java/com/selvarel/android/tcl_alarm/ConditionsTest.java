package com.selvarel.android.tcl_alarm;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selvarel.android.standin.StandInAlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The clock's log is downloaded at the sync and charted by day from the box's conditions row. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest extends TclAppHarness {

    private static final long HOUR = 3600000;
    private ActivityController<ConditionsActivity> conditions;

    /**
     * The page of the pager showing the given day, once its data has loaded (the loader runs off
     * the main thread). Each pass runs a frame's scroll, which settles a swipe.
     */
    private static View loadedPage(ViewPager pager, String day) {
        for (int i = 0; i < 30; i++) {
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (day.equals(text(page, R.id.activity_conditions_page_dateTextView))
                        && !text(page, R.id.activity_conditions_page_tempTextView).isEmpty()) return page;
            }
            idle(1);
            pager.computeScroll();
        }
        throw new AssertionError("no page " + day);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Opens the charts of a sensor clock that logged 15.0 °C yesterday and 18.0 and 24.0 °C
     * today, and reads 21.5 °C now; celsius false sets the box to Fahrenheit after the sync.
     */
    private ViewPager chartsOfADayAndAHalf(boolean celsius) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long start = midnight.getTimeInMillis();
        StandInAlarmClock clock = clock(2, false);
        clock.setConditions(21.5, 45);
        clock.addLogRecord(start - 2 * HOUR, 15.0, 30);
        clock.addLogRecord(start + HOUR / 4, 18.0, 40);
        clock.addLogRecord(start + HOUR / 2, 24.0, 60);
        ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
        assertEquals(3, boxes().queryConditionsAll(ADDRESS).getCount());
        box().mTempUnitsC = celsius;

        TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), 9);
        conditions = open(screen, ConditionsActivity.class);
        return conditions.get().findViewById(R.id.activity_conditions_viewPager);
    }

    @Test
    public void logIsDownloadedAndChartedByDay() {
        ViewPager pager = chartsOfADayAndAHalf(true);
        View today = loadedPage(pager, app.getString(R.string.today));
        assertEquals("24.0°", text(today, R.id.activity_conditions_page_tempMaxTextView));
        assertEquals("18.0°", text(today, R.id.activity_conditions_page_tempMinTextView));
        assertEquals("60%", text(today, R.id.activity_conditions_page_humidityMaxTextView));

        pager.setCurrentItem(0); // a swipe back to the day before
        View yesterday = loadedPage(pager, app.getString(R.string.yesterday));
        assertEquals("15.0°", text(yesterday, R.id.activity_conditions_page_tempTextView));

        conditions.recreate(); // the phone is turned: the kept loader hands its result over again
        pager = conditions.get().findViewById(R.id.activity_conditions_viewPager);
        today = loadedPage(pager, app.getString(R.string.today));
        assertEquals("24.0°", text(today, R.id.activity_conditions_page_tempMaxTextView));
    }

    /**
     * Makes the phone's zone UTC-1 whose summer time (UTC) began yesterday at 02:00, so yesterday
     * had 23 hours and today's midnight is a UTC midnight. Returns the zone to put back.
     */
    public static TimeZone summerTimeSinceYesterday() {
        TimeZone zone = TimeZone.getDefault();
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        yesterday.add(Calendar.DATE, -1);
        TimeZone.setDefault(new SimpleTimeZone((int) -HOUR, "UTC-1 with summer time", yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH), 0, (int) (2 * HOUR), (yesterday.get(Calendar.MONTH) + 6) % 12, 1, 0, (int) (2 * HOUR)));
        return zone;
    }

    @Test
    public void dayOfTheChangeToSummerTimeShowsOnlyItsOwnReadings() {
        TimeZone zone = summerTimeSinceYesterday();
        try {
            long midnight = System.currentTimeMillis() / (24 * HOUR) * (24 * HOUR);
            StandInAlarmClock clock = clock(2, false);
            clock.addLogRecord(midnight - 24 * HOUR, 15.0, 30); // 23:00 the day before yesterday
            clock.addLogRecord(midnight - 12 * HOUR, 18.0, 40);
            ActivityController<AlarmBoxActivity> screen = openBox(syncedList(clock));
            TclAppHarness.tapRow(screen.get().findViewById(R.id.alarmBox_listView), 9);
            ViewPager pager = open(screen, ConditionsActivity.class).get().findViewById(R.id.activity_conditions_viewPager);
            pager.setCurrentItem(0);
            View page = loadedPage(pager, app.getString(R.string.yesterday));
            assertEquals("18.0°", text(page, R.id.activity_conditions_page_tempMinTextView));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fahrenheitBoxShowsItsDaysInFahrenheit() {
        ViewPager pager = chartsOfADayAndAHalf(false);
        View today = loadedPage(pager, app.getString(R.string.today));
        assertEquals("70.7°", text(today, R.id.activity_conditions_page_tempTextView));
        assertEquals("75.2°", text(today, R.id.activity_conditions_page_tempMaxTextView));
        assertEquals("64.4°", text(today, R.id.activity_conditions_page_tempMinTextView));

        pager.setCurrentItem(0);
        View yesterday = loadedPage(pager, app.getString(R.string.yesterday));
        assertEquals("59.0°", text(yesterday, R.id.activity_conditions_page_tempMaxTextView));
    }
}
