/*
 * Models one paired alarm device and its saved settings. It is built either from a BLE
 * advertisement object or from a saved JSON object, and toJSON writes back every key the JSON
 * constructor reads. The advertisement path derives the four capability flags from the device type
 * and seeds defaults, while the JSON path restores everything from the file. The alarm list is the
 * main shared state: getAlarmSyncArray and getNextAlarmDate each filter it into mAlarmSyncArray.
 * The mSync* flags, mSyncState and mAlarmSyncPosition exist only at runtime and are never written
 * out.
 */
package com.selvarel.android.alarmbox.alarmBox;

import android.util.Log;

import com.selvarel.android.alarmbox.ble.parser.AlarmBoxAdvObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmBox {
    // region Member Variables
    // Version
    private final int JSON_VERSION = 1;

    // Variables that persist to JSON
    private String mName;
    private String mAddress;
    /**
     * Stored in JSON as epoch milliseconds via getTime and rebuilt with new Date(long) on load.
     */
    private Date mDateAdded;

    // Capabilities
    private final boolean mHasVibration, mHasLCD, mHasTemperatureHumidity, mHasBacklight;
    /**
     * Set only by the advertisement constructor and never written to JSON, so a box loaded from
     * file keeps the default 0.
     */
    private int mDeviceType;

    // Privacy
    private String mAccessCode;

    // Alarms
    private ArrayList<AlarmObject> mAlarmArray;
    /**
     * Replaced by a fresh list on each call to getAlarmSyncArray or getAlarmSyncArrayEnabled, so
     * it holds whichever filtered list was built last.
     */
    private ArrayList<AlarmObject> mAlarmSyncArray;

    // Battery charge
    private int mBatteryLevel;

    // Daylight saving time
    private boolean mDstEnabled;

    public boolean mSnoozeEnabled = true;
    public int mSnoozeMax = 3;
    public int mSnoozeDuration = 5;

    public boolean mAutoSnoozeEnabled = true;
    public int mAutoSnoozeMax = 3;
    public int mAutoSnoozeDuration = 5;
    public int mAutoSnoozeTimeout = 1;

    // Alarm settings
    public boolean mScrollView = false;

    // General settings
    public boolean mTempUnitsC = true, mTimeFormat24 = false, mDateFormatMD = true;
    public int mBacklightBrightness = 2;
    public boolean mLedEnabled = true;

    // Firmware version
    private String mFirmwareVersion;

    // Timer
    private TimerObject mTimer;

    // Current weather conditions
    public double mCurrentTempC = 71;
    public int mCurrentHumidity = 101;

    // Variables that do NOT persist to JSON
    public SyncState mSyncState;
    public boolean mSyncTime = false, mSyncDST=false, mSyncAlarms = false, mSyncAlarmSettings = false;
    public boolean mSyncConditionsCurrent = false, mSyncConditionsData = false, mSyncTimer = false, mSyncBattery = false;
    public int mAlarmSyncPosition = 0;

    // JSON constants
    private static final String JSON_FILE_STRUCTURE_VERSION = "jsonVersion";
    private static final String JSON_NAME = "name";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_DATE_ADDED = "dateAdded";
    private static final String JSON_HAS_VIBRATION = "hasVibration";
    private static final String JSON_HAS_LCD = "hasLCD";
    private static final String JSON_HAS_TEMPERATURE_HUMIDITY = "hasTemperatureHumidity";
    private static final String JSON_HAS_BACKLIGHT = "hasBacklight";
    private static final String JSON_ACCESS_CODE = "accessCode";
    private static final String JSON_BATTERY_LEVEL = "batteryLevel";
    private static final String JSON_DST_ENABLED = "dstEnabled";
    private static final String JSON_SNOOZE_ENABLED = "snoozeEnabled";
    private static final String JSON_SNOOZE_MAX = "snoozeMax";
    private static final String JSON_SNOOZE_DURATION = "snoozeDuration";
    private static final String JSON_AUTO_SNOOZE_ENABLED = "autoSnoozeEnabled";
    private static final String JSON_AUTO_SNOOZE_MAX = "autoSnoozeMax";
    private static final String JSON_AUTO_SNOOZE_DURATION = "autoSnoozeDuration";
    private static final String JSON_AUTO_SNOOZE_TIMEOUT = "autoSnoozeTimeout";
    private static final String JSON_SCROLL_VIEW = "scrollView";
    private static final String JSON_TEMP_UNITS_C = "tempUnitsC";
    private static final String JSON_TIME_FORMAT_24 = "timeFormat24";
    private static final String JSON_DATE_FORMAT_MD = "dateFormatMD";
    private static final String JSON_BACKLIGHT_BRIGHTNESS = "backlightBrightness";
    private static final String JSON_LED_ENABLED = "ledEnabled";
    private static final String JSON_ALARMS = "alarms";
    private static final String JSON_TIMER = "timer";
    private static final String JSON_FIRMWARE_VERSION = "firmwareVersion";
    private static final String JSON_CURRENT_TEMP_C = "currentTempC";
    private static final String JSON_CURRENT_HUMIDITY = "currentHumidity";

    public enum SyncState {
        BLE_OBJECT_SYNC_STATE_Idle,
        BLE_OBJECT_SYNC_STATE_Discovering,
        BLE_OBJECT_SYNC_STATE_AwaitingHighSpeed,
        BLE_OBJECT_SYNC_STATE_Battery,
        BLE_OBJECT_SYNC_STATE_Time,
        BLE_OBJECT_SYNC_STATE_DST,
        BLE_OBJECT_SYNC_STATE_Alarm,
        BLE_OBJECT_SYNC_STATE_AlarmSetting,
        BLE_OBJECT_SYNC_STATE_Timeout,
        BLE_OBJECT_SYNC_STATE_Timer,
        BLE_OBJECT_SYNC_STATE_ConditionsCurrent,
        BLE_OBJECT_SYNC_STATE_ConditionsData,
        BLE_OBJECT_SYNC_STATE_Lock,
        BLE_OBJECT_SYNC_STATE_Notify
    }


    //  endregion

    // region Getters and Setters
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean hasVibration() {
        return this.mHasVibration;
    }

    public boolean hasLCD() {
        return this.mHasLCD;
    }

    public boolean hasTemperatureHumidity() {
        return this.mHasTemperatureHumidity;
    }

    public boolean hasBacklight() {
        return this.mHasBacklight;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    public ArrayList<AlarmObject> getAlarms() {
        return mAlarmArray;
    }

    public void setAlarms(ArrayList<AlarmObject> passedArray) {
        this.mAlarmArray = passedArray;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setDstEnabled(boolean dstEnabled) { mDstEnabled = dstEnabled; }

    public boolean isDstEnabled() { return mDstEnabled; }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public TimerObject getTimer() {
        return mTimer;
    }

    public void setTimer(TimerObject timer) {
        this.mTimer = timer;
    }
    // endregion

    // region Constructors
    public AlarmBox(AlarmBoxAdvObject newAdvObject) {
        mName = newAdvObject.getName();
        mAddress = newAdvObject.getAddress();
        mDeviceType = newAdvObject.getDeviceType();
        // A new access code is generated for each box created from an advertisement; the JSON path
        // restores the saved code instead.
        mAccessCode = random();
        mFirmwareVersion = newAdvObject.getFirmwareVersion();

        // The device type picks the capability set; for example, type 2 turns on LCD,
        // temperature/humidity and backlight, while an unknown type such as 0 or 5 falls to
        // default with all four false.
        switch (this.mDeviceType) {
            case 1:
                // Vibration
                mHasVibration = true;

                mHasLCD = false;
                mHasTemperatureHumidity = false;
                mHasBacklight = false;
                break;

            case 2:
                // LCD, Temperature & Backlight
                mHasVibration = false;
                mHasLCD = true;
                mHasTemperatureHumidity = true;
                mHasBacklight = true;
                break;

            case 3:
                // Temperature
                mHasVibration = false;
                mHasLCD = false;
                mHasTemperatureHumidity = true;
                mHasBacklight = false;
                break;

            case 4:
                // LCD & Temperature
                mHasVibration = false;
                mHasLCD = true;
                mHasTemperatureHumidity = true;
                mHasBacklight = false;
                break;

            default:
                mHasVibration = false;
                mHasLCD = false;
                mHasTemperatureHumidity = false;
                mHasBacklight = false;
                break;
        }

        mAlarmArray = new ArrayList<AlarmObject>();
        // Only LCD devices start with five placeholder alarms, named "Alarm 1" to "Alarm 5"
        // because i runs 0..4 and the label uses i + 1; every other type starts with an empty
        // list.
        if (this.mHasLCD) {
            for (int i=0; i<5; i++) {
                String alarmName = "Alarm " + Integer.toString(i + 1);
                AlarmObject alarm = new AlarmObject(alarmName);
                mAlarmArray.add(alarm);
            }
        }

        mBatteryLevel = 100;
        mDstEnabled = true;

        mTimer = new TimerObject();

        mDateAdded = new Date();

        mSyncState = SyncState.BLE_OBJECT_SYNC_STATE_Idle;
    }

    public AlarmBox(JSONObject alarmBoxJSON) throws JSONException {
        // Every read uses the throwing getters, so any missing or wrongly typed key aborts the
        // whole box with JSONException, and the serializer then skips that box.
        mName = alarmBoxJSON.getString(JSON_NAME);
        mAddress = alarmBoxJSON.getString(JSON_ADDRESS);
        mDateAdded = new Date(alarmBoxJSON.getLong(JSON_DATE_ADDED));
        mHasVibration = alarmBoxJSON.getBoolean(JSON_HAS_VIBRATION);
        mHasLCD = alarmBoxJSON.getBoolean(JSON_HAS_LCD);
        mHasTemperatureHumidity = alarmBoxJSON.getBoolean(JSON_HAS_TEMPERATURE_HUMIDITY);
        mHasBacklight = alarmBoxJSON.getBoolean(JSON_HAS_BACKLIGHT);

        mAccessCode = alarmBoxJSON.getString(JSON_ACCESS_CODE);
        mBatteryLevel = alarmBoxJSON.getInt(JSON_BATTERY_LEVEL);
        mDstEnabled = alarmBoxJSON.getBoolean(JSON_DST_ENABLED);

        mSnoozeEnabled = alarmBoxJSON.getBoolean(JSON_SNOOZE_ENABLED);
        mSnoozeMax = alarmBoxJSON.getInt(JSON_SNOOZE_MAX);
        mSnoozeDuration = alarmBoxJSON.getInt(JSON_SNOOZE_DURATION);

        mAutoSnoozeEnabled = alarmBoxJSON.getBoolean(JSON_AUTO_SNOOZE_ENABLED);
        mAutoSnoozeMax = alarmBoxJSON.getInt(JSON_AUTO_SNOOZE_MAX);
        mAutoSnoozeDuration = alarmBoxJSON.getInt(JSON_AUTO_SNOOZE_DURATION);
        mAutoSnoozeTimeout = alarmBoxJSON.getInt(JSON_AUTO_SNOOZE_TIMEOUT);

        mScrollView = alarmBoxJSON.getBoolean(JSON_SCROLL_VIEW);

        mTempUnitsC = alarmBoxJSON.getBoolean(JSON_TEMP_UNITS_C);
        mTimeFormat24 = alarmBoxJSON.getBoolean(JSON_TIME_FORMAT_24);
        mDateFormatMD = alarmBoxJSON.getBoolean(JSON_DATE_FORMAT_MD);
        mBacklightBrightness = alarmBoxJSON.getInt(JSON_BACKLIGHT_BRIGHTNESS);
        mLedEnabled = alarmBoxJSON.getBoolean(JSON_LED_ENABLED);

        mFirmwareVersion = alarmBoxJSON.getString(JSON_FIRMWARE_VERSION);

        mCurrentTempC = alarmBoxJSON.getDouble(JSON_CURRENT_TEMP_C);
        mCurrentHumidity = alarmBoxJSON.getInt(JSON_CURRENT_HUMIDITY);

        // Alarms
        mAlarmArray = new ArrayList<AlarmObject>();
        JSONArray alarms = alarmBoxJSON.getJSONArray(JSON_ALARMS);
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            // A bad alarm entry is logged and dropped rather than failing the box, so the loaded
            // list can be shorter than the saved array.
            try {
                AlarmObject newAlarm = new AlarmObject(alarm);
                mAlarmArray.add(newAlarm);
            } catch (Exception e) {
                Log.e("AlarmBox", "Error loading Alarm: " + e);
            }
        }

        // Timer
        JSONObject timer = alarmBoxJSON.getJSONObject(JSON_TIMER);
        mTimer = new TimerObject(timer);
    }

    public void addAlarm(AlarmObject alarm){
        // Changes the list in memory only; nothing is written to disk until the manager saves.
        mAlarmArray.add(alarm);
    }

    public void deleteAlarmAtIndex(int index) {
        // Indexes at or past the end are ignored; a negative index is not checked and reaches
        // ArrayList.remove, which throws IndexOutOfBoundsException.
        if (index < mAlarmArray.size()) {
            mAlarmArray.remove(index);
        }
    }

    public ArrayList<AlarmObject> getAlarmSyncArray() {
        mAlarmSyncArray = new ArrayList<AlarmObject>();

        // LCD devices get every alarm, others only alarms where alarmOn = true
        for (AlarmObject alarm : mAlarmArray) {
            // The non-short-circuit | gives the same result as || here because both operands are
            // plain booleans: an LCD box includes an alarm that is off, and a non-LCD box skips
            // it.
            if(alarm.alarmOn | mHasLCD) {
                mAlarmSyncArray.add(alarm);
            }
        }
        return mAlarmSyncArray;
    }

    /**
     * Unlike getAlarmSyncArray, this ignores the LCD flag, so only enabled alarms count for every
     * device type; getNextAlarmDate relies on that.
     */
    private ArrayList<AlarmObject> getAlarmSyncArrayEnabled() {
        mAlarmSyncArray = new ArrayList<AlarmObject>();

        // Only send alarms where alarmOn = true
        for (AlarmObject alarm : mAlarmArray) {
            if(alarm.alarmOn) {
                mAlarmSyncArray.add(alarm);
            }
        }
        return mAlarmSyncArray;
    }
    // endregion

    // region JSON
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // The version is written for the file format, but the JSON constructor does not read it.
        json.put(JSON_FILE_STRUCTURE_VERSION, JSON_VERSION);

        json.put(JSON_NAME, mName);
        json.put(JSON_ADDRESS, mAddress);
        json.put(JSON_DATE_ADDED, mDateAdded.getTime());
        json.put(JSON_HAS_VIBRATION, mHasVibration);
        json.put(JSON_HAS_LCD, mHasLCD);
        json.put(JSON_HAS_TEMPERATURE_HUMIDITY, mHasTemperatureHumidity);
        json.put(JSON_HAS_BACKLIGHT, mHasBacklight);

        json.put(JSON_ACCESS_CODE, mAccessCode);
        json.put(JSON_BATTERY_LEVEL, mBatteryLevel);
        json.put(JSON_DST_ENABLED, mDstEnabled);

        json.put(JSON_SNOOZE_ENABLED, mSnoozeEnabled);
        json.put(JSON_SNOOZE_MAX, mSnoozeMax);
        json.put(JSON_SNOOZE_DURATION, mSnoozeDuration);

        json.put(JSON_AUTO_SNOOZE_ENABLED, mAutoSnoozeEnabled);
        json.put(JSON_AUTO_SNOOZE_MAX, mAutoSnoozeMax);
        json.put(JSON_AUTO_SNOOZE_DURATION, mAutoSnoozeDuration);
        json.put(JSON_AUTO_SNOOZE_TIMEOUT, mAutoSnoozeTimeout);
        json.put(JSON_SCROLL_VIEW, mScrollView);

        json.put(JSON_TEMP_UNITS_C, mTempUnitsC);
        json.put(JSON_TIME_FORMAT_24, mTimeFormat24);
        json.put(JSON_DATE_FORMAT_MD, mDateFormatMD);
        json.put(JSON_BACKLIGHT_BRIGHTNESS, mBacklightBrightness);
        json.put(JSON_LED_ENABLED, mLedEnabled);

        json.put(JSON_FIRMWARE_VERSION, mFirmwareVersion);

        json.put(JSON_CURRENT_TEMP_C, mCurrentTempC);
        json.put(JSON_CURRENT_HUMIDITY, mCurrentHumidity);

        // Alarms
        JSONArray alarms = new JSONArray();
        // Alarms are written in list order, so a reload keeps their order apart from entries that
        // fail to parse.
        for (AlarmObject alarm : mAlarmArray) {
            alarms.put(alarm.toJSON());
        }
        json.put(JSON_ALARMS, alarms);

        // Timer
        JSONObject timerJSON = mTimer.toJSON();
        json.put(JSON_TIMER, timerJSON);

        return json;
    }
    // endregion

    // region Accessory functions
    public static String random() {
        // Each of the four characters comes from its own nextInt(96), which gives 0..95; adding 32
        // shifts that to codes 32 through 127 inclusive, and repeated characters can occur.
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = 4;
        char tempChar;
        // Printable ASCII characters (32..127)
        for (int i = 0; i < randomLength; i++){
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * Returns null when no alarm is on; otherwise it returns the trigger date with the smallest
     * offset from now, scanning the enabled alarms in list order.
     */
    public Date getNextAlarmDate() {
        ArrayList<AlarmObject> alarmSyncArray = getAlarmSyncArrayEnabled();
        int numAlarms = alarmSyncArray.size();
        long dateDiff=0, dateMinimum=0;
        Date nextAlarmTrigger = new Date();
        Date now = new Date();
        AlarmObject nextAlarm;

        if (numAlarms==0) {
            // No alarms
            nextAlarmTrigger = null;
        } else {
            for (int i=0; i<numAlarms; i++) {
                nextAlarm = alarmSyncArray.get(i);
                Date nextAlarmTime = nextAlarm.dateForNextAlarmTrigger();
                dateDiff = (nextAlarmTime.getTime() - now.getTime());
               // The first alarm seeds the minimum, and later ones replace it only when strictly
               // earlier, so ties keep the earlier list entry; for example, offsets 3000, 1000 and
               // 1000 ms select the second alarm.
               if (i==0) {
                   // First alarm (or only one)
                   dateMinimum = dateDiff;
                   nextAlarmTrigger = nextAlarm.dateForNextAlarmTrigger();
               }  else {
                   if (dateDiff < dateMinimum){
                       dateMinimum = dateDiff;
                       nextAlarmTrigger = nextAlarm.dateForNextAlarmTrigger();
                   }
               }
            }
        }

        return nextAlarmTrigger;
    }

    // endregion

}
