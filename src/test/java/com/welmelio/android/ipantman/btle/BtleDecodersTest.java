/*
 * Checks each non-heart-rate BLE decoder in MainService end to end, using the shared helpers of
 * BtleSensorBaseTest. Each test builds GATT services with characteristics and connects a stored
 * row offering them through open(). It pushes raw notification bytes with send() and checks the
 * broadcasts, the ANT+ types announced, and the row columns written back. Before each test a
 * BLE-ready service and one stored row are prepared. After each test the service is killed, so the
 * next connection starts fresh.
 */
package com.welmelio.android.ipantman.btle;

import static com.welmelio.android.ipantman.ServiceClient.EVENT;
import static com.welmelio.android.ipantman.ServiceClient.lastBroadcast;
import static com.welmelio.android.ipantman.ServiceClient.sent;
import static com.welmelio.android.ipantman.btle.BtleSensorBaseTest.characteristic;
import static com.welmelio.android.ipantman.btle.BtleSensorBaseTest.idle;
import static com.welmelio.android.ipantman.btle.BtleSensorBaseTest.send;
import static com.welmelio.android.ipantman.btle.BtleSensorBaseTest.open;
import static com.welmelio.android.ipantman.btle.BtleSensorBaseTest.storedRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE decoders other than heart rate (BtleSensorBaseTest), each fed by a connected device. */
@RunWith(RobolectricTestRunner.class)
public class BtleDecodersTest {

    /**
     * Shorthands for the characteristic property bits passed to characteristic().
     */
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private MainService service;
    private SensorBase row;
    /**
     * Set only by openPowerMeter. The power tests use them to push measurements and control-point
     * answers.
     */
    private BluetoothGattCharacteristic measurement;
    private BluetoothGattCharacteristic controlPoint;

    @Before
    public void startService() {
        // The row starts with type 0 and learns its type from the services discovered on connect.
        // The stored(2) checks show the result.
        service = BtleSensorBaseTest.startBleService();
        row = storedRow(service, "Sensor", "C0:FF:EE:00:18:16", (short) 0x1816);
    }

    @After
    public void killService() {
        // The kill intent is sent after every test so the service's GATT state does not carry into
        // the next test's connection.
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.KILL_SERVICE"), 0, 9);
    }

