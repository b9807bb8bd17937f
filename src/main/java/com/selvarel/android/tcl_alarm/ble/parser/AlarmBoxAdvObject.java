/*
 * Builds a fixed description of a BLE advertiser from its raw scan record. The constructor passes
 * the bytes to the nested AdRecord parser, which splits them into length-type-data records. It
 * takes the UUID from type 0x07 records, and the device type, firmware version and log-data flag
 * from type 0xFF records. It then maps the device type to a display name. After construction, only
 * the BluetoothDevice reference can change, through setDevice.
 */
package com.selvarel.android.tcl_alarm.ble.parser;

import android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmBoxAdvObject {

    private final String address;
    private final String name;
    private final String uuid;
    private final String firmwareVersion;
    private final int firmwareVersionMajor;
    private final int deviceType;

    //the following is not part of the advertisement data packets, but is useful for communication with GATT/Bluetooth device
    private BluetoothDevice device;

    /**
     * True only when a five-byte 0xFF record ends in a non-zero byte; a four-byte record, or no
     * such record, leaves it false.
     */
    private final boolean logDataExists;

    /**
     * create a new AlarmBox object
     * @param device BLE Device
     * @param scanRecord scanRecord byte array
     */
    public AlarmBoxAdvObject(BluetoothDevice device, byte[] scanRecord){

        this.address = device.getAddress();
        this.device = device;

        // These defaults are kept when no matching record appears; when several matching records
        // appear, the last one wins because each overwrites these values.
        int tempDevice = 0;
        String tempName = "";
        String tempUUID = "";
        String tempVersion = "";
        int tempVersionMajor = 0;
        boolean tempDataExists = false;

        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
        for(AdRecord record : records) {

            if(record.getType() == 0x07){

                tempUUID = ByteArrayToUUIDString(record.getData());
            }

            else if(record.getType() == (byte)0xFF){

                // The layout is device type, major, minor, patch; for data {2,1,3,0} this gives
                // device type 2 and version "1.3.0". Data lengths other than four or five are
                // ignored.
                if(record.getData().length == 4) {

                    tempDevice = record.getData()[0];
                    tempVersion = String.format("%d.%d.%d", record.getData()[1], record.getData()[2], record.getData()[3]);
                    tempVersionMajor = record.getData()[1];
                }
                else if(record.getData().length == 5){

                    tempDevice = record.getData()[0];
                    tempVersion = String.format("%d.%d.%d", record.getData()[1], record.getData()[2], record.getData()[3]);
                    tempVersionMajor = record.getData()[1];
                    if(record.getData()[4] == (byte)0x00){
                        tempDataExists = false;
                    }
                    else{
                        tempDataExists = true;
                    }
                }
            }

        }

        uuid = tempUUID;
        firmwareVersion = tempVersion;
        firmwareVersionMajor = tempVersionMajor;
        deviceType = tempDevice;
        logDataExists = tempDataExists;

        // Device types outside 0 to 4 leave the name at its empty default.
        if(deviceType == 0){
            tempName = "Alarm Cube";
        }
        else if(deviceType == 1) {
            tempName = "Vibration Alarm";
        }
        else if(deviceType == 2){
            tempName = "BLE Alarm Clock";
        }
        else if(deviceType == 3){
            tempName = "Ambient Cube";
        }
        else if(deviceType == 4){
            tempName = "BLE Wall Clock";
        }
        name = tempName;
    }






    //getter methods
    public String getAddress(){
        return address;
    }

    public String getName(){
        return name;
    }

    public String getUUID(){
        return uuid;
    }

    public String getFirmwareVersion(){
        return firmwareVersion;
    }

    public int getFirmwareVersionMajor(){
        return firmwareVersionMajor;
    }

    public int getDeviceType(){
        return deviceType;
    }

    public  BluetoothDevice getDevice(){
        return device;
    }

    public void setDevice(BluetoothDevice passedDevice){
        device = passedDevice;
    }

    public boolean getLogDataExists(){return logDataExists;}

    private static String ByteArrayToUUIDString(byte[] ba)
    {
        // Sixteen bytes give 32 hex digits plus four dashes, so 36 characters.
        StringBuilder sb = new StringBuilder(ba.length * 2 + 4);

        // Bytes are written last to first, and dashes after indices 12, 10, 8 and 6 split 16 bytes
        // into groups of 4, 2, 2, 2 and 6 bytes, the 8-4-4-4-12 hex layout.
        for(int tempI = (ba.length - 1); tempI >= 0; tempI--){
            sb.append(String.format("%02X", ba[tempI]) );
            if(tempI == 12 || tempI == 10 || tempI == 8 || tempI == 6){
                sb.append("-");
            }
        }

        return sb.toString();
    }



    //advertisement data record
    private static class AdRecord {

        public int mLength;
        public int mType;
        public byte[] mData;


        public  AdRecord(int length, int type, byte[] data) {
            mLength = length;
            mType = type;
            mData = data;
            try {
                new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        public int getType(){
            return mType;
        }
        public byte[] getData() {
            return mData;
        }


        /**
         * Each record is a length byte that counts the type byte plus the data, then the type,
         * then length-1 data bytes. Parsing stops at a zero length, a zero type, or a length that
         * runs past the array, so trailing zero padding ends the list.
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<AdRecord>();

            int index = 0;
            while (index < scanRecord.length) {
                int length = scanRecord[index++] & 0xFF;
                if (length == 0) break;
                if (length > scanRecord.length - index) break;

                int type = scanRecord[index];
                if (type == 0) break;


                // For bytes {0x02,0x01,0x06}, the length is 2, the type 1 and the data {0x06}, and
                // index then advances to 3, the next length byte.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

                records.add(new AdRecord(length, type, data));



                index += length;
            }

            return records;
        }

    }

}
