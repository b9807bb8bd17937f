package com.selvarel.android.alarmbox.alarmBox;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// AlarmObject represents all the important parts of one of the alarms accessible on the alarm cube

public class AlarmObject {

    // Private variables to track alarm status in JSON format. Used to load/store internally
    private static final String JSON_ALARM_NAME = "alarmName";
    private static final String JSON_ALARM_ON = "alarmOn";
    private static final String JSON_CHIME_ENABLED = "chimeEnabled";
    private static final String JSON_CHIME_ID = "chimeId";
    private static final String JSON_CHIME_VOLUME = "chimeVolume";
    private static final String JSON_VIBRATION_ENABLED = "vibrationEnabled";
    private static final String JSON_VIBRATION_ID = "vibrationId";
    private static final String JSON_VIBRATION_STRENGTH = "vibrationStrength";
    private static final String JSON_ALARM_DAYS = "alarmDays";
    private static final String JSON_ALARM_DAYS_MONDAY = "monday";
    private static final String JSON_ALARM_DAYS_TUESDAY = "tuesday";
    private static final String JSON_ALARM_DAYS_WEDNESDAY = "wednesday";
    private static final String JSON_ALARM_DAYS_THURSDAY = "thursday";
    private static final String JSON_ALARM_DAYS_FRIDAY = "friday";
    private static final String JSON_ALARM_DAYS_SATURDAY = "saturday";
    private static final String JSON_ALARM_DAYS_SUNDAY = "sunday";
    private static final String JSON_ALARM_HOUR = "alarmHour";
    private static final String JSON_ALARM_MIN = "alarmMin";

    // Public variables used by the app to interact with alarm information
    public String name;
    public Date alarmTime;
    public boolean alarmOn;
    public boolean chimeEnabled;
    public int chimeId;
    public int chimeVolume;
    public boolean vibrationEnabled;
    public int vibrationId;
    public int vibrationStrength;

    // alarmDays is an array of booleans, one for each day of the week, indicating whether the alarm will repeat on that day
    // true = repeat alarm on that day, false = don't repeat
    // all false = alarm will only go off once
    public boolean[] alarmDays = new boolean[7];
    public int alarmHour;
    public int alarmMin;

