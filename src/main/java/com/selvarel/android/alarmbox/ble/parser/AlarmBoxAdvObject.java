/*
 * Describes one advertising BLE device from its BluetoothDevice and its raw scan record. The
 * constructor splits the record into length-type-data structures. It takes a service UUID from a
 * 0x07 structure, and a device type and firmware version from a four-byte 0xFF structure. It then
 * maps the device type to a display name. Every value is fixed at construction except the device
 * reference, which setDevice can replace while the address stays the one read at construction.
 */
package com.selvarel.android.alarmbox.ble.parser;

import android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//AlarmBoxAdvObject scans an advertising packet, and makes important values accessible
public class AlarmBoxAdvObject {

    private static class AdRecord
    {
        public AdRecord(int length, int type, byte[] data)
        {
            mLength = length;
            mType = type;
            mData = data;
            try { new String(mData, "UTF-8"); }
            catch (UnsupportedEncodingException uee) { uee.printStackTrace(); }
        }
        public int getType() { return mType; }
        public byte[] getData() { return mData; }

        // 3 instance variables all stored in private form
        private int mLength;
        private int mType;
        private byte[] mData;  // The payload is stored as a byte[].

        /**
         * Each structure opens with a length byte that counts the type byte plus the payload, so
         * the payload is length - 1 bytes: [0x05, 0xFF, 2, 1, 4, 0] yields one record of type -1
         * with data [2, 1, 4, 0].
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord)
        {
            List<AdRecord> records = new ArrayList<AdRecord>();
            int index = 0;
            while (index < scanRecord.length)
            {
                int length = scanRecord[index++] & 0xFF;
                // A zero length, a length running past the array's end, or a zero type ends
                // parsing, which stops at zero padding and keeps copyOfRange inside the array.
                if (length == 0) break;
                if (length > scanRecord.length - index) break;
                // The type stays a signed byte, which is why manufacturer data is matched as -1
                // rather than 0xFF below.
                int type = scanRecord[index];
                if (type == 0) break;
                byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);
                records.add(new AdRecord(length, type, data));
                index += length;
            }
            return records;
        }
    }

    private final String address;
    private final String name;
    private final String uuid;
    private final String firmwareVersion;
    private final int firmwareVersionMajor;
    private final int deviceType;
    private BluetoothDevice device;

    private static String ByteArrayToUUIDString(byte[] ba)
    {
        final int LEN = ba.length;
        StringBuilder sb = new StringBuilder(LEN * 2 + 4); // Two hex digits per byte plus dashes
        // Bytes are written from last to first because BLE sends 128-bit UUIDs least significant
        // byte first; with 16 bytes, the dashes after indexes 12, 10, 8 and 6 give the 8-4-4-4-12
        // hex grouping.
        for (int tempI = LEN-1; tempI >= 0; tempI = tempI - 1) {
            sb.append(String.format("%02X", ba[tempI]));
            if (tempI == 12 || tempI == 10 || tempI == 8 || tempI == 6) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    public AlarmBoxAdvObject(BluetoothDevice device, byte[] scanRecord) {
        this.address = device.getAddress();
        this.device = device;

        String tempUUID = "";
        // These defaults remain when no matching record is found, so such a device reports type 0,
        // an empty UUID and an empty firmware version; a later matching record overwrites an
        // earlier one.
        int tempDeviceType = 0;
        String tempFirmwareVersion = "";
        int tempFirmwareVersionMajor = 0;

        List<AdRecord> adList = AdRecord.parseScanRecord(scanRecord);
        for (AdRecord ad : adList)
        {
            if(ad.getType()==0x07)  //0x07=Service UIDs, complete list of 128-bit UUIDs
            {
                tempUUID = ByteArrayToUUIDString(ad.getData());
            }
            else if(ad.getType()==-1 && ad.getData().length == 4)  //0xff (signed byte -1)=MANUFACTURER DATA
            {
                tempDeviceType = ad.getData()[0];
                // Bytes are signed, so a component above 127 is printed as a negative number.
                tempFirmwareVersion = String.format("%d.%d.%d",ad.getData()[1],ad.getData()[2],ad.getData()[3] );
                tempFirmwareVersionMajor = ad.getData()[1];
            }
        }

        uuid = tempUUID;
        firmwareVersion = tempFirmwareVersion;
        firmwareVersionMajor = tempFirmwareVersionMajor;
        deviceType = tempDeviceType;

        String tempDeviceName = "";
        // A device type outside 0 to 4 leaves the name empty.
        if (deviceType == 0) {
            tempDeviceName = "Alarm Cube";
        } else if (deviceType == 1) {
            tempDeviceName = "Vibration Alarm";
        } else if (deviceType == 2) {
            tempDeviceName = "BLE Alarm Clock";
        } else if (deviceType == 3) {
            tempDeviceName= "Ambient Cube";
        } else if (deviceType == 4) {
            tempDeviceName = "BLE Wall Clock";
        }
        name = tempDeviceName;

    }
    public String getAddress()
    {
        return address;
    }
    public String getName()
    {
        return name;
    }
    public String getUUID() {
        return uuid;
    }
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    public int getFirmwareVersionMajor() {
        return firmwareVersionMajor;
    }
    public int getDeviceType() {
        return deviceType;
    }
    public BluetoothDevice getDevice() {
        return device;
    }
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

}