    private static BluetoothGattService gattService(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void waitSeconds(int seconds) {
        // Advances the main looper's clock, so elapsed-time values in the next event reflect this
        // many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ANT+ types of the NEW_SENSOR_EVENTs sent so far. */
    private static List<Integer> newSensorTypes() {
        // Reads every NEW_SENSOR_EVENT sent so far, in order. A list such as [124, 30] means two
        // announcements in that order, with -1 for one lacking a type.
        return sent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT").stream().map(i -> i.getIntExtra("type", -1)).toList();
    }

    /** A column of the stored row: 2 type, 12 bat_state, 17 extra_string. */
    private String stored(int column) {
        // The column indices follow SensorBase.PROJECTION. The assertion fails if the row no
        // longer exists.
        Cursor cursor = service.getContentResolver().query(row.getmUri(), SensorBase.PROJECTION, null, null, null);
        assertTrue(cursor.moveToFirst());
        String value = cursor.getString(column);
        cursor.close();
        return value;
    }

    private void calibrate(int calType, int value) {
        // Sends the calibration request as a client would. The idle() below runs the queued GATT
        // write, so getLatestWrittenBytes shows it.
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR")
                .putExtra("bd_id", row.getmDbId()).putExtra("cal_type", calType).putExtra("value", value), 0, 3);
        idle();
    }

    @Test
    public void speedAndCadenceSensorSendsSpeedCadenceAndBattery() {
        BluetoothGattService csc = gattService(SampleGattAttributes.CYCLING_SPEED_AND_CADENCE_SERVICE);
        BluetoothGattCharacteristic measurement = characteristic(csc, BtleSensorBase.cscMeasurementUuid, NOTIFY);
        BluetoothGattService batteryService = gattService(SampleGattAttributes.BATTERY_SERVICE);
        // The battery level is readable only, so the value set here is what the app reads after
        // connecting.
        characteristic(batteryService, BtleSensorBase.batteryLevelUuid, READ).setValue(new byte[] { 87 });
        BluetoothGatt gatt = open(service, row, csc, batteryService);

        // The battery level is read once connected.
        Intent battery = lastBroadcast(EVENT + "BATTERY_PERCENT_EVENT");
        // The level 87 comes straight from the characteristic value; state, max_sstate and bd_id
        // come from the service.
        assertEquals(87, battery.getIntExtra("amount", 0));
        assertEquals(SensorBase.BatteryState.GOOD.ordinal(), battery.getIntExtra("state", -1));
        assertEquals(5, battery.getIntExtra("max_sstate", 0));
        assertEquals(row.getmDbId(), battery.getIntExtra("bd_id", 0));

        // Flags: wheel and crank data (times in 1/1024 s). Wheel 100 at 1024, crank 50 at 1024;
        // then 2 wheel revs in 2048 and 1 crank rev in 1024.
        send(gatt, measurement, 0x03, 100, 0, 0, 0, 0x00, 0x04, 50, 0, 0x00, 0x04);
        // The first packet has wheel 100 and crank 50, both at 0x0400=1024. This one has wheel 102
        // at 0x0C00=3072 and crank 51 at 0x0800=2048. The deltas are 2 revs over 2048 and 1 rev
        // over 1024, as asserted.
        send(gatt, measurement, 0x03, 102, 0, 0, 0, 0x00, 0x0C, 51, 0, 0x00, 0x08);
        Intent speed = lastBroadcast(EVENT + "BIKE_SPEED");
        assertEquals(2, speed.getIntExtra("count", 0));
        assertEquals(2048, speed.getIntExtra("time", 0));
        assertEquals(row.getmDbId(), speed.getIntExtra("bd_id", 0));
        Intent cadence = lastBroadcast(EVENT + "BIKE_CADENCE");
        assertEquals(1, cadence.getIntExtra("count", 0));
        assertEquals(1024, cadence.getIntExtra("time", 0));
        // The combined speed-cadence sensor is announced once, as type 121, though it sends both
        // speed and cadence.
        assertEquals(List.of(121), newSensorTypes());

        assertEquals("121", stored(2));
        // Battery state and level are stored in the row as well as broadcast; btle_type lands in
        // the extra string.
        assertEquals("" + SensorBase.BatteryState.GOOD.ordinal(), stored(12));
        assertTrue(stored(17).contains("BATTERY_LEVEL=87"));
        assertTrue(stored(17).contains("btle_type=2"));
    }

    private BluetoothGatt openPowerMeter() {
        BluetoothGattService power = gattService(SampleGattAttributes.CYCLING_POWER_SERVICE);
        // Keeps both characteristics in fields so the tests can send measurements and
        // control-point answers on them.
        measurement = characteristic(power, BtleSensorBase.cyclingPowerMeasurementUuid, NOTIFY);
        // The control point needs WRITE for requests and INDICATE for the answers; open() enables
        // the indications.
        controlPoint = characteristic(power, BtleSensorBase.cyclingPowerControlPointUuid, WRITE | INDICATE);
        return open(service, row, power);
    }

    @Test
    public void powerMeterSendsPowerBalanceAndCrankCadence() {
        BluetoothGatt gatt = openPowerMeter();
        // The type 11 is known right after connecting, from the discovered power service alone,
        // before any measurement arrives.
        assertEquals("11", stored(2));

        // Flags: balance and crank data. 250 W, 50 %, crank 10 at 0; a second later 260 W, 52 %,
        // crank 11 at 683/1024 s (90 rpm).
        send(gatt, measurement, 0x21, 0, 250, 0, 100, 10, 0, 0, 0);
        // The second packet arrives one looper second later, which becomes the 1.0 s power event
        // time.
        waitSeconds(1);
        // Power is bytes 04 01 = 0x0104 = 260 W. Balance 104 in half percent is 52 %. Crank time
        // 0xAB 0x02 = 0x02AB = 683/1024 s for one rev, and 60*1024/683 is about 90 rpm.
        send(gatt, measurement, 0x21, 0, 0x04, 0x01, 104, 11, 0, 0xAB, 0x02);
        Intent power = lastBroadcast(EVENT + "BIKE_POWER");
        assertEquals(1, power.getIntExtra("count", 0));
        assertEquals(260, power.getIntExtra("amount", 0));
        assertEquals(1.0f, power.getFloatExtra("time", 0), 0.01f);
        assertEquals(52, power.getIntExtra("percent", 0));
        assertEquals(row.getmDbId(), power.getIntExtra("bd_id", 0));
        Intent cadence = lastBroadcast(EVENT + "BIKE_CADENCE");
        assertEquals(1, cadence.getIntExtra("count", 0));
        assertEquals(683, cadence.getIntExtra("time", 0));
        assertEquals(List.of(11), newSensorTypes());
    }

    @Test
    public void calibrationOfABlePowerMeterGoesThroughTheControlPoint() {
        BluetoothGatt gatt = openPowerMeter();

        // cal_type 0: start offset compensation (op 0x0C); the meter answers success, offset 500.
        calibrate(0, 0);
        // cal_type 0 leads to a one-byte write of op code 0x0C to the control point.
        assertArrayEquals(new byte[] { 0x0C }, shadowOf(gatt).getLatestWrittenBytes());
        // The answer holds response code 0x20, the echoed op 0x0C, result 0x01 and bytes F4 01 =
        // 0x01F4 = 500.
        send(gatt, controlPoint, 0x20, 0x0C, 0x01, 0xF4, 0x01);
        Intent result = lastBroadcast(EVENT + "CALIBRATION_EVENT");
        assertTrue(result.getBooleanExtra("result", false));
        assertEquals(500, result.getShortExtra("result_code", (short) 0));
        assertEquals(row.getmDbId(), result.getIntExtra("bd_id", 0));

        // cal_type 3: request crank length (op 0x05); 345 half millimetres.
        calibrate(3, 0xff02ff01);
        assertArrayEquals(new byte[] { 0x05 }, shadowOf(gatt).getLatestWrittenBytes());
        // The length is bytes 59 01 = 0x0159 = 345 half millimetres. 345 / 2 = 172.5 mm, and the
        // same value is saved as crank_length.
        send(gatt, controlPoint, 0x20, 0x05, 0x01, 0x59, 0x01);
        assertEquals("172.5mm", lastBroadcast(EVENT + "CALIBRATION_EVENT").getStringExtra("result_string"));
        assertTrue(stored(17).contains("crank_length=172.5"));

        // Answered in time, so the 15 s timeouts report no failure.
        waitSeconds(16);
        assertTrue(lastBroadcast(EVENT + "CALIBRATION_EVENT").getBooleanExtra("result", false));
    }

    @Test
    public void runningPodSendsFootPodAndStrydRunningDynamics() {
        BluetoothGattService rsc = gattService(SampleGattAttributes.RUNNING_SPEED_AND_CADENCE_SERVICE);
        BluetoothGattCharacteristic pod = characteristic(rsc, BtleSensorBase.rscMeasurementUuid, NOTIFY);
        BluetoothGattService stryd = gattService(SampleGattAttributes.STRYD_SERVICE);
        BluetoothGattCharacteristic dynamics = characteristic(stryd, BtleSensorBase.strydRunningDynamicsUuid, NOTIFY);
        BluetoothGatt gatt = open(service, row, rsc, stryd);

        // Flags: stride length, total distance, running. 3 m/s, 180/min, 100 cm, 100.0 m.
        send(gatt, pod, 0x07, 0x00, 0x03, 180, 100, 0, 0xE8, 0x03, 0, 0);
        // Stryd: ground contact 250 ms, vertical oscillation 8, form power 60, leg spring 11, air power 5.
        send(gatt, dynamics, 0, 0, 0, 0, 250, 0, 8, 0, 60, 0, 11, 0, 0, 0, 0, 0, 0, 0, 5, 0);
        waitSeconds(1);
        // Total distance moves from 0x03E8 = 1000 to 0x0406 = 1030 tenths of a metre, so 3.0 m
        // were covered in the one second.
        send(gatt, pod, 0x07, 0x00, 0x03, 180, 100, 0, 0x06, 0x04, 0, 0);

        Intent footPod = lastBroadcast(EVENT + "FOOT_POD");
        assertEquals(3, footPod.getIntExtra("count", 0));
        // Speed bytes 00 03 are 0x0300 = 768 in 1/256 m/s, giving 3.0 m/s. Cadence 180 passes
        // unchanged.
        assertEquals(3.0f, footPod.getFloatExtra("amount", 0), 0.001f);
        assertEquals(180f, footPod.getFloatExtra("cadance", 0), 0.001f);
        assertEquals(3.0f, footPod.getFloatExtra("distance", 0), 0.001f);
        assertEquals(row.getmDbId(), footPod.getIntExtra("bd_id", 0));
        Intent running = lastBroadcast(EVENT + "RUNNING_DYNAMICS");
        assertEquals(1.0f, running.getFloatExtra("time", 0), 0.01f);
        // Stride length 100 cm is reported as 1000. Flag bit 2 (0x04) marks running, so walking is
        // false.
        assertEquals(1000, running.getIntExtra("step_length", 0));
        assertFalse(running.getBooleanExtra("walking", true));
        assertEquals(250, running.getIntExtra("ground_contact_time", 0));
        assertEquals(8f, running.getFloatExtra("vertical_oscillation", 0), 0.001f);
        assertEquals(60f, running.getFloatExtra("form_power", 0), 0.001f);
        assertEquals(5f, running.getFloatExtra("air_power", 0), 0.001f);
        // The RSC and Stryd characteristics are announced as separate types, 124 then 30.
        assertEquals(List.of(124, 30), newSensorTypes());
    }

    @Test
    public void radarSendsThreatsAndIsAnnounced() {
        BluetoothGattService radar = gattService(SampleGattAttributes.RADAR_SERVICE);
        BluetoothGattCharacteristic data = characteristic(radar, BtleSensorBase.bikeRadarUuid, NOTIFY);
        BluetoothGatt gatt = open(service, row, radar);

        // One target: threat 1 at 30 m.
        send(gatt, data, 0x01, 1, 30, 40);
        Intent radarEvent = lastBroadcast(EVENT + "BIKE_RADAR");
        assertEquals(1, radarEvent.getIntExtra("count", 0));
        // Threat level and range come from the first target in the packet.
        assertEquals(1, radarEvent.getIntArrayExtra("threat")[0]);
        assertEquals(30f, radarEvent.getFloatArrayExtra("range")[0], 0.001f);
        assertEquals(List.of(40), newSensorTypes());
        assertEquals("40", stored(2));

        // Two targets, then one: the second slot is left empty.
        send(gatt, data, 0x20, 3, 40, 30, 1, 15, 10);
        // The second packet of two targets is replaced by this one-target packet. Only the latest
        // packet shows in the arrays.
        send(gatt, data, 0x21, 2, 25, 12);
        radarEvent = lastBroadcast(EVENT + "BIKE_RADAR");
        assertEquals(1, radarEvent.getIntExtra("count", 0));
        // The arrays hold eight slots; slots past the reported targets stay 0.
        assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 0, 0 }, radarEvent.getIntArrayExtra("threat"));
        assertArrayEquals(new float[] { 25, 0, 0, 0, 0, 0, 0, 0 }, radarEvent.getFloatArrayExtra("range"), 0.001f);
    }

    @Test
    public void coreTemperatureSensorSendsCoreAndSkinTemperatureAndIsAnnounced() {
        BluetoothGattService core = gattService(SampleGattAttributes.CORE_TEMPERATURE_SERVICE);
        BluetoothGattCharacteristic data = characteristic(core, BtleSensorBase.coreTempUuid, NOTIFY);
        BluetoothGatt gatt = open(service, row, core);

        // Flags: skin temperature and quality. Core 37.12 °C, skin 33.50 °C, quality 3 of 1-5.
        send(gatt, data, 0x05, 0x80, 0x0E, 0x16, 0x0D, 0x03);
        // Core bytes 80 0E = 0x0E80 = 3712 hundredths, 37.12 °C. Skin bytes 16 0D = 0x0D16 = 3350,
        // 33.50 °C.
        Intent temperature = lastBroadcast(EVENT + "CORE_TEMP_EVENT");
        assertEquals(37.12f, temperature.getFloatExtra("core_temp", 0), 0.001f);
        assertEquals(33.5f, temperature.getFloatExtra("skin_temp", 0), 0.001f);
        // The raw quality 3 arrives in the broadcast as 2.
        assertEquals(2, temperature.getIntExtra("quality", -1));
        assertEquals(row.getmDbId(), temperature.getIntExtra("bd_id", 0));
        assertEquals(List.of(1), newSensorTypes());
        assertEquals("1", stored(2));
    }

    @Test
    public void windSensorSendsWindSpeedAndTemperature() {
        BluetoothGattService weather = gattService(SampleGattAttributes.WEATHERMETER_SERVICE);
        BluetoothGattCharacteristic data = characteristic(weather, BtleSensorBase.windDataUuid, NOTIFY);
        BluetoothGatt gatt = open(service, row, weather);

        // Wind 2500 mm/s; temperature 21.5 °C in the fourth signed value.
        send(gatt, data, 0xC4, 0x09, 0, 0, 0, 0, 0, 0, 0xD7, 0, 55, 0, 0x94, 0x27, 0, 0);
        Intent wind = lastBroadcast(EVENT + "WIND_SPEED");
        // Bytes C4 09 = 0x09C4 = 2500 mm/s, sent as 2.5 m/s.
        assertEquals(2.5f, wind.getFloatExtra("amount", 0), 0.001f);
        assertEquals(row.getmDbId(), wind.getIntExtra("bd_id", 0));
        // The value 0xD7 = 215 in tenths gives the 21.5 °C temperature event. One device yields
        // two announced types, 126 and 25.
        assertEquals(21.5f, lastBroadcast(EVENT + "TEMPERATURE").getFloatExtra("amount", 0), 0.001f);
        assertEquals(List.of(126, 25), newSensorTypes());
        assertEquals("126", stored(2));
    }

    @Test
    public void healthThermometerIsIndicatedAndSendsCelsius() {
        BluetoothGattService thermometer = gattService("00001809-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic data = characteristic(thermometer, BtleSensorBase.temperatureMeasurementUuid, INDICATE);
        BluetoothGatt gatt = open(service, row, thermometer);
        // The characteristic offers INDICATE only, so the descriptor write enables indications
        // rather than notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Flags 0 (Celsius), IEEE-11073 FLOAT 366 x 10^-1.
        send(gatt, data, 0x00, 0x6E, 0x01, 0x00, 0xFF);
        // The FLOAT value has mantissa 6E 01 00 = 0x00016E = 366 and exponent 0xFF = -1, so 366 x
        // 10^-1 = 36.6.
        Intent temperature = lastBroadcast(EVENT + "TEMPERATURE");
        assertEquals(36.6f, temperature.getFloatExtra("amount", 0), 0.001f);
        assertEquals(List.of(25), newSensorTypes());
    }

    @Test
    public void flareLightReportsItsModesAndTakesAModeWrite() {
        BluetoothGattService flare = gattService(SampleGattAttributes.BT_FLARE_SERVICE);
        BluetoothGattCharacteristic state = characteristic(flare, BtleSensorBase.flareLightStateUuid, READ | NOTIFY | WRITE);
        // The state is readable at connect, so the light reports mode 1 before any notification.
        state.setValue(new byte[] { 1 });
        String[] names = { "Off", "Steady", "Pulse" };
        int[] ids = { 0, 1, 5 };
        for (int i = 0; i < ids.length; i++) {
            BluetoothGattCharacteristic name = characteristic(flare,
                    UUID.fromString(String.format("712611%02x-3692-ae93-e711-472ba41689c9", ids[i])), READ);
            // Each name value is the mode id byte, two zero bytes, then the ASCII name.
            byte[] value = ("\0\0\0" + names[i]).getBytes();
            value[0] = (byte) ids[i];
            name.setValue(value);
        }
        BluetoothGatt gatt = open(service, row, flare);

        // Read at connect: mode 1, then the names of the three modes.
        assertEquals(7, lastBroadcast(EVENT + "BIKE_LIGHT_CAPS").getIntExtra("modes", 0));
        assertEquals(1, lastBroadcast(EVENT + "BIKE_LIGHT").getIntExtra("state", -1));
        assertEquals(List.of(35), newSensorTypes());

        // cal_type 22: mode index 2 in the top 6 bits is the light's mode 5.
        calibrate(22, 2 << 26);
        assertArrayEquals(new byte[] { 5 }, shadowOf(gatt).getLatestWrittenBytes());
        // The light confirms by notifying the new state; only then does the broadcast carry state
        // 5 and its name.
        send(gatt, state, 5);
        Intent light = lastBroadcast(EVENT + "BIKE_LIGHT");
        assertEquals(5, light.getIntExtra("state", -1));
        assertEquals("Pulse", light.getStringExtra("state_string"));
        assertEquals("35", stored(2));
        assertTrue(stored(17).contains("Mode=Pulse"));
        assertTrue(stored(17).contains("LastOnMode=5"));
    }
}
