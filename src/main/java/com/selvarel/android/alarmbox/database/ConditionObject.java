/*
 * Immutable reading of Celsius temperature and humidity at a moment kept as epoch milliseconds,
 * built either from a ready timestamp or from calendar fields in the default time zone; Fahrenheit
 * is derived on request.
 */
package com.selvarel.android.alarmbox.database;

import java.util.Calendar;

public class ConditionObject {
    private final long timestamp;
    private final double tempC;
    private final int humidity;

    public ConditionObject(int passedYear, int passedMonth, int passedDay,
                           int passedHour, double passedTempC, int passedHumidity) {
        tempC = passedTempC;
        humidity = passedHumidity;
        Calendar currentTime = Calendar.getInstance();
        // Clearing zeroes minutes, seconds and milliseconds, so the timestamp falls exactly on the
        // given hour.
        currentTime.clear();
        // Two-digit years count as 2000s, e.g. 24 becomes 2024.
        if (passedYear < 100) {
            currentTime.set(Calendar.YEAR, passedYear + 2000);
        }
        else {
            currentTime.set(Calendar.YEAR, passedYear);
        }
        // Month starting at 0
        if (passedMonth == 0) {
            currentTime.set(Calendar.MONTH, passedMonth);
        }
        else {
            currentTime.set(Calendar.MONTH, passedMonth - 1);
        }
        currentTime.set(Calendar.DAY_OF_MONTH, passedDay);
        currentTime.set(Calendar.HOUR_OF_DAY, passedHour);
        timestamp = currentTime.getTime().getTime();
    }

    public ConditionObject(long passedTimestamp, double passedTempC, int passedHumidity) {
        tempC = passedTempC;
        humidity = passedHumidity;
        timestamp = passedTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getTempC() {
        return tempC;
    }

    public double getTempF() {
        return convertCtoF(tempC);
    }

    public int getHumidity() {
        return humidity;
    }

    private static double convertCtoF(double tempC) {
        // Example: 25 C gives 25 * 1.8 + 32 = 77 F.
        return (tempC * 1.8) + 32;
    }
}
