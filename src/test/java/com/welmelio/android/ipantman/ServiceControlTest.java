/*
 * Sends the service control intents for trainers, running-dynamics pods, heart-rate straps and
 * radar, then checks what reaches the plugin or the radio channel: recorded plugin requests,
 * broadcast data and acknowledged pages. Further tests cover channel death and rebinding, CSV
 * logging, the phone's own heart-rate sensor and the airplane-mode radio list. Some tests turn on
 * static switches in AntPlusManApplication, which the @After method turns off again.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantman.sensors.SensorFec;
import com.welmelio.android.ipantman.sensors.SensorRunningDynamics;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The service's control, recovery and logging jobs, driven with the intents a client app sends; the ANT radio and plugin are the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServiceControlTest extends ServiceClient {

    @After
    public void restoreSettings() {
        // These switches are static, so one test's setting would otherwise still hold in the tests
        // that follow it.
        AntPlusManApplication.useFecPlugin = false;
        AntPlusManApplication.sLogToFile = false;
        AntPlusManApplication.logHrm = false;
    }

    /**
     * Each recorded request is an array with the method name first and its argument second; the
     * first match is returned, or null when the plugin never got that request.
     */
    private static Object[] request(AntPluginPcc pcc, String name) {
        for (Object[] request : pcc.requests) {
            if (name.equals(request[0])) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void trainerGetsTargetPowerAndBikeSetUpButOnlyModesItsCapabilitiesReport() {
        // With the plugin switch on, the type 17 sensor waits on the plugin, and grant answers its
        // pending access request for device 0x2003.
        AntPlusManApplication.useFecPlugin = true;
        register(0);
        SensorFec fec = start(17, 0x2003);
        AntPlusFitnessEquipmentPcc pcc = grant(new AntPlusFitnessEquipmentPcc(), 0x2003);
        // The trainer reports basic resistance and target power but no simulation, then its user set-up.
        Capabilities caps = new Capabilities();
        caps.basicResistanceModeSupport = true;
        caps.targetPowerModeSupport = true;
        pcc.capabilitiesReceiver.onNewCapabilities(0, FLAGS, caps);
        // With basic resistance and target power reported, the modes extra reads 3.
        assertEquals(3, lastBroadcast(EVENT + "FEC_CAPS").getIntExtra("modes", 0));
        pcc.userConfigurationReceiver.onNewUserConfiguration(0, FLAGS, new UserConfiguration());

        int dbId = fec.getmDbId();
        // Style 4 asks for a mode the trainer did not report, so no requestSetTrackResistance
        // reaches the plugin, while style 2 with 250 does become a target power request.
        send(action("SET_RESISTANCE").putExtra("bd_id", dbId).putExtra("style", 4).putExtra("value", 5f));
        send(action("SET_RESISTANCE").putExtra("bd_id", dbId).putExtra("style", 2).putExtra("value", 250f));
        // Idling lets the pass that sends requests hand the target power request to the plugin.
        idle(100);
        // The plugin finishes the target power request; the next pass sends the set-up.
        fec.onNewRequestFinished(RequestStatus.SUCCESS);
        send(action("SET_BIKE_CONFIG").putExtra("bd_id", dbId).putExtra("user_weight", 80f).putExtra("bike_weight", 9f)
                .putExtra("wheel_circumferance", 2.2f));
        idle(200);

        assertNull(request(pcc, "requestSetTrackResistance"));
        assertEquals(250, ((BigDecimal) request(pcc, "requestSetTargetPower")[1]).intValue());
        UserConfiguration set = (UserConfiguration) request(pcc, "requestSetUserConfiguration")[1];
        assertEquals(80f, set.userWeight.floatValue(), 0.001f);
        assertEquals(9f, set.bicycleWeight.floatValue(), 0.001f);
        // The diameter is the circumference over pi.
        assertEquals(2.2 / Math.PI, set.bicycleWheelDiameter.doubleValue(), 0.0001);
    }

    @Test
    public void rdSpeedGoesToTheRunningDynamicsPodWithItsNextPage() {
        register(0);
        SensorRunningDynamics rd = start(30, 0x3001);
        // 3.1953125 is 3 + 50/256: the 3 lands in the low nibble of byte 1, and 50 = 0x32 is
        // split, with its 2 in byte 1's high nibble and its 3 in byte 2's low nibble, giving 0x23
        // and 0xF3.
        send(action("SET_RD_SPEED").putExtra("bd_id", rd.getmDbId()).putExtra("value", 3.1953125f));
        // The command waits for the pod's next data page, so broadcastData is checked only after
        // one is played and the looper idles.
        page(channel(0), rd.getmChannel(), 0x00, 85, 0x10, 80, 0x50, 30, 35, 10 << 1);
        idle(0);
        // command 0x10: 3 m/s in the low nibble, 50/256 split over the next nibbles, no distance
        assertBytes(new int[] { 0x10, 0x23, 0xF3, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF }, channel(0).broadcastData);
    }

    @Test
    public void aDeadChannelRebindsAntAndReopensItsSensorUntilTheRetriesRunOut() {
        register(0);
        start(120, 0xC234);
        AntChannel first = channel(0);
        // The death releases the channel within 500 ms; by 6500 ms a new channel from the provider
        // is open on the same strap number, and no ANT_NOT_READY has been sent.
        first.eventHandler.onChannelDeath();
        idle(500);
        assertTrue(first.released);
        idle(6000);
        AntChannel reopened = channel(0);
        assertNotSame(first, reopened);
        assertTrue(reopened.open);
        assertEquals(0xC234, reopened.channelId.getDeviceNumber());
        assertNull(lastBroadcast(NOTE + "ANT_NOT_READY"));

        // No data between the deaths: one more rebind, then the retries are spent.
        reopened.eventHandler.onChannelDeath();
        idle(6500);
        assertNull(lastBroadcast(NOTE + "ANT_NOT_READY"));
        // This is the third death with no data since the first, so this time the service gives up
        // and broadcasts ANT_NOT_READY within 500 ms.
        channel(0).eventHandler.onChannelDeath();
        idle(500);
        assertNotNull(lastBroadcast(NOTE + "ANT_NOT_READY"));
    }

    @Test
    public void logToFileOpensACsvFileAndASensorsLinesLandInIt() throws Exception {
        // The switches are written to the stored preferences, then loadUserPreferences copies them
        // into the application's statics before the service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_log_to_file), true)
                .putBoolean(app.getString(R.string.pref_log_hrm), true).commit();
        ((AntPlusManApplication) app).loadUserPreferences();
        register(0);
        SensorBaseChannel hrm = start(120, 0xC234);
        page(channel(0), hrm.getmChannel(), 0x00, 0, 0, 0, 0xE8, 0x03, 10, 60);
        // The file is read only after KILL_SERVICE, and exactly one log*.csv must exist,
        // containing an HRM, line.
        send(action("KILL_SERVICE"));

        File[] logs = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("log") && name.endsWith(".csv"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("HRM,"));
    }

    @Test
    public void aHeartRateRequestUsesThePhonesOwnHeartRateSensor() {
        register(0);
        SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager).addSensor(sensor);
        // A heart-rate sensor is added to the phone's SensorManager before the request, and the
        // type 120 request is then answered with database id 0.
        send(action("START_SENSOR_TYPE").putExtra("device_type", 120).putExtra("device_id", 0));

        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 120 }).setTimestamp(1).build());
        Intent found = lastBroadcast(NOTE + "NEW_SENSOR_EVENT");
        assertEquals(0, found.getIntExtra("bd_id", -1));
        assertEquals(120, found.getIntExtra("type", 0));
        // The first reading only announces the sensor; an HR event needs a second reading to
        // measure the elapsed time.
        assertNull(lastBroadcast(EVENT + "HR"));

        idle(1500);
        // 120 bpm is 2 beats a second, so 1.5 s gives 3 beats, and 1.5 s in 1/1024 s units is
        // 1536.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 120 }).setTimestamp(2).build());
        Intent hr = lastBroadcast(EVENT + "HR");
        // 1.5 s at 120 bpm: 3 beats over 1536/1024 s
        assertEquals(3, hr.getIntExtra("count", 0));
        assertEquals(1536, hr.getIntExtra("time", 0));
        assertEquals(120, hr.getIntExtra("amount", 0));
        assertEquals(0, hr.getIntExtra("bd_id", -1));
    }

    @Test
    public void airplaneFlagTakesAntOutOfTheAirplaneRadiosUntilTheServiceEnds() {
        Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,ant");
        // Flag 1 on REGISTER_ANT removes ant from the airplane radio list, and destroying the
        // service puts the earlier value back.
        register(1);
        assertEquals("cell,bluetooth,wifi", Settings.System.getString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS));
        controller.destroy();
        assertEquals("cell,bluetooth,wifi,ant", Settings.System.getString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS));
    }

    @Test
    public void calibrateRoutesRadarOffAndHrmSportsModeToTheirSensors() {
        register(0);
        SensorBaseChannel radar = start(40, 0x4001);
        SensorBaseChannel hrm = start(120, 0xC234);
        // Channels are taken from the provider in start order, so the radar has index 0 and the
        // strap has index 1.
        AntChannel radarChannel = channel(0);
        AntChannel hrmChannel = channel(1);

        send(action("CALIBRATE_SENSOR").putExtra("bd_id", radar.getmDbId()).putExtra("cal_type", 30).putExtra("value", 0));
        // cal_type 30 sends one acknowledged page to the radar at once.
        assertBytes(new int[] { 0x02, 0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF }, radarChannel.acknowledgedDataSent.get(0));

        // Sports mode cycling: the strap's modes are asked for first (get page 6) ...
        send(action("CALIBRATE_SENSOR").putExtra("bd_id", hrm.getmDbId()).putExtra("cal_type", 50).putExtra("value", 2));
        assertEquals(1, hrmChannel.acknowledgedDataSent.size());
        assertBytes(new int[] { 0x46, 0xFF, 0xFF, 0xFF, 0xFF, 0x04, 0x06, 0x01 }, hrmChannel.acknowledgedDataSent.get(0));
        // ... the strap's pages toggle (4 + 4) then page 6 says cycling is supported, not enabled ...
        for (int i = 0; i < 8; i++) {
            page(hrmChannel, hrm.getmChannel(), i < 4 ? 0x00 : 0x80, 0, 0, 0, 0xE8, 0x03, 10, 60);
        }
        page(hrmChannel, hrm.getmChannel(), 0x06, 0xFF, 0x02, 0x00, 0xE8, 0x03, 10, 60);
        idle(0);
        // ... and the sports mode command follows.
        assertEquals(2, hrmChannel.acknowledgedDataSent.size());
        // The requested value 2 is the last byte of the sports mode command, which is sent only
        // once page 6 has arrived.
        assertBytes(new int[] { 0x4C, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x02 }, hrmChannel.acknowledgedDataSent.get(1));
    }
}
