/*
 * Plays raw eight-byte ANT pages, or plugin callbacks, to bike sensors started through the base
 * class, then checks the EVENT intents they broadcast and the acknowledged messages written to
 * their channels. Counts and times are differences between two consecutive pages, so each such
 * check comes after the second page. Calibration and light commands go through
 * manager.calibrateSensor and are compared byte by byte. txCompleted reports a send as delivered
 * where a later step depends on it.
 */
package com.welmelio.android.ipantman.sensors;

import static com.welmelio.android.ipantman.ServiceClient.EVENT;
import static com.welmelio.android.ipantman.ServiceClient.FLAGS;
import static com.welmelio.android.ipantman.ServiceClient.assertBytes;
import static com.welmelio.android.ipantman.ServiceClient.grant;
import static com.welmelio.android.ipantman.ServiceClient.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.welmelio.android.ipantman.AntPlusManApplication;

import java.math.BigDecimal;

import org.junit.Test;

public class BikeSensorsTest extends AntSensorTest {

    @Test
    public void bikeSpeedPage0GivesRevolutionsAndTimeBetweenTwoPages() {
        SensorBikeSpeed speed = start(123, 0x1234);
        // event time 1024, 10 revs; then 3072, 12 revs: 2 revs in 2048/1024 s
        play(speed, 0x00, 0xFF, 0xFF, 0xFF, 0x00, 0x04, 10, 0);
        // Byte 0 is 0x80, with its high bit set, yet the page is still read as page 0.
        play(speed, 0x80, 0xFF, 0xFF, 0xFF, 0x00, 0x0C, 12, 0);
        Intent event = last(EVENT + "BIKE_SPEED");
        // 12 − 10 = 2 revolutions in 3072 − 1024 = 2048 ticks of 1/1024 s, tagged with the
        // sensor's row id.
        assertEquals(2, event.getIntExtra("count", 0));
        assertEquals(2048, event.getIntExtra("time", 0));
        assertEquals(speed.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void bikeCadencePage0UndoesTheTimeWrap() {
        SensorBikeCadence cadence = start(122, 0x1235);
        // event time 65000 then 500 (wrapped), revs 65535 then 1 (wrapped)
        play(cadence, 0x00, 0xFF, 0xFF, 0xFF, 0xE8, 0xFD, 0xFF, 0xFF);
        play(cadence, 0x00, 0xFF, 0xFF, 0xFF, 0xF4, 0x01, 0x01, 0x00);
        Intent event = last(EVENT + "BIKE_CADENCE");
        // Both 16-bit fields wrapped, so the differences are taken modulo 65536: time is 500 +
        // 65536 − 65000 = 1036, and revolutions are 1 + 65536 − 65535 = 2.
        assertEquals(2, event.getIntExtra("count", 0));
        assertEquals(1036, event.getIntExtra("time", 0));
    }

    @Test
    public void speedCadenceComboPageGivesCadenceFromBytes0To3AndSpeedFrom4To7() {
        SensorSpeedCadence combo = start(121, 0x1236);
        // There is no page number here. Bytes 0–1 are the cadence time, 2–3 the cadence
        // revolutions, 4–5 the speed time and 6–7 the speed revolutions, all little-endian.
        play(combo, 0x00, 0x04, 100, 0, 0x00, 0x08, 50, 0);
        play(combo, 0x00, 0x08, 101, 0, 0x00, 0x0C, 53, 0);
        Intent cadence = last(EVENT + "BIKE_CADENCE");
        // Cadence gives 101 − 100 = 1 revolution in 0x0800 − 0x0400 = 1024 ticks. Speed gives 53 −
        // 50 = 3 in 0x0C00 − 0x0800 = 1024.
        assertEquals(1, cadence.getIntExtra("count", 0));
        assertEquals(1024, cadence.getIntExtra("time", 0));
        Intent speed = last(EVENT + "BIKE_SPEED");
        assertEquals(3, speed.getIntExtra("count", 0));
        assertEquals(1024, speed.getIntExtra("time", 0));
    }

    @Test
    public void bikePowerPage16GivesPowerAndCadenceOverTheElapsedTime() {
        SensorBikePower power = start(11, 0x1237);
        // event count 5, right pedal 52 %, 90 rpm, accumulated power 65500; then count 6, 30
        play(power, 0x10, 5, 0xB4, 90, 0xDC, 0xFF, 0x00, 0x00);
        // Page 16 carries no time stamp, so this 1000 ms idle becomes the 1.0 s time below.
        idle(1000);
        play(power, 0x10, 6, 0xB4, 90, 30, 0, 0x00, 0x00);
        Intent event = last(EVENT + "BIKE_POWER");
        assertEquals(1, event.getIntExtra("count", 0));
        // Accumulated power wraps: 30 + 65536 − 65500 = 66 W over one event. Byte 2 is 0xB4, with
        // its top bit set and 52 in the low bits, and percent comes out as 100 − 52 = 48.
        assertEquals(66, event.getIntExtra("amount", 0));
        assertEquals(1.0f, event.getFloatExtra("time", 0), 0.001f);
        assertEquals(48, event.getIntExtra("percent", 0));
        // 1000 ms is 1024 ticks; one 90 rpm revolution takes 682
        Intent cadence = last(EVENT + "BIKE_CADENCE");
        assertEquals(1, cadence.getIntExtra("count", 0));
        // 1024 × 60 / 90 = 682.67, truncated to 682.
        assertEquals(682, cadence.getIntExtra("time", 0));
    }

    @Test
    public void bikePowerDynamicsPageGivesBothPlatformCentreOffsetsWithThePower() {
        SensorBikePower power = start(11, 0x123B);
        play(power, 0x10, 5, 0xB4, 90, 0xDC, 0xFF, 0x00, 0x00);
        // page 226: event count 1, cadence 90, right offset 3 mm, left offset -2 mm
        play(power, 0xE2, 1, 0x00, 90, 3, 0xFE, 0xFF, 0xFF);
        // Byte 5 is 0xFE, read as a signed byte, which gives −2. The dynamics event is checked
        // only after the next power page.
        idle(1000);
        play(power, 0x10, 6, 0xB4, 90, 30, 0, 0x00, 0x00);
        Intent event = last(EVENT + "CYCLING_DYNAMICS_EVENT");
        assertEquals(3, event.getIntExtra("right_pco", 0));
        assertEquals(-2, event.getIntExtra("left_pco", 0));
    }

    @Test
    public void powerCalibrationSendsManualZeroAndReportsTheSensorsResult() {
        SensorBikePower power = start(11, 0x1238);
        // cal_type 0 is a manual zero. It is the first acknowledged message on the power channel.
        assertTrue(manager.calibrateSensor(power.getmDbId(), 0, 0, true));
        assertBytes(new int[] { 0x01, 0xAA, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF }, power.antChannel.acknowledgedDataSent.get(0));
        // manual zero success, calibration data 0x0123
        play(power, 0x01, 0xAC, 0xFF, 0xFF, 0xFF, 0xFF, 0x23, 0x01);
        // 0xAC in byte 1 reads as success, and bytes 6–7 little-endian give 0x0123.
        Intent event = last(EVENT + "CALIBRATION_EVENT");
        assertTrue(event.getBooleanExtra("result", false));
        assertEquals(0x0123, event.getShortExtra("result_code", (short) 0));
        assertEquals(power.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void ctfSlopeIsSentAndTheSensorsAckReportsItAsTheShortResultCode() {
        SensorBikePower power = start(11, 0x123A);
        // cal_type 2 carries the slope 250, which is sent big-endian in bytes 6–7 as 0x00, 0xFA.
        assertTrue(manager.calibrateSensor(power.getmDbId(), 2, 250, true));
        assertBytes(new int[] { 0x01, 0x10, 0x02, 0xFF, 0xFF, 0xFF, 0x00, 0xFA }, power.antChannel.acknowledgedDataSent.get(0));
        // CTF acknowledgement of the slope message
        play(power, 0x01, 0x10, 0xAC, 0x02, 0xFF, 0xFF, 0xFF, 0xFF);
        // The acknowledgement's bytes 4–7 are all 0xFF, so the 250 reported is the slope that was
        // sent.
        assertEquals(250, last(EVENT + "CALIBRATION_EVENT").getShortExtra("result_code", (short) 0));
    }

    @Test
    public void powerPluginCtfDataUsesTheSlopeWithItsTenths() {
        // With plugins enabled and installed, grant returns the plugin object whose receivers are
        // called below.
        AntPlusManApplication.pluginsEnabled = true;
        AntPlusManApplication.pluginsInstalled = true;
        SensorBikePower power = start(11, 0x1239);
        AntPlusBikePowerPcc pcc = grant(new AntPlusBikePowerPcc(), 0x1239);
        // slope 23.7 Nm/Hz; one crank revolution in 1 s with 1500 torque ticks
        pcc.rawCtfDataReceiver.onNewRawCtfData(0, FLAGS, 10, new BigDecimal("23.7"), new BigDecimal("100"), 5000);
        // One update event later, the time stamp has moved 1 s and the torque ticks 1500. 63.29 Nm
        // × 2π rad/s ≈ 397.7 W, broadcast as 397.
        pcc.rawCtfDataReceiver.onNewRawCtfData(0, FLAGS, 11, new BigDecimal("23.7"), new BigDecimal("101"), 6500);
        // 1500 Hz / 23.7 Nm/Hz = 63.29 Nm at 60 rpm
        assertEquals(397, last(EVENT + "BIKE_POWER").getIntExtra("amount", 0));
        assertEquals(power.getmDbId(), last(EVENT + "BIKE_POWER").getIntExtra("bd_id", -1));
    }

    @Test
    public void radarPages48And49FillTheirOwnFourTracks() {
        // Page 48 fills indices 0–3 and page 49 fills indices 4–7 of the eight-entry arrays.
        SensorRadar radar = start(40, 0x1240);
        // page 48: track 0 threat 2, range 10 x 3.125 m, speed 5 x 3.04 m/s
        play(radar, 48, 0x02, 0x00, 10, 0, 0, 0x05, 0x00);
        // page 49: track 4 threat 1, range 20, speed 2
        play(radar, 49, 0x01, 0x00, 20, 0, 0, 0x02, 0x00);
        Intent event = last(EVENT + "BIKE_RADAR");
        assertEquals(2, event.getIntExtra("count", 0));
        assertArrayEquals(new int[] { 2, 0, 0, 0, 1, 0, 0, 0 }, event.getIntArrayExtra("threat"));
        // 10 × 3.125 = 31.25 m, 20 × 3.125 = 62.5 m, 5 × 3.04 = 15.2 m/s and 2 × 3.04 = 6.08 m/s.
        assertArrayEquals(new float[] { 31.25f, 0, 0, 0, 62.5f, 0, 0, 0 }, event.getFloatArrayExtra("range"), 0.001f);
        assertArrayEquals(new float[] { 15.2f, 0, 0, 0, 6.08f, 0, 0, 0 }, event.getFloatArrayExtra("speed"), 0.001f);
    }

    @Test
    public void radarKeptOnIsAskedAgainToTurnOn() {
        // With radarKeepOn set, an off status leads to another send. The base class clears the
        // flag afterwards.
        AntPlusManApplication.radarKeepOn = true;
        SensorRadar radar = start(40, 0x1243);
        // page 1: the radar reports it is off
        play(radar, 0x01, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        idle(50);
        // Only after the first send is reported delivered and another 50 ms pass are two messages
        // found sent.
        txCompleted(radar);
        idle(50);
        assertEquals(2, radar.antChannel.acknowledgedDataSent.size());
        assertBytes(new int[] { 0x02, 0xFC, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF }, lastSent(radar));
    }

    @Test
    public void radarErrorPageNamesTheRadarsRow() {
        // 0x80 has its top two bits 10, which is level 2.
        SensorRadar radar = start(40, 0x1242);
        // page 87: error level 2, code 5
        play(radar, 87, 0xFF, 0x80, 0x05, 0xFF, 0xFF, 0xFF, 0xFF);
        Intent state = last(EVENT + "BIKE_RADAR_STATE");
        assertEquals(5, state.getIntExtra("error_code", -1));
        assertEquals(radar.getmDbId(), state.getIntExtra("bd_id", -1));
    }

    @Test
    public void lightStatusPageGivesTheModeAndLightModeCommandIsSent() {
        SensorBikeLight light = start(35, 0x1241);
        // light index 0 (not networked), headlight, battery good (2), sequence 7, mode 2, intensity 60
        play(light, 0x01, 0x00, 2 << 5, 0x00, 7, 0xFF, 2 << 2, 60);
        Intent event = last(EVENT + "BIKE_LIGHT");
        // Mode 2 from bits 2 and up of byte 6 gives the state and its text. Intensity 60 from byte
        // 7 is kept as an extra string parameter.
        assertEquals(2, event.getIntExtra("state", 0));
        assertEquals("Steady 61-80%", event.getStringExtra("state_string"));
        assertEquals(light.getmDbId(), event.getIntExtra("bd_id", -1));
        assertEquals("60%", light.getExtraStringParam("Intensity"));
        // SET_LIGHT_STATE light 1, sublight 0, types 0xF, auto 0, high beam, mode 5
        assertTrue(manager.calibrateSensor(light.getmDbId(), 22, 1 | 0xF << 12 | 1 << 24 | 5 << 26, true));
        // Types 0xF fill the top nibble of byte 2. Mode 5 sits in bits 2 and up of byte 6, with
        // bit 0 set from the high-beam bit.
        byte[] command = light.antChannel.acknowledgedDataSent.get(light.antChannel.acknowledgedDataSent.size() - 1);
        assertBytes(new int[] { 34, 1, 0xF0, 0, 120, 0x00, 5 << 2 | 1, 0xFF }, command);
    }

    @Test
    public void lightClosingSwitchesOffThenLeavesItsNetwork() {
        // With lightOffOnClose set, preShutDown first switches the light off and then leaves the
        // network joined by the connect command.
        AntPlusManApplication.lightOffOnClose = true;
        SensorBikeLight light = start(35, 0x1244);
        play(light, 0x01, 0x00, 2 << 5, 0x00, 7, 0xFF, 2 << 2, 60);
        // SET_LIGHT_CONNECT as master of one secondary
        assertTrue(manager.calibrateSensor(light.getmDbId(), 21, 1 | 1 << 8, true));
        // This reports the connect as delivered. The second txCompleted, after preShutDown,
        // reports the off command.
        txCompleted(light);
        manager.preShutDown();
        idle(10);
        txCompleted(light);
        // a status page from before the light took the off command
        play(light, 0x01, 0x00, 2 << 5, 0x00, 7, 0xFF, 2 << 2, 60);
        // The stale status page does not change what is sent last.
        idle(300);
        // SET_LIGHT_DISCONNECT index 0, erase type 2
        assertBytes(new int[] { 32, 0, 0x78, 2, 0, 0, 0, 0 }, lastSent(light));
    }
}
