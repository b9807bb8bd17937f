/*
 * Holds one countdown timer's settings and progress, converts it to and from a JSON object, and
 * formats its length as text. Durations are whole seconds, while timerStartTime is a wall-clock
 * time in milliseconds. restartTimer or resumeTimer set the start time, and
 * updateTimerDurationRemaining then derives the seconds left from it, so one of them must run
 * before the remaining value is meaningful. The running and finished flags are only stored and
 * serialized here; callers set them.
 */
package com.selvarel.android.tcl_alarm.alarmBox;

import android.content.Context;

import com.selvarel.android.tcl_alarm.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer for the AlarmBox
 */

public class TimerObject {
    // JSON tags
    private static final String JSON_TIMER_RUNNING = "timerRunning";
    private static final String JSON_TIMER_FINISHED = "timerFinished";

    private static final String JSON_TIMER_CHIME_ID = "timerChimeId";
    private static final String JSON_TIMER_CHIME_VOLUME = "timerChimeVol";

    private static final String JSON_TIMER_VIBRATION_ID = "timerVibrationId";
    private static final String JSON_TIMER_VIBRATION_STRENGTH = "timerVibrationStrength";

    private static final String JSON_TIMER_DURATION = "timerDuration";
    private static final String JSON_TIMER_DURATION_REMAINING = "timerDurationRemaining";
    private static final String JSON_TIMER_START_TIME = "timerStartTime";

    public boolean timerRunning = false;
    public boolean timerFinished = false;

    // the Chime section has two parts: the ID of the chime and the volume
    public int chimeId = 0;
    public int chimeVolume = 3;

    // the Vibration section has 2 parts: the type of vibration and then finally how hard to vibrate
    public int vibrationId = 0;
    public int vibrationStrength = 3;

    /**
     * timerDuration and timerDurationRemaining count seconds; timerStartTime is milliseconds since
     * the epoch, as returned by Date.getTime.
     */
    public long timerDuration = 0;
    public long timerDurationRemaining = 0;
    public long timerStartTime = 0;

    // default constructor
    public TimerObject() {
        // Repeats the field initializers, which must be kept equal to these values.
        timerRunning = false;
        timerFinished = false;

        chimeId = 0;
        chimeVolume = 3;
        vibrationId = 0;
        vibrationStrength = 3;

        timerDuration = 0;
        timerDurationRemaining = 0;
        timerStartTime = 0;
    }

    // Constructor for JSON object
    public TimerObject(JSONObject json) throws JSONException {
        // Every key is required, and a missing one throws JSONException. The keys must stay equal
        // to those written by toJSON, or saved timers stop loading.
        timerRunning = json.getBoolean(JSON_TIMER_RUNNING);
        timerFinished = json.getBoolean(JSON_TIMER_FINISHED);

        chimeId = json.getInt(JSON_TIMER_CHIME_ID);
        chimeVolume = json.getInt(JSON_TIMER_CHIME_VOLUME);

        vibrationId = json.getInt(JSON_TIMER_VIBRATION_ID);
        vibrationStrength = json.getInt(JSON_TIMER_VIBRATION_STRENGTH);

        timerDuration = json.getLong(JSON_TIMER_DURATION);
        timerDurationRemaining = json.getLong(JSON_TIMER_DURATION_REMAINING);
        timerStartTime = json.getLong(JSON_TIMER_START_TIME);
    }

