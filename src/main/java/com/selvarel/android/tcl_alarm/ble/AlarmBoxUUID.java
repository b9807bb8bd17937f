/*
 * Defines the fixed UUIDs that identify the device's Bluetooth LE GATT services and
 * characteristics as public static constants. It has no state or methods. Code looks up a service
 * by its UUID and then a characteristic within that service.
 */
package com.selvarel.android.tcl_alarm.ble;

import java.util.UUID;

/**
 * The class has only static final fields, so callers read the constants without creating an
 * instance.
 */
public class AlarmBoxUUID {
    /**
     * The custom UUIDs share one base. In each group, the service's first field ends in 0, and its
     * characteristics reuse that prefix with a different last digit. For example, the clock
     * service is 5A870010, its time characteristic is 5A870011 and its next-DST characteristic is
     * 5A870012.
     */
    public final static UUID CLOCK_SERVICE_UUID = UUID.fromString("5A870010-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID TIME_CHARACTERISTIC_UUID = UUID.fromString("5A870011-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID NEXT_DST_CHARACTERISTIC_UUID = UUID.fromString("5A870012-0A96-2C87-4F9F-A22A719F0000");

    public final static UUID ALARM_SERVICE_UUID = UUID.fromString("5A870020-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID ALARM_CHARACTERISTIC_UUID = UUID.fromString("5A870021-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID ALARM_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("5A870023-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID ALARM_TRIGGER_CHARACTERISTIC_UUID = UUID.fromString("5A870024-0A96-2C87-4F9F-A22A719F0000");

    public final static UUID TIMER_SERVICE_UUID = UUID.fromString("5A870030-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID TIMER_CHARACTERISTIC_UUID = UUID.fromString("5A870031-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID TIMER_POSITION_CHARACTERISTIC_UUID = UUID.fromString("5A870032-0A96-2C87-4F9F-A22A719F0000");

    public final static UUID CONDITIONS_SERVICE_UUID = UUID.fromString("5A870050-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID CURRENT_CHARACTERISTIC_UUID = UUID.fromString("5A870051-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID CONDITIONS_DATA_CHARACTERISTIC_UUID = UUID.fromString("5A870052-0A96-2C87-4F9F-A22A719F0000");

    public final static UUID CHIME_SERVICE_UUID = UUID.fromString("5A870060-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID PLAY_CHIME_CHARACTERISTIC_UUID = UUID.fromString("5A870061-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID BACKLIGHT_CHARACTERISTIC_UUID = UUID.fromString("5A870062-0A96-2C87-4F9F-A22A719F0000");

    public final static UUID DEVICE_SERVICE_UUID = UUID.fromString("5A870090-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID TIMEOUT_CHARACTERISTIC_UUID = UUID.fromString("5A870098-0A96-2C87-4F9F-A22A719F0000");
    public final static UUID LOCK_CHARACTERISTIC_UUID = UUID.fromString("5A870099-0A96-2C87-4F9F-A22A719F0000");

    // Client Characteristic Configuration descriptor
    public final static UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These are standard Bluetooth SIG 16-bit UUIDs, 0x180F and 0x2A19, written out on the
     * Bluetooth base UUID. UUID.fromString ignores hex letter case, so this uppercase form matches
     * the same UUIDs as the lowercase CCC form above.
     */
    public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

}
