/*
 * Holds one temperature and humidity reading with its time as epoch milliseconds, built either
 * from calendar fields or from a ready timestamp; Fahrenheit is derived on demand from the stored
 * Celsius value.
 */
package com.selvarel.android.tcl_alarm.database;

import java.util.Calendar;

public class ConditionObject {

    private final double tempC;
    private final int humidity;
    private final long timestamp;

    public ConditionObject(int year, int month, int day, int hour, double passedTempC, int passedHumidity){

        tempC = passedTempC;
        humidity = passedHumidity;

        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes minutes, seconds and milliseconds, so the timestamp falls on the
        // start of the given hour in the default time zone.
        calendar.clear();
        if(year < 100){
            calendar.set(Calendar.YEAR, (2000+year)); //all 2 digit year numbers use 2000
        }
        else{
            calendar.set(Calendar.YEAR, year);
        }
        // Month is taken as 1-based, except that 0 is kept as it is, so both 0 and 1 map to
        // January.
        if(month == 0) {
            calendar.set(Calendar.MONTH, month);
        }
        else{
            calendar.set(Calendar.MONTH, (month-1));    //month needs to be 0 to 11
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);

        timestamp = calendar.getTime().getTime(); //epoch time
    }

    public ConditionObject(long passedTimestamp, double passedTempC, int passedHumidity){
        tempC = passedTempC;
        humidity = passedHumidity;

        timestamp = passedTimestamp;
    }

    public long getTimestamp(){ return timestamp; }

    public double getTempC(){
        return tempC;
    }
    public double getTempF(){
        return convertCtoF(tempC);
    }
    public int getHumidity(){
        return humidity;
    }

    private static double convertCtoF(double temperature){
        // For example, 25 C gives 25*1.8+32 = 77 F.
        return ((temperature * 1.8) + 32.0);
    }

}