    // ToJSON method is used to flatten the timer object before saving it to the JSON file
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_TIMER_RUNNING, timerRunning);
        json.put(JSON_TIMER_FINISHED, timerFinished);

        json.put(JSON_TIMER_CHIME_ID, chimeId);
        json.put(JSON_TIMER_CHIME_VOLUME, chimeVolume);

        json.put(JSON_TIMER_VIBRATION_ID, vibrationId);
        json.put(JSON_TIMER_VIBRATION_STRENGTH, vibrationStrength);

        json.put(JSON_TIMER_DURATION, timerDuration);
        json.put(JSON_TIMER_DURATION_REMAINING, timerDurationRemaining);
        json.put(JSON_TIMER_START_TIME, timerStartTime);

        return json;
    }

    public String stringForTimerDuration() {
        return stringForDuration(timerDuration);
    }

    public String stringForTimerDurationRemaining() {
        return stringForDuration(timerDurationRemaining);
    }

    private String stringForDuration(long duration) {
        // Splits seconds into hours, minutes and seconds, padding only minutes and seconds to two
        // digits. For example, 3725 gives 1, 2 and 5, which prints as "1:02:05". Hours are not
        // capped, so 90000 prints as "25:00:00".
        int hours = (int) (duration / 3600);
        int minutes = (int) ((duration / 60) % 60);
        int seconds = (int) (duration % 60);
        String returnString = "" + hours;
        if (minutes < 10) {
            returnString += ":0" + minutes;
        } else {
            returnString += ":" + minutes;
        }
        if (seconds < 10) {
            returnString += ":0" + seconds;
        } else {
            returnString += ":" + seconds;
        }
        return returnString;
    }

    public String spokenStringForTimerDuration(Context context) {
        return spokenStringForDuration(context, timerDuration);
    }

    public String spokenStringForTimerDurationRemaining(Context context) {
        return spokenStringForDuration(context, timerDurationRemaining);
    }

    private String spokenStringForDuration(Context context, long duration) {
        // Every part is always included, and the singular resource is used only for exactly 1. For
        // example, 3660 gives "0" with the plural hours string, "1" with the singular minute
        // string and "0" with the plural seconds string, all after the timer string.
        int hours = (int) (duration / 3600);
        int minutes = (int) ((duration / 60) % 60);
        int seconds = (int) (duration % 60);
        String hourString = "";
        String minString = "";
        String secString = "";
        if (hours == 1) {
            hourString += hours + " " + context.getString(R.string.hour);
        } else {
            hourString += hours + " " + context.getString(R.string.hours);
        }

        if (minutes == 1) {
            minString += minutes + " " + context.getString(R.string.minute);
        } else {
            minString += minutes + " " + context.getString(R.string.minutes);
        }

        if (seconds == 1) {
            secString += seconds + " " + context.getString(R.string.second);
        } else {
            secString += seconds + " " + context.getString(R.string.seconds);
        }
        return context.getString(R.string.timer) + " " + hourString + " " + minString + " " + secString;
    }

    public void updateTimerDurationRemaining() {
        // Elapsed milliseconds are rounded to the nearest second. With a duration of 60 and 12,400
        // ms elapsed, round(12.4) is 12, leaving 48. The result is clamped at 0 once the timer
        // overruns.
        long elapsedTime = new Date().getTime() - timerStartTime;
        long durationRemaining = timerDuration - Math.round(elapsedTime / 1000.0);
        if (durationRemaining < 0) {
            durationRemaining = 0;
        }
        timerDurationRemaining = durationRemaining;
    }

    public void restartTimer() {
        // Puts the start half a second ahead of now, so elapsed time rounds to 0 until one full
        // second has passed. After that the remaining count drops at each whole second after this
        // call.
        timerStartTime = new Date().getTime() + 500;
    }
    public void resumeTimer() {
        // Back-dates the start by the seconds already run, so timerDurationRemaining must be
        // current first. For example, with a duration of 60 and 45 remaining, the start is set to
        // now minus 15000 ms plus 500 ms. An immediate update then rounds 14.5 to 15 and keeps 45.
        timerStartTime = new Date().getTime() - ((timerDuration - timerDurationRemaining) * 1000) + 500;
    }

    public long secondsSinceTimerStarted() {
        // Uses the same rounding as updateTimerDurationRemaining. It is negative by at most half a
        // second's rounding right after restartTimer, which rounds to 0.
        return Math.round((new Date().getTime() - timerStartTime) / 1000.0);
    }
}
