/*
 * Models one paired alarm box and its persisted state: the hardware capabilities, the settings,
 * the alarm list and the timer, plus flags that drive a sync state machine. An instance is built
 * either from a scan result, which draws the capabilities from the device type and fills in
 * defaults, or from a saved JSON object. toJSON writes back every key the JSON constructor reads,
 * so a saved box reloads with the same values. The alarm-list helpers feed both syncing and the
 * next-alarm lookup.
 */
package com.selvarel.android.tcl_alarm.alarmBox;

import android.util.Log;

import com.selvarel.android.tcl_alarm.ble.parser.AlarmBoxAdvObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class AlarmBox {
    /**
     * The schema version written by this code. Files saved as version 1 lack the alarmBeeping key,
     * and the JSON constructor handles that case.
     */
    private final int JSON_VERSION = 2;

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
    private static final String JSON_LED_ENABLED = "ledEnabled";
    private static final String JSON_BACKLIGHT_BRIGHTNESS = "backlightBrightness";
    private static final String JSON_FIRMWARE_VERSION = "firmwareVersion";
    private static final String JSON_CURRENT_TEMP_C = "currentTempC";
    private static final String JSON_CURRENT_HUMIDITY = "currentHumidity";
    private static final String JSON_ALARM_BEEPING = "alarmBeeping";
    private static final String JSON_ALARMS = "alarms";
    private static final String JSON_TIMER = "timer";

    private String mName;
    private String mAddress;
    private Date mDateAdded;
    /**
     * Set only by the scan-result constructor. It is neither saved nor loaded, so it stays 0 on a
     * box rebuilt from JSON, and the capability flags below are used instead.
     */
    private int mDeviceType;
    /**
     * The four capability flags are final and must be assigned exactly once in each constructor,
     * which is why every switch branch sets all four.
     */
    private final boolean mHasVibration;
    private final boolean mHasLCD;
    private final boolean mHasTemperatureHumidity;
    private final boolean mHasBacklight;
    /**
     * Four random printable characters made by random() when a box is first created, and kept
     * unchanged through save and load.
     */
    private String mAccessCode;

    //Settings
    private int mBatteryLevel;
    private boolean mDstEnabled;
    public boolean mSnoozeEnabled = true;
    public int mSnoozeMax = 3;
    public int mSnoozeDuration = 5;
    public boolean mAutoSnoozeEnabled = true;
    public int mAutoSnoozeMax = 3;
    public int mAutoSnoozeDuration = 5;
    public int mAutoSnoozeTimeout = 1;
    public boolean mScrollView = false;
    public boolean mTempUnitsC = true;
    public boolean mTimeFormat24 = false;
    public boolean mDateFormatMD = true;
    public int mBacklightBrightness = 2;
    public boolean mLedEnabled = true;
    public boolean mAlarmBeeping = false;
    private String mFirmwareVersion;

    /**
     * These values hold only until a reading or a saved file replaces them.
     */
    public double mCurrentTempC = 71;
    public int mCurrentHumidity = 101;


    private ArrayList<AlarmObject> mAlarmArray;
    private TimerObject mTimer;

    //Syncing
    public  AlarmBox.SyncState mSyncState;
    public boolean mSyncTime = false;
    public boolean mSyncDST = false;
    public boolean mSyncAlarms = false;
    public boolean mSyncAlarmSettings = false;
    public boolean mSyncAlarmStatus = false;
    public boolean mSyncConditionsCurrent = false;
    public boolean mSyncConditionsData = false;
    public boolean mSyncTimer = false;
    public boolean mSyncBattery = false;
    public int mAlarmSyncPosition = 0;

    /**
     * A scratch list rebuilt from scratch by both getAlarmSyncArray methods, so each call replaces
     * the list the last call returned.
     */
    private ArrayList<AlarmObject> mAlarmSyncArray;

    /**
     * Holds the version read from a file. It is raised to JSON_VERSION after a version-1 upgrade
     * so the next save records the current schema.
     */
    private int mJsonFileStructureVersion = JSON_VERSION;

    public enum SyncState {
        BLE_OBJECT_SYNC_STATE_Idle,
        BLE_OBJECT_SYNC_STATE_Discovering,
        BLE_OBJECT_SYNC_STATE_AwaitingHighSpeed,
        BLE_OBJECT_SYNC_STATE_Battery,
        BLE_OBJECT_SYNC_STATE_Time,
        BLE_OBJECT_SYNC_STATE_DST,
        BLE_OBJECT_SYNC_STATE_Alarm,
        BLE_OBJECT_SYNC_STATE_AlarmSetting,
        BLE_OBJECT_SYNC_STATE_AlarmStatus,
        BLE_OBJECT_SYNC_STATE_Timeout,
        BLE_OBJECT_SYNC_STATE_Timer,
        BLE_OBJECT_SYNC_STATE_ConditionsCurrent,
        BLE_OBJECT_SYNC_STATE_ConditionsData,
        BLE_OBJECT_SYNC_STATE_Lock,
        BLE_OBJECT_SYNC_STATE_Notify,
    }

    public AlarmBox(AlarmBoxAdvObject alarmBoxAdvObject){
        //Initializing a new Alarm Box
        mDateAdded = new Date();
        mName = alarmBoxAdvObject.getName();
        mAddress = alarmBoxAdvObject.getAddress();
        mDeviceType = alarmBoxAdvObject.getDeviceType();
        mAccessCode = random();
        mFirmwareVersion = alarmBoxAdvObject.getFirmwareVersion();

        //Setup the Hardware Capabilities
        switch (mDeviceType) {
            case 1:
                mHasVibration = true;
                mHasLCD = false;
                mHasTemperatureHumidity = false;
                mHasBacklight = false;
                break;
            case 2:
                mHasVibration = false;
                mHasLCD = true;
                mHasTemperatureHumidity = true;
                mHasBacklight = true;
                break;
            case 3:
                mHasVibration = false;
                mHasLCD = false;
                mHasTemperatureHumidity = true;
                mHasBacklight = false;
                break;
            case 4:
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

        // Create an Array of Default Alarms
        mAlarmArray = new ArrayList<>();

        // Only LCD devices start with five named alarms, "Alarm 1" to "Alarm 5". Every other
        // device starts with an empty list.
        if(mHasLCD){
            for(int i = 0; i < 5; i++){
                String alarmName = "Alarm " + (i + 1);

                AlarmObject newAlarm = new AlarmObject(alarmName);
                mAlarmArray.add(newAlarm);
            }
        }

        // Set Defaults
        mBatteryLevel = 100;
        mDstEnabled = true;
        mTimer = new TimerObject();

        mSyncState = AlarmBox.SyncState.BLE_OBJECT_SYNC_STATE_Idle;
    }

    /**
     * Every key except the per-alarm entries is required. A missing or mistyped key throws
     * JSONException and aborts the whole box, while a bad alarm entry is logged and skipped so the
     * other alarms still load.
     */
    public AlarmBox(JSONObject json) throws JSONException{
        mJsonFileStructureVersion = json.getInt(JSON_FILE_STRUCTURE_VERSION);
        mName = json.getString(JSON_NAME);
        mAddress = json.getString(JSON_ADDRESS);
        mDateAdded = new Date(json.getLong(JSON_DATE_ADDED));


        mHasVibration = json.getBoolean(JSON_HAS_VIBRATION);
        mHasLCD = json.getBoolean(JSON_HAS_LCD);
        mHasTemperatureHumidity = json.getBoolean(JSON_HAS_TEMPERATURE_HUMIDITY);
        mHasBacklight = json.getBoolean(JSON_HAS_BACKLIGHT);

        mAccessCode = json.getString(JSON_ACCESS_CODE);
        mBatteryLevel = json.getInt(JSON_BATTERY_LEVEL);
        mDstEnabled = json.getBoolean(JSON_DST_ENABLED);

        mSnoozeEnabled = json.getBoolean(JSON_SNOOZE_ENABLED);
        mSnoozeMax = json.getInt(JSON_SNOOZE_MAX);
        mSnoozeDuration = json.getInt(JSON_SNOOZE_DURATION);

        mAutoSnoozeEnabled = json.getBoolean(JSON_AUTO_SNOOZE_ENABLED);
        mAutoSnoozeMax = json.getInt(JSON_AUTO_SNOOZE_MAX);
        mAutoSnoozeDuration = json.getInt(JSON_AUTO_SNOOZE_DURATION);
        mAutoSnoozeTimeout = json.getInt(JSON_AUTO_SNOOZE_TIMEOUT);

        mScrollView = json.getBoolean(JSON_SCROLL_VIEW);
        mTempUnitsC = json.getBoolean(JSON_TEMP_UNITS_C);
        mTimeFormat24 = json.getBoolean(JSON_TIME_FORMAT_24);
        mDateFormatMD = json.getBoolean(JSON_DATE_FORMAT_MD);

        mBacklightBrightness = json.getInt(JSON_BACKLIGHT_BRIGHTNESS);
        mLedEnabled = json.getBoolean(JSON_LED_ENABLED);

        mFirmwareVersion = json.getString(JSON_FIRMWARE_VERSION);

        mCurrentTempC = json.getDouble(JSON_CURRENT_TEMP_C);
        mCurrentHumidity = json.getInt(JSON_CURRENT_HUMIDITY);

        mAlarmArray  = new ArrayList<>();

        JSONArray jsonAlarms = json.getJSONArray(JSON_ALARMS);

        for(int i = 0; i < jsonAlarms.length(); i++){
            JSONObject o = jsonAlarms.getJSONObject(i);
            try {
                AlarmObject alarmObject = new AlarmObject(o);
                mAlarmArray.add(alarmObject);
            } catch (Exception e) {
                Log.e("AlarmBox", "Error loading Alarm: " + e);
            }
        }

        JSONObject timer = json.getJSONObject(JSON_TIMER);
        mTimer = new TimerObject(timer);

        // Version-1 files never stored alarmBeeping, so it defaults to false and the version is
        // bumped. Any other version must contain the key.
        if(mJsonFileStructureVersion == 1){
            mAlarmBeeping = false;
            mJsonFileStructureVersion = JSON_VERSION;
        } else {
            mAlarmBeeping = json.getBoolean(JSON_ALARM_BEEPING);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean hasVibration(){
        return mHasVibration;
    }

    public boolean hasLCD(){
        return mHasLCD;
    }

    public boolean hasTemperatureHumidity(){
        return mHasTemperatureHumidity;
    }

    public boolean hasBacklight(){
        return mHasBacklight;
    }

    public String getAccessCode() {
        return mAccessCode;
    }

    /**
     * Returns the live list, so callers that change it change this box's alarms directly.
     */
    public ArrayList<AlarmObject> getAlarms(){
        return mAlarmArray;
    }

    public void setAlarms(ArrayList<AlarmObject> passedArray) {
        mAlarmArray = passedArray;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel(){
        return mBatteryLevel;
    }

    public void setDstEnabled(boolean dstEnabled) {
        this.mDstEnabled = dstEnabled;
    }

    public boolean isDstEnabled(){
        return mDstEnabled;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public TimerObject getTimer(){
        return mTimer;
    }

    public void setTimer(TimerObject timer) {
        this.mTimer = timer;
    }

    public void addAlarm(AlarmObject newAlarm){
        mAlarmArray.add(newAlarm);
    }

    /**
     * An index at or past the end is ignored rather than throwing.
     */
    public void deleteAlarmAtIndex(int i) {
        if(i < mAlarmArray.size()) {
            mAlarmArray.remove(i);
        }
    }

    /**
     * On LCD devices every alarm is included whether on or off. Otherwise only alarms with alarmOn
     * set are included. For example, with three alarms of which one is on, an LCD box returns 3
     * and a non-LCD box returns 1.
     */
    public ArrayList<AlarmObject> getAlarmSyncArray(){
        mAlarmSyncArray = new ArrayList<>();

        for(AlarmObject a : mAlarmArray){
            if(a.alarmOn || mHasLCD) {
                mAlarmSyncArray.add(a);
            }
        }

        return mAlarmSyncArray;
    }

    /**
     * Always filters on alarmOn, whatever the hardware. getNextAlarmDate relies on this so it only
     * considers active alarms.
     */
    public ArrayList<AlarmObject> getAlarmSyncArrayEnabled(){
        mAlarmSyncArray = new ArrayList<>();

        for(AlarmObject a : mAlarmArray){
            if(a.alarmOn) {
                mAlarmSyncArray.add(a);
            }
        }

        return mAlarmSyncArray;
    }

    /**
     * Always writes alarmBeeping and the current version, so the output reloads through the
     * version-2 branch. mTimer must be non-null, and each alarm is serialized in list order.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_FILE_STRUCTURE_VERSION, mJsonFileStructureVersion);
        json.put(JSON_NAME, mName);
        json.put(JSON_ADDRESS, mAddress);
        // Stored as epoch milliseconds and restored with new Date(long).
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

        json.put(JSON_ALARM_BEEPING, mAlarmBeeping);

        JSONArray alarms = new JSONArray();

        for(AlarmObject a : mAlarmArray){
            alarms.put(a.toJSON());
        }

        json.put(JSON_ALARMS, alarms);

        JSONObject timer = mTimer.toJSON();
        json.put(JSON_TIMER, timer);

        return json;
    }

    /**
     * Expects a "major.minor.build" string with at least two periods, and a part that parses as an
     * int. For "1.4.12", the periods sit at 1 and 3, so position 2 takes substring(2,3) = "4" and
     * returns 4. Positions other than 1, 2 or 3 return 0.
     */
    public int getFirmwareVersion(int position) {
        int firstPeriodPosition = getFirmwareVersion().indexOf(".");
        int secondPeriodPosition = getFirmwareVersion().indexOf(".",firstPeriodPosition+1);

        String firmwareMajor = getFirmwareVersion().substring(0, firstPeriodPosition);
        String firmwareMinor = getFirmwareVersion().substring(firstPeriodPosition + 1,secondPeriodPosition);
        String firmwareBuild = getFirmwareVersion().substring(secondPeriodPosition + 1, getFirmwareVersion().length());

        int returnVal = 0;

        if(position == 1){
            returnVal = Integer.parseInt(firmwareMajor);
        } else if(position == 2){
            returnVal = Integer.parseInt(firmwareMinor);
        } else if (position == 3) {
            returnVal = Integer.parseInt(firmwareBuild);
        }

        return returnVal;
    }

    public static String random() {
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = 4;
        char tempChar;
        for (int i = 0; i < randomLength; i++) {
            // nextInt(96) yields 0 to 95, so each char code lies between 32 and 127.
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * Returns null when no alarm is enabled. Otherwise it returns the enabled alarm whose next
     * trigger is the fewest milliseconds from now. On equal times the earlier alarm in the list
     * wins, because only a strictly smaller value replaces the current choice.
     */
    public Date getNextAlarmDate(){
        ArrayList<AlarmObject> syncArray = getAlarmSyncArrayEnabled();

        int numAlarms = syncArray.size();

        Date nowDate = new Date();
        Date nextAlarmDate = new Date();

        long nextAlarmMillis = 0;

        if(numAlarms == 0){
            nextAlarmDate = null;
        } else {
            for(int i = 0; i < numAlarms; i++){
                AlarmObject a = syncArray.get(i);
                long millis = (a.dateForNextAlarmTrigger().getTime() - nowDate.getTime());

                // The first alarm seeds the minimum, so no sentinel value is needed for the
                // comparison.
                if(i == 0){
                    nextAlarmDate = a.dateForNextAlarmTrigger();
                    nextAlarmMillis = millis;
                } else {
                    if(millis < nextAlarmMillis){
                        nextAlarmDate = a.dateForNextAlarmTrigger();
                        nextAlarmMillis = millis;
                    }
                }
            }
        }

        return nextAlarmDate;
    }
}
