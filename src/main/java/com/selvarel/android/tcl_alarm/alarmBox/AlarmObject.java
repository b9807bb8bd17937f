package com.selvarel.android.tcl_alarm.alarmBox;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm for the AlarmBox
 */
public class AlarmObject {
    // JSON tags
    private static final String JSON_ALARM_NAME = "alarmName";
    private static final String JSON_ALARM_ON = "alarmOn";

    private static final String JSON_CHIME_ENABLED = "chimeEnabled";
    private static final String JSON_CHIME_ID = "chimeId";
    private static final String JSON_CHIME_VOLUME = "chimeVolume";

    private static final String JSON_VIBRATION_ENABLED = "vibrationEnabled";
    private static final String JSON_VIBRATION_ID = "vibrationId";
    private static final String JSON_VIBRATION_STRENGTH = "vibrationStrength";

    private static final String JSON_ALARM_HOUR = "alarmHour";
    private static final String JSON_ALARM_MIN = "alarmMin";

    private static final String JSON_ALARM_DAYS = "alarmDays";
    private static final String JSON_ALARM_DAYS_SUNDAY = "sunday";
    private static final String JSON_ALARM_DAYS_MONDAY = "monday";
    private static final String JSON_ALARM_DAYS_TUESDAY = "tuesday";
    private static final String JSON_ALARM_DAYS_WEDNESDAY = "wednesday";
    private static final String JSON_ALARM_DAYS_THURSDAY = "thursday";
    private static final String JSON_ALARM_DAYS_FRIDAY = "friday";
    private static final String JSON_ALARM_DAYS_SATURDAY = "saturday";

    public String name;
    public boolean alarmOn;
    public Date alarmTime;

    // the Chime section has three parts: a boolean for whether it is on or off,
    // the ID of the chime, and the volume
    public boolean chimeEnabled;
    public int chimeId;
    public int chimeVolume;

    // the Vibration section has 3 parts: a boolean for whether it's on or off,
    // the type of vibration, and how hard to vibrate
    public boolean vibrationEnabled;
    public int vibrationId;
    public int vibrationStrength;

    // the Days of the Week section needs to know what hour and minute the alarm is to trigger at
    // it also has 7 boolean values for each day, with true meaning you want to trigger on that day
    public int alarmHour;
    public int alarmMin;
    /**
     * Index 0 is Sunday through 6 Saturday, matching Calendar.DAY_OF_WEEK minus 1; all false means
     * a one-time alarm.
     */
    public boolean[] alarmDays = new boolean[7];

    // default constructor
    public AlarmObject(String passedName) {
        name = passedName;
        alarmHour = 9;
        alarmMin = 0;
        chimeEnabled = true;
        chimeId = 0;
        chimeVolume = 3;
        vibrationEnabled = true;
        vibrationId = 0;
        vibrationStrength = 3;

        // alarmDays starts all false, so this is a one-time alarm and alarmOn keeps its default
        // false.
        alarmTime = dateForNextAlarmTrigger();
    }

    // constructor for new alarm based on time selected
    public AlarmObject(Date passedDate) {
        // alarmTime is kept as given rather than recomputed; name stays null and no day is
        // selected.
        alarmTime = passedDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(alarmTime);
        alarmHour = cal.get(Calendar.HOUR_OF_DAY);
        alarmMin = cal.get(Calendar.MINUTE);
        chimeEnabled = true;
        chimeId = 0;
        chimeVolume = 3;
        vibrationEnabled = true;
        vibrationId = 0;
        vibrationStrength = 3;
    }

