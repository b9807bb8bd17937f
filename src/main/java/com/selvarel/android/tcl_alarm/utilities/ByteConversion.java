/*
 * Packs alarm settings into single bytes: day flags as a bitmask, two small numbers as nibbles,
 * and flags that share a byte with a small value. Numbers out of range are dropped, to zero or to
 * just the flag bits, rather than rejected.
 */
package com.selvarel.android.tcl_alarm.utilities;

public class ByteConversion {

    //-one bit per day of week
    public static byte createByteForAlarmDays(boolean[] alarmDays){

        int tempDay = 0;

        // Entry i sets bit i, so alarmDays must hold at least 7 entries; days 0 and 2 give 1+4 =
        // 5, and all seven give 127.
        for(int tempI = 0; tempI < 7; tempI++){
            if(alarmDays[tempI]){
                tempDay += Math.pow(2, tempI);
            }
        }
        return (byte)tempDay;

    }

    //-upper value in the high nibble, lower value in the low nibble
    public static byte createByteForUpperAndLowerInt(int upperNum, int lowerNum){

        byte tempByte = 0x00;

        // If either value is 16 or more, the result stays 0x00; 3 and 5 give 0x35.
        if(upperNum < 16 && lowerNum < 16){
            tempByte = (byte) ((upperNum << 4) + lowerNum);
        }
        return tempByte;

    }

    //flag in the top bit, value in the lower bits
    public static byte createByteForBoolAndLowerValue(boolean passedBool, int lowerNum){

        byte tempByte = 0x00;

        // Values of 125 or more give 0x00 whatever the flag is; true with 10 gives 0x8A.
        if(lowerNum < 125){
            if(passedBool){
                tempByte = (byte) (lowerNum + 0x80);
            }
            else{
                tempByte = (byte) (lowerNum);
            }
        }
        return tempByte;

    }

    public static byte createByteForBool4AndInt(boolean bool1, boolean bool2, boolean bool3,
                                                boolean bool4, int passedInt){

        int tempInt = 0;

        // bool1 to bool4 fill bits 7 down to 4.
        if(bool4){
            tempInt = tempInt + (1<<4);
        }
        if(bool3){
            tempInt = tempInt + (1<<5);
        }
        if(bool2){
            tempInt = tempInt + (1<<6);
        }
        if(bool1){
            tempInt = tempInt + (1<<7);
        }

        // A value of 16 or more is left out, but the flag bits are kept; bool1 and bool4 with 3
        // give 0x93.
        if(passedInt < 16) {
            tempInt = tempInt + passedInt;
        }

        return (byte)tempInt;
    }

}
