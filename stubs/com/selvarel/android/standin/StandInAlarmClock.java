/*
 * A stand-in for the real alarm-clock device, played on Robolectric's Bluetooth shadows. The clock
 * is hardware and is not rebuilt: this plays one clock so the app's own code can run against it.
 * It advertises to the LE scan callbacks the app registers (ShadowBluetoothAdapter,
 * ShadowBluetoothLeScanner), takes the app's connectGatt through ShadowBluetoothDevice's connection
 * interceptor, lists itself in ShadowBluetoothManager's connected GATT devices while linked, and
 * answers the app's calls on ShadowBluetoothGatt with the services of tcl_alarm/ble/AlarmBoxUUID.
 * Nothing is canned: its state comes from what the app writes (access code, time, DST, alarms,
 * settings, timer, chime) and from what its caller sets (battery, sensor readings, log, a ringing
 * alarm, a finished timer, a dropped link, power). Every callback is posted to the main looper, as
 * a real stack would, so the paused looper (idle()/idleFor()) drives the exchange.
 */
package com.selvarel.android.standin;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selvarel.android.tcl_alarm.ble.AlarmBoxUUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class StandInAlarmClock {
    public static final String UNPAIRED_UUID = "5A870000-0A96-2C87-4F9F-A22A719F0000";
    public static final String PAIRED_UUID = "5A870001-0A96-2C87-4F9F-A22A719F0000";
    public static final long ADVERT_INTERVAL_MS = 500;
    /** A direct connection to a clock that is off fails after this long (status 133), as Android's. */
    public static final long CONNECT_TIMEOUT_MS = 30000;
    public static final int ALARM_OFF = 0, ALARM_RINGING = 1, ALARM_SNOOZED = 2;
    public static final int TIMER_STOPPED = 0, TIMER_RUNNING = 1, TIMER_FINISHED = 2;
    private static final int GATT_ERROR = 133, GATT_CONN_TIMEOUT = 8, RSSI = -60;
    private static final long SECONDS_JAN_1_2014 = 1388534400L;

    // Service, then its characteristics; the ones the app subscribes to get a CCC descriptor.
    private static final UUID[][] SERVICES = {
            {AlarmBoxUUID.CLOCK_SERVICE_UUID, AlarmBoxUUID.TIME_CHARACTERISTIC_UUID, AlarmBoxUUID.NEXT_DST_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.ALARM_SERVICE_UUID, AlarmBoxUUID.ALARM_CHARACTERISTIC_UUID, AlarmBoxUUID.ALARM_SETTINGS_CHARACTERISTIC_UUID, AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.TIMER_SERVICE_UUID, AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID, AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.CONDITIONS_SERVICE_UUID, AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID, AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.CHIME_SERVICE_UUID, AlarmBoxUUID.PLAY_CHIME_CHARACTERISTIC_UUID, AlarmBoxUUID.BACKLIGHT_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.DEVICE_SERVICE_UUID, AlarmBoxUUID.TIMEOUT_CHARACTERISTIC_UUID, AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID},
            {AlarmBoxUUID.BATTERY_SERVICE_UUID, AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID}};
    private static final List<UUID> NOTIFYING = Arrays.asList(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID,
            AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID, AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID,
            AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID, AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID,
            AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    private final BluetoothAdapter adapter = manager.getAdapter();
    private final BluetoothDevice device;
    private final int deviceType, major, minor, patch;
    private boolean on, logFlag, fast;
    private Link link;

    private byte[] accessCode, dst, alarmSettings, chime, timerBytes;
    private final TreeMap<Integer, byte[]> alarms = new TreeMap<>();
    private LocalDateTime time;
    private long timeSetAt, timerEnd;
    private int battery = 100, humidity = 50, alarmState = ALARM_OFF, timerState = TIMER_STOPPED, timerLeft;
    private double tempC = 20.0;
    private final List<long[]> log = new ArrayList<>(); // {time millis, temperature tenths + 400, humidity}
    private int logCursor;

    /**
     * @param address     its Bluetooth address (upper case, as BluetoothAdapter requires)
     * @param deviceType  0-4 as AlarmBoxAdvObject names them (2 and 4 have an LCD)
     * @param holdsLogData the log flag it advertises until its log is set or erased
     */
    public StandInAlarmClock(String address, int deviceType, int major, int minor, int patch, boolean holdsLogData) {
        this.deviceType = deviceType;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.logFlag = holdsLogData;
        device = adapter.getRemoteDevice(address.toUpperCase());
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /* ---------------- what the caller does ---------------- */

    /** Switches it on: it advertises every ADVERT_INTERVAL_MS while not linked and accepts connections. */
    public StandInAlarmClock powerOn() {
        on = true;
        handler.removeCallbacks(rAdvertise);
        handler.post(rAdvertise);
        return this;
    }

    /** Switches it off: the link drops, adverts stop, connection attempts fail. */
    public void powerOff() {
        dropLink();
        on = false;
        handler.removeCallbacks(rAdvertise);
    }

    /** The link is lost (out of range): the app gets a disconnection with status 8. */
    public void dropLink() {
        if (link != null) linkDown(link, GATT_CONN_TIMEOUT);
    }

    public void setBatteryLevel(int level) {
        battery = level;
        notifyApp(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID, level);
    }

    public void setConditions(double tempC, int humidity) {
        this.tempC = tempC;
        this.humidity = humidity;
    }

    /** Adds a sensor log record; the log is kept in time order. */
    public void addLogRecord(long timeMillis, double tempC, int humidity) {
        int i = 0;
        while (i < log.size() && log.get(i)[0] < timeMillis) i++;
        log.add(i, new long[]{timeMillis, Math.round(tempC * 10) + 400, humidity});
        logFlag = true;
    }

    public void clearLog() {
        log.clear();
        logFlag = false;
        logCursor = 0;
    }

    /** An alarm goes off on the clock: it notifies 0x01 on the alarm trigger. */
    public void ringAlarm() {
        handler.removeCallbacks(rRing);
        rRing.run();
    }

    /** The user silences the ringing alarm on the clock itself: it notifies 0x00. */
    public void stopAlarmOnUnit() {
        handler.removeCallbacks(rRing);
        alarmState = ALARM_OFF;
        notifyApp(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID, 0x00);
    }

    /** The running countdown reaches zero now. */
    public void finishTimer() {
        if (timerState == TIMER_RUNNING) {
            handler.removeCallbacks(rTimerDone);
            rTimerDone.run();
        }
    }

    /** Factory reset of the pairing: the next access code is accepted again. */
    public void forgetAccessCode() {
        accessCode = null;
    }

    /* ---------------- what a test reads ---------------- */

    public String getAddress() { return device.getAddress(); }
    public BluetoothDevice getDevice() { return device; }
    public boolean isPoweredOn() { return on; }
    public boolean isConnected() { return link != null; }
    public boolean isUnlocked() { return link != null && link.unlocked; }
    public String getAccessCode() { return accessCode == null ? null : new String(accessCode); }
    public boolean hasLCD() { return deviceType == 2 || deviceType == 4; }
    public boolean getLogFlag() { return logFlag; }
    public int getLogSize() { return log.size(); }
    public int getBatteryLevel() { return battery; }
    public boolean isFastCommunications() { return fast; }
    public int getAlarmState() { return alarmState; }
    public int getTimerState() { return timerState; }
    /** Last DST bytes written (see BleDevice.writeDst), or null. */
    public byte[] getDst() { return copy(dst); }
    /** Last alarm settings written: snooze, snooze duration, auto snooze, interval, timeout, options. */
    public byte[] getAlarmSettings() { return copy(alarmSettings); }
    /** Last chime/vibration demo written: [chime|volume, vibration|strength]; zeros stop it. */
    public byte[] getChime() { return copy(chime); }
    /** Last timer write: [run, h, m, s, chime|volume, vibration|strength]. */
    public byte[] getTimerBytes() { return copy(timerBytes); }
    /** The alarm kept under its number (1-based): [number, on or count, hour, minute, days, chime, vibration]. */
    public byte[] getAlarm(int number) { return copy(alarms.get(number)); }
    public Map<Integer, byte[]> getAlarms() { return new TreeMap<>(alarms); }

    /** The clock's time: the time the app last wrote, run on since; null until one is written. */
    public LocalDateTime getTime() {
        return time == null ? null : time.plusNanos((SystemClock.uptimeMillis() - timeSetAt) * 1000000L);
    }

    /** Seconds left on the countdown (0 once finished). */
    public int getTimerSeconds() {
        return timerState == TIMER_RUNNING ? (int) ((timerEnd - SystemClock.uptimeMillis() + 999) / 1000) : timerLeft;
    }

    /**
     * The advert: the 128-bit service UUID (unpaired until an access code is accepted, then paired),
     * then manufacturer data [type, major, minor, patch], which the alarmbox parser takes, and
     * [type, major, minor, patch, log flag], which the tcl parser takes (the last record wins there).
     */
    public byte[] getScanRecord() {
        UUID u = UUID.fromString(accessCode == null ? UNPAIRED_UUID : PAIRED_UUID);
        return ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 17).put((byte) 0x07).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits())
                .put(bytes(5, 0xFF, deviceType, major, minor, patch))
                .put(bytes(6, 0xFF, deviceType, major, minor, patch, logFlag ? 1 : 0)).array();
    }

    /* ---------------- the radio ---------------- */

    private final Runnable rAdvertise = new Runnable() {
        @Override
        public void run() {
            if (!on) return;
            if (link == null && adapter.isEnabled()) {
                byte[] record = getScanRecord();
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, RSSI, record.clone());
                }
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                        cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                                ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            handler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    private void onNewGatt(BluetoothGatt gatt) {
        Link l = new Link(gatt);
        handler.post(() -> {
            if (shadowOf(gatt).isClosed()) return;
            if (!on) { // nothing answers: the attempt times out
                handler.postDelayed(() -> l.deliver(() -> l.app.onConnectionStateChange(gatt, GATT_ERROR,
                        BluetoothProfile.STATE_DISCONNECTED)), CONNECT_TIMEOUT_MS);
                return;
            }
            if (link != null) link.up = false; // a new client takes the clock's one link
            link = l;
            l.up = true;
            unlist();
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            gatt.connect(); // the shadow marks it connected and calls l back, which tells the app
        });
    }

    private void linkDown(Link l, int status) {
        l.up = false;
        if (link == l) {
            link = null;
            fast = false;
            unlist();
        }
        l.deliver(() -> l.app.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Takes it off ShadowBluetoothManager's list, which has no remove. */
    private void unlist() {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(d -> ReflectionHelpers.<BluetoothDevice>callInstanceMethod(d, "device")
                .getAddress().equals(device.getAddress()));
    }

    private void notifyApp(UUID u, int... v) {
        if (link != null) link.notifyApp(u, bytes(v));
    }

    /** One GATT client: takes the shadow's synchronous calls and posts the app's callbacks. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        final Set<UUID> subscribed = new HashSet<>();
        boolean up, unlocked;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            for (UUID[] s : SERVICES) {
                BluetoothGattService service = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (int i = 1; i < s.length; i++) {
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(s[i],
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    c.setValue(new byte[0]);
                    if (NOTIFYING.contains(s[i])) {
                        c.addDescriptor(new BluetoothGattDescriptor(AlarmBoxUUID.CCC_UUID,
                                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    }
                    service.addCharacteristic(c);
                    chars.put(s[i], c);
                }
                shadow.addDiscoverableService(service);
            }
        }

        /** Posts a callback to the app; a closed client gets nothing, as on a phone. */
        void deliver(Runnable r) {
            handler.post(() -> {
                if (!shadowOf(gatt).isClosed()) r.run();
            });
        }

        void notifyApp(UUID u, byte[] v) {
            if (!up || !subscribed.contains(u)) return;
            BluetoothGattCharacteristic c = chars.get(u);
            deliver(() -> {
                c.setValue(v);
                app.onCharacteristicChanged(gatt, c, v);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                deliver(() -> app.onConnectionStateChange(g, GATT_SUCCESS, newState));
            } else if (up) {
                linkDown(this, GATT_SUCCESS); // the app's disconnect()
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (up) deliver(() -> app.onServicesDiscovered(g, GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!up) return;
            byte[] v = d.getValue();
            if (v != null && v.length > 0 && v[0] != 0) subscribed.add(d.getCharacteristic().getUuid());
            else subscribed.remove(d.getCharacteristic().getUuid());
            deliver(() -> app.onDescriptorWrite(g, d, GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A phone's GATT client reaches only the characteristics of its own connection.
            if (!up || c != chars.get(c.getUuid())) return;
            UUID u = c.getUuid();
            byte[] v = c.getValue().clone();
            // Until its access code is given, the clock takes nothing but the lock code.
            boolean allowed = unlocked || u.equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID);
            deliver(() -> app.onCharacteristicWrite(g, c, allowed ? GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
            if (allowed && v.length > 0) written(this, u, v);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] old, int status) {
            if (!up) return;
            UUID u = c.getUuid();
            byte[] v = u.equals(AlarmBoxUUID.BATTERY_LEVEL_CHARACTERISTIC_UUID) ? bytes(battery)
                    : u.equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID) ? conditions() : old;
            deliver(() -> {
                c.setValue(v);
                app.onCharacteristicRead(g, c, v, GATT_SUCCESS);
            });
        }
    }

    /* ---------------- the clock ---------------- */

    /** Acts on one write, per the byte layouts of BleDevice and AlarmBoxService. */
    private void written(Link l, UUID u, byte[] v) {
        if (u.equals(AlarmBoxUUID.LOCK_CHARACTERISTIC_UUID)) {
            if (accessCode == null) accessCode = v; // the first code pairs it
            l.unlocked = Arrays.equals(accessCode, v);
            l.notifyApp(u, bytes(l.unlocked ? 1 : 0));
        } else if (u.equals(AlarmBoxUUID.TIME_CHARACTERISTIC_UUID)) {
            time = LocalDateTime.of(v[0] * 100 + v[1], v[2], v[3], v[4], v[5], v[6]);
            timeSetAt = SystemClock.uptimeMillis();
            if (v.length > 7 && v[7] == 1) clearLog(); // LCD clocks: erase stored data
        } else if (u.equals(AlarmBoxUUID.NEXT_DST_CHARACTERISTIC_UUID)) {
            dst = v;
        } else if (u.equals(AlarmBoxUUID.ALARM_CHARACTERISTIC_UUID)) {
            if (v[0] == 0) {
                alarms.clear(); // the all-zero record: no alarms
            } else {
                alarms.put((int) v[0], v);
                if (!hasLCD()) alarms.keySet().removeIf(n -> n > v[1]); // byte 1 is the count there
            }
        } else if (u.equals(AlarmBoxUUID.ALARM_SETTINGS_CHARACTERISTIC_UUID)) {
            alarmSettings = v;
        } else if (u.equals(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID)) {
            if (v[0] == 0x01) {
                l.notifyApp(u, bytes(0x10 + alarmState)); // status: 0x10 off, 0x11 ringing, 0x12 snoozed
            } else if (v[0] == 0x55) {
                handler.removeCallbacks(rRing);
                alarmState = ALARM_OFF;
            } else if (v[0] == 0x35 && alarmState != ALARM_OFF) {
                alarmState = ALARM_SNOOZED;
                handler.removeCallbacks(rRing);
                handler.postDelayed(rRing, (alarmSettings != null ? alarmSettings[1] : 5) * 60000L);
            }
        } else if (u.equals(AlarmBoxUUID.TIMER_CHARACTERISTIC_UUID)) {
            timerBytes = v;
            int seconds = v[1] * 3600 + v[2] * 60 + v[3];
            handler.removeCallbacks(rTimerDone);
            if (v[0] == 1 && seconds > 0) {
                timerState = TIMER_RUNNING;
                timerEnd = SystemClock.uptimeMillis() + seconds * 1000L;
                handler.postDelayed(rTimerDone, seconds * 1000L);
            } else {
                timerState = TIMER_STOPPED;
                timerLeft = seconds;
            }
        } else if (u.equals(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID)) {
            if (v[0] == 0x01) {
                notifyTimer();
            } else if (v[0] == 0x55 && timerState == TIMER_FINISHED) {
                timerState = TIMER_STOPPED; // the finished timer is silenced
            }
        } else if (u.equals(AlarmBoxUUID.CURRENT_CHARACTERISTIC_UUID)) {
            if (v[0] == 0x01) l.notifyApp(u, conditions());
        } else if (u.equals(AlarmBoxUUID.CONDITIONS_DATA_CHARACTERISTIC_UUID)) {
            if (v[0] == 0x02) {
                logCursor = 0; // all
            } else if (v[0] == 0x04 && v.length >= 5) { // after a time: 32-bit seconds since 2014
                long after = ByteBuffer.wrap(v, 1, 4).getInt() & 0xFFFFFFFFL;
                logCursor = 0;
                while (logCursor < log.size() && log.get(logCursor)[0] / 1000 - SECONDS_JAN_1_2014 <= after) logCursor++;
            } else if (v[0] != 0x0A) { // 0x0A: more
                return;
            }
            int sent = 0;
            for (; sent < 6 && logCursor < log.size(); sent++) l.notifyApp(u, logRecord(log.get(logCursor++)));
            if (sent < 6) l.notifyApp(u, new byte[7]); // the end record: zero time / month 0
        } else if (u.equals(AlarmBoxUUID.PLAY_CHIME_CHARACTERISTIC_UUID)) {
            chime = v;
        } else if (u.equals(AlarmBoxUUID.TIMEOUT_CHARACTERISTIC_UUID)) {
            fast = v[0] == 0x02; // 0x03: slow
        }
    }

    private final Runnable rRing = () -> {
        alarmState = ALARM_RINGING;
        notifyApp(AlarmBoxUUID.ALARM_TRIGGER_CHARACTERISTIC_UUID, 0x01);
    };

    private final Runnable rTimerDone = () -> {
        timerState = TIMER_FINISHED;
        timerLeft = 0;
        notifyTimer();
    };

    /** Timer position: [h, m, s, state] with state 0 stopped, 1 running, 2 finished. */
    private void notifyTimer() {
        int s = getTimerSeconds();
        notifyApp(AlarmBoxUUID.TIMER_POSITION_CHARACTERISTIC_UUID, s / 3600, s / 60 % 60, s % 60, timerState);
    }

    /** Current conditions: [whole, tenth] of (°C + 40) and the humidity. */
    private byte[] conditions() {
        int t = (int) Math.round(tempC * 10) + 400;
        return bytes(t / 10, t % 10, humidity);
    }

    /**
     * A log record: firmware 2.x (tcl layout) a 32-bit big-endian count of seconds since 2014-01-01
     * UTC; firmware 1.x (alarmbox layout) year (2 digits), month, day, hour in local time; then the
     * temperature [whole, tenth] of (°C + 40) and the humidity.
     */
    private byte[] logRecord(long[] r) {
        int t = (int) r[1];
        if (major >= 2) {
            long s = r[0] / 1000 - SECONDS_JAN_1_2014;
            return bytes((int) (s >> 24), (int) (s >> 16), (int) (s >> 8), (int) s, t / 10, t % 10, (int) r[2]);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(r[0]);
        return bytes(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), t / 10, t % 10, (int) r[2]);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static byte[] copy(byte[] b) {
        return b == null ? null : b.clone();
    }
}
