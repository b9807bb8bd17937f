/*
 * Shows one day of a box's stored temperature and humidity readings as two charts, each with a now
 * or average value and the day's max and min, and lets the user page between days. Static fields
 * hold the chosen box, the day window (timestamp1 to timestamp2, set from mOffset days back) and
 * the chart data, so the static loader classes can read them without an activity reference. A day
 * change runs in this order: mOffset changes, updateTimestamps runs, then the between-timestamps
 * loader restarts. onLoadFinished turns its cursor into parallel value and timestamp lists plus
 * padded axis bounds. The pager adapter then rebuilds every page, and a settled swipe to a side
 * page shifts the day and snaps back to the middle page.
 */
package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.database.SQLiteCursorLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that is also its own loader callback, so the cursor from whichever loader runs arrives
 * in onLoadFinished.
 */
public class ConditionsActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = DeviceListActivity.class.getSimpleName();

    private static ConditionsPagerAdapter mAdapter;
    /**
     * Box resolved from the address extra in onCreate; its address keys every query, and its unit
     * flag and current readings feed the labels.
     */
    private static AlarmBox mCurrentAlarmBox;

    /**
     * Page the pager last settled on: 1 is the day page, while 0 and 2 are placeholders whose
     * selection triggers a day change.
     */
    private static int mSelectedPageIndex;
    private static ViewPager mViewPager;

    /**
     * valuesTemp and xAxisTemp are parallel, as are the two humidity lists: index i holds a
     * reading and its timestamp in milliseconds, and the series read both at that same index.
     */
    private static ArrayList<Number> valuesTemp;
    private static ArrayList<Number> valuesHumidity;
    private static ArrayList<Number> xAxisTemp;
    private static ArrayList<Number> xAxisHumidity;
    /**
     * Series built in onCreate that read the lists on each call, so refilling the lists and
     * rebuilding the pages is enough to change a chart.
     */
    private static XYSeries mXYSeriesTemp;
    private static XYSeries mXYSeriesHumidity;

    /**
     * Unpadded extremes and mean of the last load, kept for the text labels after maxY and minY
     * have been padded for the axis.
     */
    private static float mMinTemp;
    private static float mMaxTemp;
    private static float mAverageTemp;

    private static int mMinHumidity;
    private static int mMaxHumidity;
    private static int mAverageHumidity;

    /**
     * During onLoadFinished these track the running extremes; afterwards they hold the padded axis
     * bounds used by the plots.
     */
    private static float maxY;
    private static float minY;
    private static float maxYHumidity;
    private static float minYHumidity;

    /**
     * Loader ids handled by onCreateLoader; onCreate, onResume and updateTimestampsAndReload all
     * use LOADER_BETWEEN.
     */
    public static final int LOADER_ALL = 0;
    public static final int LOADER_GREATER_THAN = 1;
    public static final int LOADER_LESS_THAN = 2;
    public static final int LOADER_BETWEEN = 3;

    /**
     * Start and end of the shown day in epoch milliseconds, set by updateTimestamps and read by
     * the loaders and the chart domain.
     */
    private static long timestamp1;
    private static long timestamp2;

    /**
     * Intent extra holding the address of the box whose readings are shown.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Number of days back from today; 0 means today and also limits the pager to two pages.
     */
    private static int mOffset = 0;
    /**
     * True while a query runs, so an empty page hides the no-data text instead of showing it
     * before the result is in.
     */
    private static boolean mLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conditions);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.conditions);

        Intent intent = getIntent();

        // Requiring AlarmBox argument
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The box must be known before any loader runs, since each loadCursor reads its address.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));

        valuesTemp = new ArrayList<Number>();
        valuesHumidity = new ArrayList<Number>();
        xAxisTemp = new ArrayList<Number>();
        xAxisHumidity = new ArrayList<Number>();
        maxY = 71;
        minY = -41;
        maxYHumidity = 101;
        minYHumidity = 101;

        // Reading the lists on every call means the plot draws whatever the last load left in
        // them.
        mXYSeriesTemp = new XYSeries() {
           @Override
            public int size() {
               return valuesTemp.size();
           }

            @Override
            public Number getX(int index) {
                return xAxisTemp.get(index);
            }

            @Override
            public Number getY(int index) {
                return valuesTemp.get(index);
            }

            @Override
            public String getTitle() {
                return null;
            }
        };

        mXYSeriesHumidity = new XYSeries() {
            @Override
            public int size() {
                return valuesHumidity.size();
            }

            @Override
            public Number getX(int index) {
                return xAxisHumidity.get(index);
            }

            @Override
            public Number getY(int index) {
                return valuesHumidity.get(index);
            }

            @Override
            public String getTitle() {
                return null;
            }
        };

        // Page 1 is selected first, so the user can swipe left to an earlier day at once.
        mViewPager = (ViewPager) findViewById(R.id.activity_conditions_viewPager);
        mAdapter = new ConditionsPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mSelectedPageIndex = 1;
        mViewPager.setCurrentItem(mSelectedPageIndex);
        mViewPager.setOnPageChangeListener(mOnPageChangerListener);

        // The window must be set before initLoader, because the loader's query reads timestamp1
        // and timestamp2.
        mLoading = true;
        updateTimestamps();

        getLoaderManager().initLoader(LOADER_BETWEEN, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen goes back to today; notifyDataSetChanged is needed because
        // getCount depends on mOffset.
        mOffset = 0;
        mAdapter.notifyDataSetChanged();
        updateTimestamps();
        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holding the today action is inflated only on past days; updateTimestamps
        // invalidates the menu, so this runs again after each day change.
        if (mOffset != 0) {
            getMenuInflater().inflate(R.menu.menu_conditions, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The today action resets the offset and reloads; the home arrow finishes with RESULT_OK
        // before falling through to the default handling.
        if (item.getItemId() == R.id.menu_conditions_action_today) {
            mOffset = 0;
            updateTimestampsAndReload();
            result = true;
        } else {
            if (item.getItemId() == android.R.id.home) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also finishes with RESULT_OK, so the caller gets the same result as from the home
        // arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Maps a loader id to its cursor loader; an unknown id gives null.
        if (id == LOADER_ALL) {
            return new ConditionListAllCursorLoader(this);
        } else if (id == LOADER_GREATER_THAN) {
            return new ConditionListGreaterCursorLoader(this);
        } else if (id == LOADER_LESS_THAN) {
            return new ConditionListLessCursorLoader(this);
        } else if (id == LOADER_BETWEEN) {
            return new ConditionListBetweenCursorLoader(this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the previous lists in place, but the loading state still ends
        // below.
        if (data != null) {
            Log.d(TAG, "conditions retrieved: " + data.getCount());

            // The cursor is walked from the first row for getCount rows, so an empty cursor leaves
            // every list empty and both charts hidden.
            data.moveToFirst();

            int timestampCol = data.getColumnIndex("timestamp");
            int tempCCol = data.getColumnIndex("tempC");
            int humidityCol = data.getColumnIndex("humidity");

            valuesTemp.clear();
            valuesHumidity.clear();
            xAxisTemp.clear();
            xAxisHumidity.clear();
            // maxY above 199 and maxYHumidity above 100 mean no reading has been kept yet. The
            // first kept value sets both max and min, and later ones only widen them.
            maxY = 200;
            minY = -41;
            maxYHumidity = 101;
            minYHumidity = 0;

            mAverageTemp = 0;
            mAverageHumidity = 0;

            int countTemp = 0;
            int countHumidity = 0;

            // Temperature and humidity are filtered separately, so a row can add a point to one
            // chart and not the other.
            for(int x = 0; x < data.getCount(); x++) {
                long timestamp = data.getLong(timestampCol);
                float tempC = data.getFloat(tempCCol);
                int humidity = data.getInt(humidityCol);

                // Temperatures of 70.1 or more are skipped; the test runs on the value from the
                // database, before any conversion to the box's unit.
                if (tempC < 70.1) {
                    if (!mCurrentAlarmBox.mTempUnitsC)
                        tempC = (float) DeviceListActivity.convertCtoF(tempC);
                    valuesTemp.add(tempC);
                    xAxisTemp.add(timestamp);

                    // For example, kept readings 22, 25 and 19 give max and min 22, then max 25,
                    // then min 19.
                    if (maxY > 199) {
                        maxY = tempC;
                        minY = tempC;
                    } else if (tempC > maxY) {
                        maxY = tempC;
                    } else if (tempC < minY) {
                        minY = tempC;
                    }
                    mAverageTemp += tempC;
                    countTemp++;
                }

                // Humidity values above 100 are skipped, with the same first-value rule for the
                // extremes.
                if (humidity < 101) {
                    valuesHumidity.add(humidity);
                    xAxisHumidity.add(timestamp);

                    if (maxYHumidity > 100) {
                        maxYHumidity = humidity;
                        minYHumidity = humidity;
                    } else if (humidity > maxYHumidity) {
                        maxYHumidity = humidity;
                    } else if (humidity < minYHumidity) {
                        minYHumidity = humidity;
                    }
                    mAverageHumidity += humidity;
                    countHumidity++;
                }

                data.moveToNext();
            }

            if (valuesTemp.size() != 0) {
                mMaxTemp = maxY;
                mMinTemp = minY;
                // The padding is a quarter of the span, at least 1. For example, min 20 and max 30
                // pad by 2.5 to an axis of 17.5 to 32.5, while a flat 22 gets 21 to 23.
                float rangePaddingTemp = (maxY - minY) / 4f;
                if (rangePaddingTemp < 1)
                    rangePaddingTemp = 1;
                minY = minY - rangePaddingTemp;
                maxY = maxY + rangePaddingTemp;
                // countTemp equals the number of kept readings here, so it is not zero inside this
                // branch.
                mAverageTemp = mAverageTemp / countTemp;
            }

            if (valuesHumidity.size() != 0) {
                mMaxHumidity = (int) maxYHumidity;
                mMinHumidity = (int) minYHumidity;
                // Humidity is padded the same way, then rounded and clamped to 0..100; for
                // example, 2 to 10 pads by 2 to an axis of 0 to 12.
                float rangePaddingHumidity = (maxYHumidity - minYHumidity) / 4f;
                if (rangePaddingHumidity < 1)
                    rangePaddingHumidity = 1;
                minYHumidity = Math.round(minYHumidity - rangePaddingHumidity);
                maxYHumidity = Math.round(maxYHumidity + rangePaddingHumidity);

                if (minYHumidity < 0)
                    minYHumidity = 0;
                if (maxYHumidity > 100)
                    maxYHumidity = 100;
                // Integer division truncates: a sum of 125 over 2 readings gives 62.
                mAverageHumidity = mAverageHumidity / countHumidity;
           }
        }
        // Clearing mLoading before notifyDataSetChanged lets the rebuilt page show the no-data
        // text for an empty day.
        mLoading = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Computes the shown day's window from mOffset, then invalidates the menu, since whether the
     * today action appears depends on mOffset.
     */
    private void updateTimestamps() {
        Calendar cal1 = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        // clear followed by a set of only year, month and day gives local midnight of the current
        // day.
        cal1.clear();
        cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DATE));
        // For example, mOffset 2 starts the window at midnight two days ago. Whole calendar days
        // are taken, so a day with a clock change (23 or 25 hours) keeps its own midnights.
        cal1.add(Calendar.DATE, -mOffset);
        timestamp1 = cal1.getTime().getTime();
        // The end is the next midnight.
        cal1.add(Calendar.DATE, 1);
        timestamp2 = cal1.getTime().getTime();
        Log.d(TAG, "timestamp1: " + timestamp1 + " timestamp2: " + timestamp2);
        invalidateOptionsMenu();
    }

    /**
     * The window is updated before the restart so the new query uses it. The value lists are
     * emptied so the rebuilt pages hide the old day's charts until onLoadFinished refills them.
     * Page 1 is reselected without animation, which puts the user back on the day page.
     */
    private void updateTimestampsAndReload() {
        updateTimestamps();
        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
        // Move the data out of the charts
        valuesTemp.clear();
        valuesHumidity.clear();
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(1, false);
    }

    /**
     * Pages are rebuilt from the static state on each notifyDataSetChanged: page 1 shows the day,
     * and pages 0 and 2 are loading placeholders.
     */
    private class ConditionsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Today has no page 2, so the user cannot swipe to a later day.
            if (mOffset == 0)
                return 2;
            else
                return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_conditions_page, null);
            TextView tv = (TextView) view.findViewById(R.id.activity_conditions_page_dateTextView);
            Button buttonLeft = (Button) view.findViewById(R.id.activity_conditions_page_leftButton);
            Button buttonRight = (Button) view.findViewById(R.id.activity_conditions_page_rightButton);
            XYPlot plot = (XYPlot) view.findViewById(R.id.activity_conditions_page_chart1);
            XYPlot plot2 = (XYPlot) view.findViewById(R.id.activity_conditions_page_chart2);
            LinearLayout tempLabels = (LinearLayout) view.findViewById(R.id.activity_conditions_page_tempDetailsLayout);
            LinearLayout humidityLabels = (LinearLayout) view.findViewById(R.id.activity_conditions_page_humidityDetailsLayout);
            TextView noDataTemp = (TextView) view.findViewById(R.id.activity_conditions_page_tempNoData);
            TextView noDataHumidity = (TextView) view.findViewById(R.id.activity_conditions_page_humidityNoData);

            TextView nowTemp = (TextView) view.findViewById(R.id.activity_conditions_page_tempTextView);
            TextView maxTemp = (TextView) view.findViewById(R.id.activity_conditions_page_tempMaxTextView);
            TextView minTemp = (TextView) view.findViewById(R.id.activity_conditions_page_tempMinTextView);
            TextView nowHumidity = (TextView) view.findViewById(R.id.activity_conditions_page_humidityTextView);
            TextView maxHumidity = (TextView) view.findViewById(R.id.activity_conditions_page_humidityMaxTextView);
            TextView minHumidity = (TextView) view.findViewById(R.id.activity_conditions_page_humidityMinTextView);

            TextView nowAveTemp = (TextView) view.findViewById(R.id.activity_conditions_page_tempNow);
            TextView nowAveHumidity = (TextView) view.findViewById(R.id.activity_conditions_page_humidityNow);

            TextView tv4am = (TextView) view.findViewById(R.id.activity_conditions_page_time1TextView);
            TextView tv8am = (TextView) view.findViewById(R.id.activity_conditions_page_time2TextView);
            TextView tv4pm = (TextView) view.findViewById(R.id.activity_conditions_page_time3TextView);
            TextView tv8pm = (TextView) view.findViewById(R.id.activity_conditions_page_time4TextView);

            // The fixed calendar day is used only for its hour, so the four time-of-day labels
            // follow the locale's short time format.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(2015, Calendar.JANUARY, 1, 4, 0, 0);
            tv4am.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 8);
            tv8am.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 16);
            tv4pm.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 20);
            tv8pm.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));

            // Only the middle page gets charts and labels; the side pages show only the loading
            // text.
            if (position == 1) {
                // Today hides the right arrow, matching the missing later page.
                if (mOffset == 0) {
                    tv.setText(R.string.today);
                    buttonRight.setVisibility(View.INVISIBLE);
                } else if (mOffset == 1) {
                    tv.setText(R.string.yesterday);
                } else {
                    Date shownDate = new Date(timestamp1);
                    DateFormat df1 = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // Days before yesterday show the weekday name plus the locale's long date of
                    // timestamp1.
                    tv.setText(new SimpleDateFormat("EEEE").format(shownDate) + ", " + df1.format(shownDate));
                }

                LineAndPointFormatter series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(new PointLabelFormatter());
                series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_temperature);
                // Setting the point label formatter to null after configure leaves the points
                // without value labels.
                series1Format.setPointLabelFormatter(null);
                plot.addSeries(mXYSeriesTemp, series1Format);

                // The domain is fixed to the day window so readings sit at their time of day, and
                // the range to the padded bounds from onLoadFinished.
                plot.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);
                plot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
                plot.setPlotMargins(0, 0, 0, 0);
                plot.setPlotPadding(0, 0, 0, 0);

                plot.getGraphWidget().setGridPaddingTop(25f);
                plot.getGraphWidget().setGridPaddingBottom(25f);

                plot.setDomainLabelWidget(null);
                plot.setBackgroundPaint(null);
                plot.getGraphWidget().setBackgroundPaint(null);
                plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
                plot.setBorderPaint(null);

                plot.getGraphWidget().setDomainLabelWidth(0f);
                plot.getGraphWidget().setRangeLabelWidth(0f);

                plot.getGraphWidget().setDomainLabelPaint(null);
                plot.getGraphWidget().setDomainOriginLabelPaint(null);
                // With the range label width set to 0, a negative horizontal offset places the
                // labels left of the grid.
                plot.getGraphWidget().setRangeLabelHorizontalOffset(-140f);
                plot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot.getGraphWidget().getRangeLabelPaint().setTextSize(45f);
                plot.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                // Temperature ticks show one decimal and a degree sign; humidity ticks below are
                // whole numbers.
                plot.setRangeValueFormat(new DecimalFormat("#.0"+'\u00B0'));

                plot.getGraphWidget().setRangeOriginLabelPaint(null);
                plot.getGraphWidget().setDomainOriginLinePaint(null);
                plot.getGraphWidget().setRangeOriginLinePaint(null);
                plot.getLayoutManager().remove(plot.getTitleWidget());
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getLayoutManager().remove(plot.getLegendWidget());
                plot.getLayoutManager().remove(plot.getDomainLabelWidget());

                LineAndPointFormatter series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(new PointLabelFormatter());
                series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_humidity);
                series2Format.setPointLabelFormatter(null);
                plot2.addSeries(mXYSeriesHumidity, series2Format);

                plot2.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);
                plot2.setRangeBoundaries(minYHumidity, maxYHumidity, BoundaryMode.FIXED);
                plot2.setPlotMargins(0, 0, 0, 0);
                plot2.setPlotPadding(0, 0, 0, 0);

                plot2.getGraphWidget().setGridPaddingTop(25f);
                plot2.getGraphWidget().setGridPaddingBottom(25f);

                plot2.setDomainLabelWidget(null);
                plot2.setBackgroundPaint(null);
                plot2.getGraphWidget().setBackgroundPaint(null);
                plot2.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
                plot2.setBorderPaint(null);

                plot2.getGraphWidget().setDomainLabelWidth(0f);
                plot2.getGraphWidget().setRangeLabelWidth(0f);
                plot2.getGraphWidget().setDomainLabelPaint(null);
                plot2.getGraphWidget().setDomainOriginLabelPaint(null);
                plot2.getGraphWidget().setRangeLabelHorizontalOffset(-90f);
                plot2.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot2.getGraphWidget().getRangeLabelPaint().setTextSize(45f);
                plot2.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                plot2.setRangeValueFormat(new DecimalFormat("#"));

                plot2.getGraphWidget().setRangeOriginLabelPaint(null);
                plot2.getGraphWidget().setDomainOriginLinePaint(null);
                plot2.getGraphWidget().setRangeOriginLinePaint(null);
                plot2.getLayoutManager().remove(plot2.getTitleWidget());
                plot2.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                plot2.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                plot2.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
                plot2.getLayoutManager().remove(plot2.getLegendWidget());
                plot2.getLayoutManager().remove(plot2.getDomainLabelWidget());

                // With no readings, the chart and its labels are hidden, and the no-data text
                // appears only once loading has finished.
                if (valuesTemp.size() == 0) {
                    tempLabels.setVisibility(View.GONE);
                    plot.setVisibility(View.GONE);
                    if (!mLoading) {
                        noDataTemp.setVisibility(View.VISIBLE);
                    }
                } else {
                    tempLabels.setVisibility(View.VISIBLE);
                    plot.redraw();
                    plot.setVisibility(View.VISIBLE);

                    // Today shows the box's current reading, passed through convertCtoF when
                    // mTempUnitsC is false; past days show the mean of the loaded readings.
                    if (mOffset == 0) {
                        nowAveTemp.setText(R.string.now);
                        if (mCurrentAlarmBox.mTempUnitsC) {
                            nowTemp.setText(String.format("%.1f\u00B0", mCurrentAlarmBox.mCurrentTempC));
                        } else {
                            nowTemp.setText(String.format("%.1f\u00B0",
                                    DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                        }
                    } else {
                        nowAveTemp.setText(R.string.average);
                        nowTemp.setText(String.format("%.1f\u00B0", mAverageTemp));
                    }

                    // The day's max and min were stored in the box's unit.
                    maxTemp.setText(String.format("%.1f\u00B0", mMaxTemp));
                    minTemp.setText(String.format("%.1f\u00B0", mMinTemp));
                }

                if (valuesHumidity.size() == 0) {
                    humidityLabels.setVisibility(View.GONE);
                    plot2.setVisibility(View.GONE);
                    if (!mLoading) {
                        noDataHumidity.setVisibility(View.VISIBLE);
                    }
                } else {
                    humidityLabels.setVisibility(View.VISIBLE);
                    plot2.redraw();
                    plot2.setVisibility(View.VISIBLE);

                    // Humidity follows the same today versus past split, using whole-number
                    // values.
                    if (mOffset == 0) {
                        nowAveHumidity.setText(R.string.now);
                        nowHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                    } else {
                        nowAveHumidity.setText(R.string.average);
                        nowHumidity.setText(mAverageHumidity + "%");
                    }

                    maxHumidity.setText(mMaxHumidity + "%");
                    minHumidity.setText(mMinHumidity + "%");
                }
            } else {
                // Placeholder pages hide everything but the loading text.
                plot.setVisibility(View.GONE);
                plot2.setVisibility(View.GONE);
                noDataHumidity.setVisibility(View.GONE);
                noDataTemp.setVisibility(View.GONE);
                buttonLeft.setVisibility(View.INVISIBLE);
                buttonRight.setVisibility(View.INVISIBLE);
                tempLabels.setVisibility(View.GONE);
                humidityLabels.setVisibility(View.GONE);
                tv.setText(R.string.loading_data);
            }
            // The page view is added to the container and returned as its own key, which matches
            // the identity check in isViewFromObject.
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every page, which is
         * how new data and a new day reach the views.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mSelectedPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Acting only once scrolling stops means a settled swipe to page 0 moves one day back
            // and a swipe to page 2 one day forward. mOffset is kept at 0 or above, and
            // updateTimestampsAndReload then returns to page 1.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mSelectedPageIndex == 0) {
                    mOffset++;
                    updateTimestampsAndReload();
                } else if (mSelectedPageIndex == 2) {
                    if (mOffset > 0)
                        mOffset--;
                    updateTimestampsAndReload();
                }
            }
        }
    };

    /**
     * Each loader builds its cursor from the box address and the static window fields at the time
     * it runs.
     */
    private static class ConditionListAllCursorLoader extends SQLiteCursorLoader {
        public ConditionListAllCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            return AlarmBoxManager.get(getContext()).queryConditionsAll(mCurrentAlarmBox.getAddress());
        }
    }

    private static class ConditionListGreaterCursorLoader extends SQLiteCursorLoader {

        public ConditionListGreaterCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Rows after timestamp1 only, with no end bound.
            return AlarmBoxManager.get(getContext())
                    .queryConditionsAfterTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }
    }

    private static class ConditionListLessCursorLoader extends SQLiteCursorLoader {

        public ConditionListLessCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Rows before timestamp1 only.
            return AlarmBoxManager.get(getContext())
                    .queryConditionsBeforeTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }
    }

    private static class ConditionListBetweenCursorLoader extends SQLiteCursorLoader {

        public ConditionListBetweenCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Setting mLoading here covers restarts too, so pages rebuilt before the result
            // arrives do not show the no-data text.
            mLoading = true;
            return AlarmBoxManager.get(getContext())
                    .queryConditionsBetweenTimestamps(mCurrentAlarmBox.getAddress(), timestamp1, timestamp2);
        }
    }
}
