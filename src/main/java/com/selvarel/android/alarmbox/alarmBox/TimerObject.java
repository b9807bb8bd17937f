/*
 * Holds a countdown timer's settings and state, writes them to and reads them from a flat JSON
 * object with the same nine keys, and formats durations as H:MM:SS text. Durations are whole
 * seconds, while timerStartTime is a wall-clock instant in milliseconds, so the remaining time of
 * a running timer can be derived from the clock instead of being stored. The reset, resume and
 * stop methods only change the flags, the stored remaining value and the start time; nothing here
 * counts down on its own.
 */
package com.selvarel.android.alarmbox.alarmBox;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// TimerObject represents all the important parts of the countdown timer on the alarm cube

public class TimerObject {

    // Private vars for JSON handling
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
    public int chimeId = 0;
    public int chimeVolume = 3;
    public int vibrationId = 0;
    public int vibrationStrength = 3;
    public long timerDuration = 0;
    public long timerDurationRemaining = 0;
    public long timerStartTime = 0;

    public TimerObject() {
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

    // Initialize a timer based on a JSON object, pulling the relevant variables
    public TimerObject(JSONObject json) throws JSONException {
        // Every key is required, and a missing key or a value of the wrong type throws
        // JSONException; toJSON writes all nine of them.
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

    // Full timer duration as H:MM:SS string
    public String stringForTimerDuration() {
        return stringForDuration(timerDuration);
    }

    // Remaining timer duration as H:MM:SS string
    public String stringForTimerDurationRemaining() {
        return stringForDuration(timerDurationRemaining);
    }

    // Remaining duration computed from the start time, never below zero
    public String stringForTimerDurationRemainingComputed() {
        long nowTime = (new Date()).getTime();
        // Elapsed milliseconds are divided by 1000.0 and rounded to the nearest second, so with
        // timerDuration 90 and 30.6 s elapsed the result is 90 - 31 = 59, shown as 0:00:59.
        long computedRemaining = timerDuration - Math.round((nowTime - timerStartTime)/1000.0);
        // Past the full duration the value would go negative, so it is clamped to show 0:00:00;
        // timerDurationRemaining itself is not updated here.
        if (computedRemaining < 0) {
            computedRemaining = 0;
        }
        return stringForDuration(computedRemaining);
    }

    private String stringForDuration(long durationLong) {
        // Hours are neither wrapped nor padded, while minutes and seconds get two digits: 3725
        // seconds splits into 1, 2 and 5 and is formatted as 1:02:05.
        int hours = (int) (durationLong / 3600);
        int minutes = (int) ((durationLong/60) % 60);
        int seconds = (int) (durationLong % 60);
        String returnString = "" + hours;
        if (minutes < 10) { returnString += ":0" + minutes; }
        else { returnString += ":" +minutes; }
        if (seconds < 10) { returnString += ":0" + seconds; }
        else { returnString += ":" + seconds; }
        return returnString;
    }

    public void resetAndStopTimer() {
        timerDurationRemaining = timerDuration;
        timerRunning = false;
        timerFinished = false;
    }

    public void resetAndContinueTimer() {
        // Restarts the countdown from now at the full duration and leaves the running and finished
        // flags as they are.
        timerDurationRemaining = timerDuration;
        timerStartTime = (new Date()).getTime();
    }

    public void resumeTimer() {
        timerRunning = true;
        timerFinished = false;
        long nowTime = (new Date()).getTime();
        // Backdates the start by the seconds already used, so the computed remaining time carries
        // on from timerDurationRemaining: a duration of 300 with 120 remaining puts the start
        // 180000 ms before now.
        timerStartTime = nowTime - (timerDuration - timerDurationRemaining)*1000;
    }

    public void resetAndStartTimer() {
        // Restores the full duration and stamps a start time before the flags mark the timer as
        // running.
        resetAndContinueTimer();
        timerRunning = true;
        timerFinished = false;
        timerStartTime = (new Date()).getTime();
    }

    public void stopTimer() {
        // Only the flags change and the remaining time is left as it was, so a caller pausing the
        // timer must store the remaining seconds before resumeTimer relies on them.
        timerRunning = false;
        timerFinished = false;
    }

}