    // Constructor for JSON object
    public AlarmObject(JSONObject json) throws JSONException {
        // Every key but the name is required; a missing key throws JSONException. toJSON leaves
        // the name out when it is null.
        name = json.optString(JSON_ALARM_NAME, null);
        alarmOn = json.getBoolean(JSON_ALARM_ON);

        chimeEnabled = json.getBoolean(JSON_CHIME_ENABLED);
        chimeId = json.getInt(JSON_CHIME_ID);
        chimeVolume = json.getInt(JSON_CHIME_VOLUME);

        vibrationEnabled = json.getBoolean(JSON_VIBRATION_ENABLED);
        vibrationId = json.getInt(JSON_VIBRATION_ID);
        vibrationStrength = json.getInt(JSON_VIBRATION_STRENGTH);

        // get each individual day of the week boolean
        JSONObject jsonAlarmDays = json.getJSONObject(JSON_ALARM_DAYS);
        alarmDays[0] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_SUNDAY);
        alarmDays[1] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_MONDAY);
        alarmDays[2] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_TUESDAY);
        alarmDays[3] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_WEDNESDAY);
        alarmDays[4] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_THURSDAY);
        alarmDays[5] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_FRIDAY);
        alarmDays[6] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_SATURDAY);

        alarmHour = json.getInt(JSON_ALARM_HOUR);
        alarmMin = json.getInt(JSON_ALARM_MIN);

        // Must run after alarmDays, alarmHour and alarmMin are read, since the trigger date is
        // computed from them.
        alarmTime = dateForNextAlarmTrigger();
    }

    // copy constructor
    public AlarmObject(AlarmObject alarmObject) {
        alarmTime = alarmObject.alarmTime;
        alarmOn = alarmObject.alarmOn;

        alarmHour = alarmObject.alarmHour;
        alarmMin = alarmObject.alarmMin;
        chimeEnabled = alarmObject.chimeEnabled;
        chimeId = alarmObject.chimeId;
        chimeVolume = alarmObject.chimeVolume;
        alarmDays = alarmObject.alarmDays.clone();
        name = alarmObject.name;
        vibrationEnabled = alarmObject.vibrationEnabled;
        vibrationId = alarmObject.vibrationId;
        vibrationStrength = alarmObject.vibrationStrength;
    }

    /**
     * One-time means no weekday is selected.
     */
    public boolean isAlarmOnce() {
        boolean alarmOnce = true;
        for (boolean currentDay : alarmDays) {
            if (currentDay) {
                alarmOnce = false;
            }
        }
        return alarmOnce;
    }

    // returns the next time the alarm should trigger
    public Date dateForNextAlarmTrigger() {
        // get the current date and determine if the alarm should trigger today, tomorrow,
        // or sometime in the future

        boolean alarmOnce = isAlarmOnce();

        // get now Date object
        Date nowDate = new Date();

        // get now calendar object
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);

        // get alarm calendar object
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH),
                alarmHour, alarmMin, 0);

        // get now day of week
        int nowDayOfWeek0_6 = nowCal.get(Calendar.DAY_OF_WEEK) - 1;

        // test if alarm should trigger today (for "only once" alarms, it will always be true that alarm will trigger today)
        if (alarmOnce || alarmDays[nowDayOfWeek0_6]) {
            // test if current time is before or after the alarm time
            boolean alarmToday = true;
            // The alarm counts as today only when its hour:minute is later than now; the same
            // minute counts as passed. With now at 9:00:30, a 9:00 alarm is not today.
            if (alarmHour <= nowCal.get(Calendar.HOUR_OF_DAY)) {
                if (alarmHour == nowCal.get(Calendar.HOUR_OF_DAY)) {
                    if (alarmMin <= nowCal.get(Calendar.MINUTE)) {
                        alarmToday = false;
                    }
                } else {
                    alarmToday = false;
                }
            }

            if (alarmToday) {
                // return alarm date for today
                return alarmCal.getTime();

                // a "only once" alarm whose time has already passed today triggers tomorrow
            } else if (!alarmDays[nowDayOfWeek0_6]) {
                // A one-time alarm has no day set, so alarmDays of today is false and it always
                // lands here. Adding a day lets Calendar roll over month and year ends.
                alarmCal.add(Calendar.DAY_OF_MONTH, 1);
                return alarmCal.getTime();
            }
            // a repeating alarm that has already passed today falls through to find the next day
        }

        // find the next day that the alarm should sound and return the date object for that day
        for (int i = 1; i <= 7; i++) {
            // i runs 1 to 7, so i = 7 is today one week on, for a repeating alarm whose time
            // passed and that repeats only today. Now Monday (1), alarm Wednesday only: j = 3 at i
            // = 2, two days ahead.
            int j = (nowDayOfWeek0_6 + i) % 7;
            if (alarmDays[j]) {
                alarmCal.add(Calendar.DAY_OF_MONTH, i);
                return alarmCal.getTime();
            }
        }

        // Not reached by the branches above: one-time alarms return before the loop, and any set
        // day is found within seven steps.
        return null;
    }

    // ToJSON method is used to flatten the alarm object before saving it to the JSON file
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JSON_ALARM_NAME, name);
        json.put(JSON_ALARM_ON, alarmOn);

        json.put(JSON_CHIME_ENABLED, chimeEnabled);
        json.put(JSON_CHIME_ID, chimeId);
        json.put(JSON_CHIME_VOLUME, chimeVolume);

        json.put(JSON_VIBRATION_ENABLED, vibrationEnabled);
        json.put(JSON_VIBRATION_ID, vibrationId);
        json.put(JSON_VIBRATION_STRENGTH, vibrationStrength);

        // add each individual day of the week boolean
        JSONObject jsonAlarmDays = new JSONObject();
        jsonAlarmDays.put(JSON_ALARM_DAYS_SUNDAY, alarmDays[0]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_MONDAY, alarmDays[1]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_TUESDAY, alarmDays[2]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_WEDNESDAY, alarmDays[3]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_THURSDAY, alarmDays[4]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_FRIDAY, alarmDays[5]);
        jsonAlarmDays.put(JSON_ALARM_DAYS_SATURDAY, alarmDays[6]);
        json.put(JSON_ALARM_DAYS, jsonAlarmDays);

        json.put(JSON_ALARM_HOUR, alarmHour);
        json.put(JSON_ALARM_MIN, alarmMin);

        return json;
    }
}
