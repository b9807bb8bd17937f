/*
 * Shows one calendar day of stored temperature and humidity readings for a single alarm box as two
 * line charts, with max, min and either the live or the average value beside each. The day is
 * picked by mOffset (days before today); updateTimestamps turns it into a midnight-to-midnight
 * window, the between-timestamps loader queries that window, and onLoadFinished fills the shared
 * lists and axis bounds before notifyDataSetChanged makes the pager rebuild its pages. Swiping
 * onto a side page shifts the day and snaps back to the middle page. The box, lists, bounds and
 * window are static fields so the static loader classes and the pager adapter read the same
 * values. The activity also binds the sync service, asks for a fast sync every 25 s while an idle
 * box is shown in the foreground, and finishes with a result code when the box disconnects.
 */
package com.selvarel.android.tcl_alarm;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.ble.BleDevice;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.database.SQLiteCursorLoader;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own loader callbacks object, so every initLoader and restartLoader call
 * below passes this.
 */
public class ConditionsActivity extends SelvarelActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ConditionsActivity.class.getSimpleName();
    /**
     * Intent extra key holding the box address; the broadcast receiver reads the same key from
     * service broadcasts.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Loader ids mapped to cursor loader classes in onCreateLoader; this activity starts only
     * LOADER_BETWEEN.
     */
    public static final int LOADER_ALL = 0;
    public static final int LOADER_GREATER_THAN = 1;
    public static final int LOADER_LESS_THAN = 2;
    public static final int LOADER_BETWEEN = 3;

    /**
     * Static so the static loader classes can read the box address when they query.
     */
    private static AlarmBox mCurrentAlarmBox;

    private static ViewPager mViewPager;

    /**
     * Both series read the static lists live, so clearing or refilling the lists changes what the
     * next redraw plots without re-adding the series.
     */
    private static XYSeries mXYSeriesTemp, mXYSeriesHumidity;
    /**
     * Besides being the padded axis bounds, maxY and maxYHumidity act as "no reading yet"
     * sentinels in onLoadFinished: a temperature max above 199 or a humidity max above 100 means
     * no sample has been taken yet.
     */
    private static float maxY, minY, minYHumidity, maxYHumidity;
    private static ArrayList<Number> valuesTemp, valuesHumidity, xAxisTemp, xAxisHumidity;
    /**
     * Days before today that are shown; 0 is today. The page listener never lets it go below 0.
     */
    private static int mOffset = 0;

    /**
     * Start and end of the shown day in epoch milliseconds, written by updateTimestamps and read
     * by the loaders and by the plots' domain bounds.
     */
    private static long timestamp1, timestamp2;

    /**
     * Last page the pager settled on, written by onPageSelected and read when scrolling goes idle.
     */
    private static int mSelectedPageIndex;
    /**
     * The day's real extremes and averages, kept before the axis padding is added, in the box's
     * temperature unit.
     */
    private static float mMaxTemp, mMinTemp, mAverageTemp;
    private static int mMinHumidity, mMaxHumidity, mAverageHumidity;
    private static ConditionsPagerAdapter mAdapter;

    /**
     * True while a query runs; pages built in that time hide the "no data" text so it does not
     * flash before results arrive.
     */
    private static boolean mLoading = true;


    /**
     * Created in onCreate and used only to repost rFastConnection.
     */
    private Handler mHandler;

    // MANAGE SERVICE AND ITS CALLBACKS //

    private BleSyncService mSyncService;
    private Runnable rFastConnection;

    /**
     * With offset 0 the pager has pages 0 and 1; otherwise pages 0, 1 and 2. Page 1 is the day
     * view, and pages 0 and 2 act as triggers to move one day earlier or later.
     */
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
            // Waiting for the idle state makes one swipe shift the day only once. Example: at
            // offset 0 a swipe to page 0 gives offset 1, the window becomes yesterday, and the
            // page count grows to 3.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mSelectedPageIndex == 0) {    // Go more back in time
                    mOffset++;
                    updateTimestampsAndReload();
                } else if (mSelectedPageIndex == 2) {   // Go forward in time
                    // Keeps the offset from going past today.
                    if (mOffset > 0) {
                        mOffset--;
                    }
                    // The reload moves the pager back to page 1, which fires onPageSelected(1), so
                    // a later idle state does not shift the day again.
                    updateTimestampsAndReload();
                }
            }
        }
    };


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's local binder, so the service object is returned
            // directly.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");

            // The fast-sync loop starts at connection only when the box is idle. Removing pending
            // callbacks first keeps a single chain of reposts.
            if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
                mHandler.removeCallbacks(rFastConnection);
                rFastConnection.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onResume checks this null before restarting the loop.
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };


	// Handles events fired by the sync service for the current device.
    // ACTION_SYNC_SUCCESSFUL: ignored.
	// ACTION_CONNECTION_ERROR and ACTION_DISCONNECTED: close this screen.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Broadcasts for other boxes are ignored by comparing the address extra with this box's
		// address, ignoring case.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String address = intent.getStringExtra("DEVICE_ADDRESS");
			if (address.equalsIgnoreCase(mCurrentAlarmBox.getAddress())) {
				if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {

				} else if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    // A connection error closes the screen with the same result as a
                    // disconnection.
                    disconnected();
				} else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    disconnected();
				}
			}
		}
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conditions);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.conditions);

        final Intent intent = getIntent();

        // GET ALARM BOX REFERENCE //

        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The box is found by the address passed in the launching intent and kept statically for
        // the loaders, the adapter and the service calls.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));


        // INITIALIZE LISTS //

        valuesTemp = new ArrayList<>();
        // The lists start empty, so both plots stay hidden until the first load fills them.
        valuesHumidity = new ArrayList<>();
        xAxisTemp = new ArrayList<>();
        xAxisHumidity = new ArrayList<>();

        // Starting bounds only; onLoadFinished resets all four before it computes real ones.
        maxY = 71f;
        minY = -41f;
        maxYHumidity = 101f;
        minYHumidity = 101f;

        // Temperature points use the reading timestamp as x and the temperature as y; the title is
        // null because the legend is removed from the plot.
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

        // Humidity series built the same way over its own lists.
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

        mViewPager = (ViewPager) findViewById(R.id.activity_conditions_viewPager);
        mAdapter = new ConditionsPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // The listener is registered only after setCurrentItem, so onPageSelected does not run for
        // this first selection, and the static field may still hold a value from an earlier
        // instance.
        mSelectedPageIndex = 1; // Force index on middle page
        mViewPager.setCurrentItem(1);
        mViewPager.setOnPageChangeListener(mOnPageChangerListener);
        // Set before the first query so the first pages show no "no data" text.
        mLoading = true;

        // The loader reads the static window when it queries, so the window must be set before the
        // loader starts.
        updateTimestamps();
        getLoaderManager().initLoader(LOADER_BETWEEN, null, this);


        // The handler and the runnable are created before bindService because onServiceConnected
        // uses both.
        mHandler = new Handler();
        // Repeats every 25 s while the app is in the foreground. It stops rescheduling itself once
        // the app goes to the background, and onPause cancels it until onResume.
        rFastConnection = new Runnable() {
            @Override
            public void run() {
                // Each run asks the service for a fast sync of this box and reposts itself after
                // 25 seconds.
                if (!((MyApplication) getApplication()).wasInBackground) {
                    mSyncService.startFastCommunicationsSync(mCurrentAlarmBox.getAddress());
                    mHandler.postDelayed(rFastConnection, 25000L);
                }
            }
        };

        // BIND SYNC SERVICE //

        Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(syncServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onResume() {
        // On return from background the user is sent to the device list; FLAG_ACTIVITY_CLEAR_TOP
        // finishes activities above an existing list activity in the task, this one included.
        if (((MyApplication) getApplication()).wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");

            if (getActionBar() != null) {
                Intent intent = new Intent(this, DeviceListActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }


        super.onResume();
        // Every resume shows today again, whatever day was shown before the pause.
        mOffset = 0;

        // Rebuilds the pages with the two-page count before new data arrives.
        mAdapter.notifyDataSetChanged();
        updateTimestamps();

        // Restart, not init, so a fresh query runs even when the loader was kept from before.
        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // The fast sync that onPause cancelled starts again, as at connection, for an idle box.
        if (mSyncService != null && mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
            rFastConnection.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the fast-sync reposts while the screen is not visible.
        mHandler.removeCallbacks(rFastConnection);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with bindService in onCreate.
        unbindService(mServiceConnection);
        mSyncService = null;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The "today" menu action exists only while a past day is shown; updateTimestamps calls
        // invalidateOptionsMenu, so the menu follows each offset change.
        if (mOffset != 0) {
            getMenuInflater().inflate(R.menu.menu_conditions, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menu_conditions_action_today) {

            // Jumps straight back to today and reloads.
            mOffset = 0;
            updateTimestampsAndReload();

        } else {
            if (item.getItemId() == android.R.id.home) {
                // DISCONNECTION_CODE 0 marks a normal exit, as opposed to 2 from disconnected().
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                resultIntent.putExtra("DISCONNECTION_CODE", 0);
                finish();
            }

            // Let super handle everything else, including home
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key ends the screen with the same normal-exit result as the home button.
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            resultIntent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Finishes with DISCONNECTION_CODE 2 so the caller can tell a lost connection from a normal
     * exit.
     */
    private void disconnected() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        resultIntent.putExtra("DISCONNECTION_CODE", 2);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id gives a null loader.
        Loader<Cursor> cursorLoader = null;
        if (id == LOADER_ALL) {
            cursorLoader = new ConditionListAllCursorLoader(this);
        } else if (id == LOADER_GREATER_THAN) {
            cursorLoader = new ConditionListGreaterCursorLoader(this);
        } else if (id == LOADER_LESS_THAN) {
            cursorLoader = new ConditionListLessCursorLoader(this);
        } else if (id == LOADER_BETWEEN) {
            cursorLoader = new ConditionListBetweenCursorLoader(this);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After a rotation the kept loader hands over the cursor closed below; onResume reloads.
        if (data != null && data.isClosed()) return;

        // The loop walks every row once from the first row; columns are found by name.
        if (data != null) {
            Log.d(TAG, "conditions retrieved: " + data.getCount());

            data.moveToFirst();
            int timestampIndex = data.getColumnIndex("timestamp");
            int tempCIndex = data.getColumnIndex("tempC");
            int humidityIndex = data.getColumnIndex("humidity");

            valuesTemp.clear();
            valuesHumidity.clear();
            xAxisTemp.clear();
            xAxisHumidity.clear();

            // 200 is the empty sentinel for temperature; the first accepted reading replaces both
            // maxY and minY.
            maxY = 200f;
            minY = -41f;
            maxYHumidity = 101f;
            minYHumidity = 0;

            // Sums are rebuilt from zero here and divided by their counts after the loop.
            mAverageTemp = 0f;
            mAverageHumidity = 0;

            int countTemp = 0;
            int countHumidity = 0;

            for (int index = 0; index < data.getCount(); index++) {

                long timestamp = data.getLong(timestampIndex);
                float tempC = data.getFloat(tempCIndex);
                int humidity = data.getInt(humidityIndex);

                // Readings at 70.1 °C or above are skipped for both the chart and the statistics.
                // The test is in Celsius, before any conversion.
                if (tempC < 70.1) {

                    if (!mCurrentAlarmBox.mTempUnitsC) tempC = (float) DeviceListActivity.convertCtoF(tempC);

                    valuesTemp.add(tempC);
                    xAxisTemp.add(timestamp);

                    // Trace: readings 20.0, 22.5, 19.0 give max 20 and min 20 from the first, then
                    // max 22.5, then min 19. The else-if chain is enough because the first reading
                    // sets both bounds.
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

                // Humidity above 100 is skipped; valid values are at most 100, so a max above 100
                // only means no reading yet.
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

                    // Integer sum and integer division, so the average is truncated: 45 and 46
                    // give 91 / 2 = 45.
                    mAverageHumidity += humidity;
                    countHumidity++;
                }

                data.moveToNext();

            }

            if (valuesTemp.size() != 0) {

                // The displayed extremes are taken before padding, so the labels show real
                // readings while the axis gets a margin.
                mMaxTemp = maxY;
                mMinTemp = minY;

                // A quarter of the span is added on each side, at least 1 degree. Example: 19 to
                // 22.5 gives 0.875, raised to 1, so the axis runs 18 to 23.5; 10 to 30 gives 5, so
                // 5 to 35.
                float rangePaddingTemp = (maxY - minY) / 4f;
                if (rangePaddingTemp < 1) { rangePaddingTemp = 1f; }
                minY = minY - rangePaddingTemp;
                maxY = maxY + rangePaddingTemp;


                mAverageTemp /= countTemp;
            }

            if (valuesHumidity.size() != 0) {
                mMaxHumidity = (int) maxYHumidity;
                mMinHumidity = (int) minYHumidity;

                float rangePaddingHumidity = (maxYHumidity - minYHumidity) / 4f;
                if (rangePaddingHumidity < 1) { rangePaddingHumidity = 1f; }
                // Humidity bounds are rounded and clamped to 0..100. Example: 2 to 98 gives
                // padding 24, so -22 and 122 become 0 and 100.
                minYHumidity = Math.round(minYHumidity - rangePaddingHumidity);
                maxYHumidity = Math.round(maxYHumidity + rangePaddingHumidity);

                if (minYHumidity < 0) minYHumidity = 0;
                if (maxYHumidity > 100) maxYHumidity = 100;

                mAverageHumidity /= countHumidity;
            }
        }
        // Cleared after a load even when data is null; in that case the lists keep their previous
        // contents.
        mLoading = false;
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page with the new
        // lists, bounds and labels.
        mAdapter.notifyDataSetChanged();
        // The cursor is closed here after its rows have been copied into the lists.
        if (data != null) data.close();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Derives the window from mOffset: local midnight of today minus mOffset days, up to the
     * following midnight.
     */
    private void updateTimestamps() {

        Calendar cal1 = Calendar.getInstance();

        final Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        // clear() zeroes the time fields, so setting only year, month and day leaves the calendar
        // at 00:00:00.000 local time.
        cal1.clear();
        cal1.set(calNow.get(Calendar.YEAR),
                calNow.get(Calendar.MONTH),
                calNow.get(Calendar.DAY_OF_MONTH));

        // Whole calendar days back, so a day with a clock change (23 or 25 hours) keeps its own
        // midnights.
        cal1.add(Calendar.DAY_OF_MONTH, -mOffset);
        timestamp1 = cal1.getTime().getTime();
        // The window runs to the next midnight. For example, offset 1 covers yesterday's midnight
        // up to today's midnight.
        cal1.add(Calendar.DAY_OF_MONTH, 1);
        timestamp2 = cal1.getTime().getTime();

        Log.d(TAG, "timestamp1: " + timestamp1 + " timestamp2: " + timestamp2);

        // Refreshes the menu so the "today" action follows the new offset.
        invalidateOptionsMenu();

    }


    private void updateTimestampsAndReload() {
        // The window is updated first because the restarted loader reads it.
        updateTimestamps();

        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
        // Emptying the value lists makes the day page hide its plots while the new query runs.
        valuesTemp.clear();
        valuesHumidity.clear();

        mAdapter.notifyDataSetChanged();
        // Jumps to the middle page without animation, ready for the next swipe.
        mViewPager.setCurrentItem(1, false);
    }


    /**
     * Lists the three service actions that the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");

        return intentFilter;
    }


    // Adapter for ViewPager

    private class ConditionsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Two pages for today (no later day to move to), three for a past day.
            return (mOffset == 0) ? 2 : 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each call inflates a new page; nothing is reused, since every notifyDataSetChanged
            // drops all pages.
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_conditions_page, null);

            TextView tv = (TextView) view.findViewById(
                    R.id.activity_conditions_page_dateTextView);

            Button buttonLeft = (Button) view.findViewById(
                    R.id.activity_conditions_page_leftButton);

            Button buttonRight = (Button) view.findViewById(
                    R.id.activity_conditions_page_rightButton);

            XYPlot plot = (XYPlot) view.findViewById(
                    R.id.activity_conditions_page_chart1);

            XYPlot plot2 = (XYPlot) view.findViewById(
                    R.id.activity_conditions_page_chart2);

            LinearLayout tempLabels = (LinearLayout) view.findViewById(
                    R.id.activity_conditions_page_tempDetailsLayout);

            LinearLayout humidityLabels = (LinearLayout) view.findViewById(
                    R.id.activity_conditions_page_humidityDetailsLayout);

            TextView noDataTemp = (TextView) view.findViewById(
                    R.id.activity_conditions_page_tempNoData);

            TextView noDataHumidity = (TextView) view.findViewById(
                    R.id.activity_conditions_page_humidityNoData);

            TextView nowTemp = (TextView) view.findViewById(
                    R.id.activity_conditions_page_tempTextView);

            TextView maxTemp = (TextView) view.findViewById(
                    R.id.activity_conditions_page_tempMaxTextView);

            TextView minTemp = (TextView) view.findViewById(
                    R.id.activity_conditions_page_tempMinTextView);

            TextView nowHumidity = (TextView) view.findViewById(
                    R.id.activity_conditions_page_humidityTextView);

            TextView maxHumidity = (TextView) view.findViewById(
                    R.id.activity_conditions_page_humidityMaxTextView);

            TextView minHumidity = (TextView) view.findViewById(
                    R.id.activity_conditions_page_humidityMinTextView);

            TextView nowAveTemp = (TextView) view.findViewById(
                    R.id.activity_conditions_page_tempNow);

            TextView nowAveHumidity = (TextView) view.findViewById(
                    R.id.activity_conditions_page_humidityNow);

            TextView tv4am = (TextView) view.findViewById(
                    R.id.activity_conditions_page_time1TextView);

            TextView tv8am = (TextView) view.findViewById(
                    R.id.activity_conditions_page_time2TextView);

            TextView tv4pm = (TextView) view.findViewById(
                    R.id.activity_conditions_page_time3TextView);

            TextView tv8pm = (TextView) view.findViewById(
                    R.id.activity_conditions_page_time4TextView);


            // The date set here is only a carrier for the hours 4, 8, 16 and 20, formatted in the
            // locale's short time style as the four time-axis labels.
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


            // Only the middle page shows the day; the side pages are bare swipe targets built in
            // the else branch.
            if (position == 1) {
                if (mOffset == 0) {
                    tv.setText(R.string.today);
                    // No later day exists for today, so the right button is hidden.
                    buttonRight.setVisibility(View.INVISIBLE);
                } else if (mOffset == 1) {
                    tv.setText(R.string.yesterday);
                } else {
                    // For two or more days back the title is the weekday name plus the locale's
                    // long date.
                    Date shownDate = new Date(timestamp1);

                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

                    tv.setText(
                            new SimpleDateFormat("EEEE").format(shownDate)
                                    + ", " + dateFormat.format(shownDate));
                }


                LineAndPointFormatter series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(new PointLabelFormatter());
                series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_temperature);

                // Point labels are switched off, so only the line and points from the XML style
                // are drawn.
                series1Format.setPointLabelFormatter(null);
                plot.addSeries(mXYSeriesTemp, series1Format);

                // The x axis is fixed to the day window in milliseconds, so each reading sits at
                // its time of day; the y axis uses the padded bounds.
                plot.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);
                plot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
                plot.setPlotMargins(0, 0, 0, 0);

                plot.setPlotPadding(0, 0, 0, 0);
                plot.getGraphWidget().setGridPaddingTop(25);
                plot.getGraphWidget().setGridPaddingBottom(25);

                plot.setDomainLabelWidget(null);
                plot.setBackgroundPaint(null);

                plot.getGraphWidget().setBackgroundPaint(null);
                plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);

                plot.setBorderPaint(null);

                plot.getGraphWidget().setDomainLabelWidth(0);

                plot.getGraphWidget().setRangeLabelWidth(0);
                plot.getGraphWidget().setDomainLabelPaint(null);
                plot.getGraphWidget().setDomainOriginLabelPaint(null);
                plot.getGraphWidget().setRangeLabelHorizontalOffset(-140);
                plot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot.getGraphWidget().getRangeLabelPaint().setTextSize(45);

                // SUBDIVIDE splits the range into a fixed number of steps rather than fixed
                // increments, so labels follow the padded bounds.
                plot.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                // One decimal with a degree sign, e.g. 23.5 becomes "23.5°".
                plot.setRangeValueFormat(new DecimalFormat("#.0°"));
                plot.getGraphWidget().setRangeOriginLabelPaint(null);
                plot.getGraphWidget().setDomainOriginLinePaint(null);
                plot.getGraphWidget().setRangeOriginLinePaint(null);
                plot.getLayoutManager().remove(plot.getTitleWidget());

                // Transparent grid lines are hidden without being removed.
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);


                // The legend and domain label widgets are removed, so the chart fills the page.
                plot.getLayoutManager().remove(plot.getLegendWidget());
                plot.getLayoutManager().remove(plot.getDomainLabelWidget());

                // The humidity chart gets the same styling as the temperature chart, with its own
                // XML style and bounds.
                LineAndPointFormatter series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(new PointLabelFormatter());
                series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_humidity);

                series2Format.setPointLabelFormatter(null);
                plot2.addSeries(mXYSeriesHumidity, series2Format);

                plot2.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);
                plot2.setRangeBoundaries(minYHumidity, maxYHumidity, BoundaryMode.FIXED);
                plot2.setPlotMargins(0, 0, 0, 0);

                plot2.setPlotPadding(0, 0, 0, 0);
                plot2.getGraphWidget().setGridPaddingTop(25);
                plot2.getGraphWidget().setGridPaddingBottom(25);

                plot2.setDomainLabelWidget(null);
                plot2.setBackgroundPaint(null);

                plot2.getGraphWidget().setBackgroundPaint(null);
                plot2.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);

                plot2.setBorderPaint(null);

                plot2.getGraphWidget().setDomainLabelWidth(0);

                plot2.getGraphWidget().setRangeLabelWidth(0);
                plot2.getGraphWidget().setDomainLabelPaint(null);
                plot2.getGraphWidget().setDomainOriginLabelPaint(null);
                plot2.getGraphWidget().setRangeLabelHorizontalOffset(-90);
                plot2.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot2.getGraphWidget().getRangeLabelPaint().setTextSize(45);

                plot2.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                // Whole percent labels, e.g. 64.6 becomes "65".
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

                // With no temperature readings, the chart and labels are hidden; the no-data text
                // waits until loading has finished.
                if (valuesTemp.size() == 0) {
                    tempLabels.setVisibility(View.GONE);
                    plot.setVisibility(View.GONE);

                    if (!mLoading) noDataTemp.setVisibility(View.VISIBLE);

                } else {
                    tempLabels.setVisibility(View.VISIBLE);
                    plot.redraw();
                    plot.setVisibility(View.VISIBLE);

                    // For today the live reading is shown as "now" and may widen the day's max or
                    // min.
                    if (mOffset == 0 ) {
                        nowAveTemp.setText(R.string.now);


                        // The live reading is shown as "<-30°" below -30 °C (-22 °F) and as "- -"
                        // above 70 °C, matching the cut-off used when loading.
                        if (mCurrentAlarmBox.mCurrentTempC < -30) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                nowTemp.setText("<-30°");
                            } else {
                                nowTemp.setText("<-22°");
                            }
                        } else if (mCurrentAlarmBox.mCurrentTempC > 70) {
                            nowTemp.setText("- -");
                        } else {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                nowTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                            } else {
                                nowTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                            }
                        }

                        // mMaxTemp and mMinTemp are already in the box's unit, so the live Celsius
                        // reading is compared in that unit.
                        double currentTemp = mCurrentAlarmBox.mTempUnitsC ? mCurrentAlarmBox.mCurrentTempC
                                : DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC);
                        // The stored max is in the box's unit, while the validity check uses raw
                        // Celsius. Example: stored max 22.0 and live 23.4 °C show 23.4 as the max.
                        if (currentTemp > mMaxTemp && mCurrentAlarmBox.mCurrentTempC <= 70) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                maxTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                            } else {
                                maxTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                            }

                        } else {
                            maxTemp.setText(String.format("%.1f°", mMaxTemp));
                        }

                        // A valid live reading below the stored min is shown as the min.
                        if (currentTemp < mMinTemp && mCurrentAlarmBox.mCurrentTempC >= -30) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                minTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                            } else {
                                minTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                            }

                        } else {
                            minTemp.setText(String.format("%.1f°", mMinTemp));
                        }
                    } else {
                        // For a past day the average of the loaded readings replaces the live
                        // value.
                        nowAveTemp.setText(R.string.average);
                        nowTemp.setText(String.format("%.1f°", mAverageTemp));
                        // The day's max and min were stored in the box's unit.
                        maxTemp.setText(String.format("%.1f°", mMaxTemp));
                        minTemp.setText(String.format("%.1f°", mMinTemp));

                    }
                }

                if (valuesHumidity.size() == 0) {
                    humidityLabels.setVisibility(View.GONE);
                    plot2.setVisibility(View.GONE);

                    if (!mLoading) noDataHumidity.setVisibility(View.VISIBLE);
                } else {
                    humidityLabels.setVisibility(View.VISIBLE);
                    plot2.redraw();
                    plot2.setVisibility(View.VISIBLE);

                    if (mOffset == 0) {

                        nowAveHumidity.setText(R.string.now);

                        // Below 5 shows "<5%", above 100 shows "- -", and exactly 100 shows
                        // ">99%".
                        if (mCurrentAlarmBox.mCurrentHumidity < 5) {
                            nowHumidity.setText("<5%");
                        } else if (mCurrentAlarmBox.mCurrentHumidity > 100) {
                            nowHumidity.setText("- -");
                        } else if (mCurrentAlarmBox.mCurrentHumidity > 99) {
                            nowHumidity.setText(">99%");
                        } else {
                            nowHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        }

                        // A valid live humidity above the day's max, or at or above 5 and below
                        // its min, replaces that label, as for temperature.
                        if (mCurrentAlarmBox.mCurrentHumidity > mMaxHumidity && mCurrentAlarmBox.mCurrentHumidity <=
                                100) {
                            maxHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        } else {
                            maxHumidity.setText(mMaxHumidity + "%");
                        }

                        if (mCurrentAlarmBox.mCurrentHumidity < mMinHumidity  && mCurrentAlarmBox.mCurrentHumidity >= 5) {
                            minHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        } else {
                            minHumidity.setText(mMinHumidity + "%");
                        }
                    } else {
                        // For a past day the truncated integer average is shown.
                        nowAveHumidity.setText(R.string.average);
                        nowHumidity.setText(mAverageHumidity + "%");
                        maxHumidity.setText(mMaxHumidity + "%");
                        minHumidity.setText(mMinHumidity + "%");
                    }
                }
            } else {
                // Side pages show only the "loading" title, so a swipe shows that text briefly
                // until the day shifts and the pager snaps back.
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
            // The view itself is the page key; isViewFromObject compares by identity.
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

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as changed makes the pager destroy and rebuild all pages on each
            // notifyDataSetChanged, which is how new data and labels reach the screen.
            return POSITION_NONE;
        }

    }


    // CONDITION LIST LOADERS //

    private static class ConditionListAllCursorLoader extends SQLiteCursorLoader {

        // Required constructor
        public ConditionListAllCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {

            // Static nested loaders read the static box and window when they query, so the values
            // current at load time are used.
            return AlarmBoxManager.get(getContext())
                    .queryConditionsAll(mCurrentAlarmBox.getAddress());
        }

    }

    private static class ConditionListGreaterCursorLoader extends SQLiteCursorLoader {

        // Required constructor
        public ConditionListGreaterCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {

            // Queries readings after the start of the window for this box.
            return AlarmBoxManager.get(getContext())
                    .queryConditionsAfterTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }

    }

    private static class ConditionListLessCursorLoader extends SQLiteCursorLoader {

        // Required constructor
        public ConditionListLessCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {

            // Queries readings before the start of the window for this box.
            return AlarmBoxManager.get(getContext())
                    .queryConditionsBeforeTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }

    }

    private static class ConditionListBetweenCursorLoader extends SQLiteCursorLoader {

        // Required constructor
        public ConditionListBetweenCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {

            // Set when a query begins so pages built meanwhile keep the "no data" text hidden;
            // onLoadFinished clears it.
            mLoading = true;
            return AlarmBoxManager.get(getContext())
                    .queryConditionsBetweenTimestamps(mCurrentAlarmBox.getAddress(), timestamp1, timestamp2);
        }

    }

}