    // Initialize an alarm with the given name
    // Set default values for alarm parts and time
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
        // The array starts all false, so this is a one-time alarm: the next 9:00 today if it is
        // still ahead, otherwise 9:00 tomorrow. alarmOn keeps its default of false.
        alarmTime = dateForNextAlarmTrigger();
    }

    // Initialize an alarm based solely on a Date. Set default values for alarm parts
    public AlarmObject(Date passedDate) {
        // name stays null and alarmDays stays all false. Hour and minute are read in the default
        // time zone.
        alarmTime = passedDate;
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTime(alarmTime);
        alarmHour = alarmCal.get(Calendar.HOUR_OF_DAY);
        alarmMin = alarmCal.get(Calendar.MINUTE);
        chimeEnabled = true;
        chimeId = 0;
        chimeVolume = 3;
        vibrationEnabled = true;
        vibrationId = 0;
        vibrationStrength = 3;
    }

    // Initialize an alarm based on a JSON object, pulling the relevant variables
    public AlarmObject(JSONObject json) throws JSONException {
        // Every key but the name is required. A missing key or a value of the wrong type throws
        // JSONException. toJSON leaves the name out when it is null.
        name = json.optString(JSON_ALARM_NAME, null);
        alarmOn = json.getBoolean(JSON_ALARM_ON);
        chimeEnabled = json.getBoolean(JSON_CHIME_ENABLED);
        chimeId = json.getInt(JSON_CHIME_ID);
        chimeVolume = json.getInt(JSON_CHIME_VOLUME);
        vibrationEnabled = json.getBoolean(JSON_VIBRATION_ENABLED);
        vibrationId = json.getInt(JSON_VIBRATION_ID);
        vibrationStrength = json.getInt(JSON_VIBRATION_STRENGTH);
        JSONObject jsonAlarmDays = json.getJSONObject(JSON_ALARM_DAYS);
        // Index 0 is Sunday, which matches the Calendar.DAY_OF_WEEK - 1 lookup in
        // dateForNextAlarmTrigger. toJSON writes the days in this same order.
        alarmDays[0] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_SUNDAY);
        alarmDays[1] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_MONDAY);
        alarmDays[2] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_TUESDAY);
        alarmDays[3] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_WEDNESDAY);
        alarmDays[4] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_THURSDAY);
        alarmDays[5] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_FRIDAY);
        alarmDays[6] = jsonAlarmDays.getBoolean(JSON_ALARM_DAYS_SATURDAY);
        alarmHour = json.getInt(JSON_ALARM_HOUR);
        alarmMin = json.getInt(JSON_ALARM_MIN);
        // alarmTime is not stored in JSON. It is recomputed from the current clock, so it must
        // come after the days, hour and minute are read.
        alarmTime = dateForNextAlarmTrigger();
    }

    // Copy constructor - copies the time, days, chime and vibration settings of source
    public AlarmObject(AlarmObject source) {
        // name and alarmOn are not copied: name is null and alarmOn is false. The days are a copy,
        // and alarmTime refers to the same Date instance as the source.
        alarmTime = source.alarmTime;
        alarmDays = source.alarmDays.clone();
        alarmHour = source.alarmHour;
        alarmMin = source.alarmMin;
        chimeEnabled = source.chimeEnabled;
        chimeId = source.chimeId;
        chimeVolume = source.chimeVolume;
        vibrationEnabled = source.vibrationEnabled;
        vibrationId = source.vibrationId;
        vibrationStrength = source.vibrationStrength;
    }

    // Is this a one-time alarm or a repeating alarm?
    public boolean isAlarmOnce() {
        // True when all seven days are false.
        boolean alarmOnce = true;
        for (boolean currentDay : alarmDays) {
            if (currentDay == true) {
                alarmOnce = false;
            }
        }
        return alarmOnce;
    }

    // Based on User-entered alarm values, calculate the absolute alarm date
    public Date dateForNextAlarmTrigger() {
        Date alarmDate = null;

        // Is this a one-time alarm or a repeating alarm?
        boolean alarmOnce = isAlarmOnce();

        // Pull current date and split values into Calendar
        Date nowDate = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);

        // Set alarmDate using pattern of currentDate but entered alarmTime values
        int nowYear = nowCal.get(Calendar.YEAR);
        int nowMonth = nowCal.get(Calendar.MONTH);
        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(nowYear, nowMonth, nowDay, alarmHour, alarmMin, 0);
        // This gives 0..6 with 0 as Sunday, the same order as alarmDays.
        int nowDayOfWeek = (nowCal.get(Calendar.DAY_OF_WEEK)-1); // Sunday is 1 not 0

        // If alarm is one-time or repeats today
        if (alarmOnce || alarmDays[nowDayOfWeek]) {

            // Is alarm time later than currentTime
            boolean alarmToday = true;
            //alarm is later
            if (alarmHour > nowCal.get(Calendar.HOUR_OF_DAY)) {
            }
            //current time is later
            else if (alarmHour < nowCal.get(Calendar.HOUR_OF_DAY)) {
                alarmToday = false;
            }
            //same hour
            else {
                //alarm is later
                if (alarmMin > nowCal.get(Calendar.MINUTE)) {
                    //do nothing
                }
                //current time is later or equal
                else {
                        // An alarm set for the current minute counts as already passed. It moves
                        // to tomorrow or to the next repeat day.
                        alarmToday = false;
                }
            }

            // Return alarm today if alarm time later than currentTime
            if (alarmToday) {
                alarmDate = alarmCal.getTime();
            }
            else {
                // If alarm is not repeating today - add 1d and return
                if (! alarmDays[nowDayOfWeek]) {
                    // One-time alarm already passed today. Calendar rolls the month and year as
                    // needed, for example Jan 31 becomes Feb 1.
                    alarmCal.add(Calendar.DAY_OF_MONTH,1);
                    alarmDate = alarmCal.getTime();
                }
                else {
                    // Future repeat alarm day check
                    boolean repeatDayFound = false;
                    // i runs to 7 so the scan wraps back to today. An alarm that repeats only on
                    // today's weekday, with its time passed, lands 7 days later. For example, on
                    // Wednesday (3) with only Wednesday set, i=7 gives (3+7)%7=3.
                    for (int i=1; i<=7; i++) {
                        int futureDay = ((nowDayOfWeek + i) % 7);
                        if (alarmDays[futureDay]) {
                            repeatDayFound = true;
                            alarmCal.add(Calendar.DAY_OF_MONTH,i);
                            alarmDate = alarmCal.getTime();
                            break;
                        }
                    }
                    if (!repeatDayFound) {
                      return alarmDate;
                    }
                }
            }

        }
        else {
            // Future repeat alarm day check
            boolean repeatDayFound = false;
            // Today is not a repeat day, but some other day is, so a match comes before i reaches
            // 7. For example, on Friday (5) with only Monday set, i=3 gives (5+3)%7=1, three days
            // ahead.
            for (int i=1; i<=7; i++) {
                int futureDay = ((nowDayOfWeek + i) % 7);
                if (alarmDays[futureDay]) {
                    repeatDayFound = true;
                    alarmCal.add(Calendar.DAY_OF_MONTH,i);
                    alarmDate = alarmCal.getTime();
                    break;
                }
            }
            if (!repeatDayFound) {
                return alarmDate;
            }
        }

        return alarmDate;
    }

    // Return alarm object information in JSON format
    public JSONObject toJSON() throws JSONException {
        // alarmTime is left out because the JSON constructor derives it again. Keys must stay in
        // step with that constructor.
        JSONObject json = new JSONObject();
        json.put(JSON_ALARM_NAME, name);
        json.put(JSON_ALARM_ON, alarmOn);
        json.put(JSON_CHIME_ENABLED, chimeEnabled);
        json.put(JSON_CHIME_ID, chimeId);
        json.put(JSON_CHIME_VOLUME, chimeVolume);
        json.put(JSON_VIBRATION_ENABLED, vibrationEnabled);
        json.put(JSON_VIBRATION_ID, vibrationId);
        json.put(JSON_VIBRATION_STRENGTH, vibrationStrength);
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
