/*
 * Feeds foot pod, fitness equipment, running dynamics, muscle oxygen, core temperature and
 * environment sensors either raw pages through play or calls on plugin receivers, then reads the
 * broadcast EVENT intents. idle moves the clock where an elapsed time, a request order or a
 * timeout matters. For fitness-equipment access, PccReleaseHandle.last keeps the receivers handed
 * over with the request. pcc.requests records each later plugin call, with the method name first
 * and, for these calls, its finished receiver second.
 */
package com.welmelio.android.ipantman.sensors;

import static com.welmelio.android.ipantman.ServiceClient.EVENT;
import static com.welmelio.android.ipantman.ServiceClient.FLAGS;
import static com.welmelio.android.ipantman.ServiceClient.grant;
import static com.welmelio.android.ipantman.ServiceClient.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationInProgress;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationResponse;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.ServiceClient;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

public class FitnessSensorsTest extends AntSensorTest {

    @Test
    public void footPodPage1GivesStridesSpeedAndDistanceWithPage2Cadence() {
        SensorFootPod pod = start(124, 0x2001);
        // distance 10 m, speed 3.5 m/s, 20 strides
        play(pod, 0x01, 0, 0, 10, 0x03, 128, 20, 0);
        // cadence 85.25 strides/min
        play(pod, 0x02, 0xFF, 0xFF, 85, 0x43, 0, 0xFF, 0);
        // distance 12.5 m, speed 3.25 m/s, 22 strides
        play(pod, 0x01, 0, 0, 12, 0x83, 64, 22, 0);
        // 12 + 8/16 = 12.5 m comes from byte 3 and the top nibble of 0x83. 3 + 64/256 = 3.25 m/s
        // comes from the low nibble and byte 5.
        Intent event = last(EVENT + "FOOT_POD");
        // 22 − 20 strides and 12.5 − 10 m are differences. Cadence 85 + 4/16 = 85.25 comes from
        // the page 2 in between, under the key spelled cadance.
        assertEquals(2, event.getIntExtra("count", 0));
        assertEquals(3.25f, event.getFloatExtra("amount", 0), 0.001f);
        assertEquals(85.25f, event.getFloatExtra("cadance", 0), 0.001f);
        assertEquals(2.5f, event.getFloatExtra("distance", 0), 0.001f);
        assertEquals(pod.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void footPodPluginReportsAllDistanceSinceTheLastStrideEvent() {
        AntPlusManApplication.pluginsEnabled = true;
        AntPlusManApplication.useFootPodPlugin = true;
        start(124, 0x2002);
        AntPlusStrideSdmPcc pcc = grant(new AntPlusStrideSdmPcc(), 0x2002);
        // The plugin reports cumulative distance and stride count through separate callbacks.
        pcc.distanceReceiver.onNewDistance(0, FLAGS, new BigDecimal("100"));
        pcc.strideCountReceiver.onNewStrideCount(0, FLAGS, 50);
        // pages come faster than strides: two distance updates before the next stride count
        pcc.distanceReceiver.onNewDistance(250, FLAGS, new BigDecimal("101"));
        pcc.distanceReceiver.onNewDistance(500, FLAGS, new BigDecimal("102.5"));
        pcc.strideCountReceiver.onNewStrideCount(500, FLAGS, 52);
        Intent event = last(EVENT + "FOOT_POD");
        // This covers 102.5 − 100 = 2.5 m, the whole distance since the count of 50, not just the
        // last step of 1.5 m.
        assertEquals(2, event.getIntExtra("count", 0));
        assertEquals(2.5f, event.getFloatExtra("distance", 0), 0.001f);
    }

    @Test
    public void fitnessEquipmentPluginPowerIsSentWithTheTimeBetweenEvents() {
        // Power then comes from the trainer methods' calculated power receiver.
        AntPlusManApplication.useFecPlugin = true;
        SensorFec fec = start(17, 0x2003);
        AntPlusFitnessEquipmentPcc pcc = grant(new AntPlusFitnessEquipmentPcc(), 0x2003);
        pcc.trainerMethods.calculatedTrainerPowerReceiver.onNewCalculatedTrainerPower(1000, FLAGS, null, new BigDecimal("200"));
        pcc.trainerMethods.calculatedTrainerPowerReceiver.onNewCalculatedTrainerPower(1250, FLAGS, null, new BigDecimal("210.6"));
        Intent event = last(EVENT + "BIKE_POWER");
        // Time is 1250 − 1000 ms of plugin timestamps, 0.25 s, and 210.6 W is truncated to 210.
        assertEquals(1, event.getIntExtra("count", 0));
        assertEquals(210, event.getIntExtra("amount", 0));
        assertEquals(0.25f, event.getFloatExtra("time", 0), 0.001f);
        assertEquals(fec.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void fitnessEquipmentWithoutTrainerControlIsAskedForItsOwnSettingsOnly() {
        AntPlusManApplication.useFecPlugin = true;
        start(17, 0x2008);
        // This is the access request just made. Its extras[0] is the equipment state receiver.
        PccReleaseHandle<?> request = PccReleaseHandle.last;
        // a treadmill: the plugin has no trainer methods for it
        AntPlusFitnessEquipmentPcc pcc = grant(new AntPlusFitnessEquipmentPcc() {
            @Override
            public TrainerMethods getTrainerMethods() {
                return null;
            }
        }, 0x2008);
        ((AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver) request.extras[0]).onNewFitnessEquipmentState(0, FLAGS, EquipmentType.TREADMILL,
                EquipmentState.READY);
        // After READY and 110 ms the capabilities request is out. The second request appears only
        // after the first finishes with SUCCESS.
        idle(110);
        // the plugin answers the capabilities and then the user configuration request
        pcc.capabilitiesReceiver.onNewCapabilities(0, FLAGS, new Capabilities());
        ((IRequestFinishedReceiver) pcc.requests.get(0)[1]).onNewRequestFinished(RequestStatus.SUCCESS);
        idle(120);
        pcc.userConfigurationReceiver.onNewUserConfiguration(0, FLAGS, new UserConfiguration());
        ((IRequestFinishedReceiver) pcc.requests.get(1)[1]).onNewRequestFinished(RequestStatus.SUCCESS);
        idle(1000);
        // A further second later, the plugin has still seen just these two calls, in this order.
        assertEquals(List.of("requestCapabilities", "requestUserConfiguration"), pcc.requests.stream().map(r -> r[0]).toList());
    }

    @Test
    public void spinDownAnsweredAfterTheRiderSpedUpIsASuccess() {
        AntPlusManApplication.useFecPlugin = true;
        SensorFec fec = start(17, 0x2004);
        AntPlusFitnessEquipmentPcc pcc = grant(new AntPlusFitnessEquipmentPcc(), 0x2004);
        // A client's CALIBRATE_SENSOR with cal_type 5: spin-down, with its 15 s timeout.
        assertTrue(manager.calibrateSensor(fec.getmDbId(), 5, 0, true));
        // The trainer asks for more speed, which stops the timeout while the rider speeds up.
        CalibrationInProgress progress = new CalibrationInProgress();
        progress.spinDownCalibrationPending = true;
        progress.speedCondition = CalibrationInProgress.SpeedCondition.CURRENT_SPEED_TOO_LOW;
        pcc.calibrationInProgressReceiver.onNewCalibrationInProgress(0, FLAGS, progress);
        // 20 s is longer than the 15 s timeout.
        idle(20000);
        CalibrationResponse response = new CalibrationResponse();
        response.spinDownCalibrationSuccess = true;
        response.spinDownTime = 6100;
        pcc.calibrationResponseReceiver.onNewCalibrationResponse(0, FLAGS, response);
        List<Intent> events = ServiceClient.sent(EVENT + "CALIBRATION_EVENT");
        // Only one calibration event is sent, and it is the success, with spinDownTime 6100 as
        // result_code.
        assertEquals(1, events.size());
        assertTrue(events.get(0).getBooleanExtra("result", false));
        assertEquals(6100, events.get(0).getShortExtra("result_code", (short) 0));
    }

    @Test
    public void runningDynamicsPage0GivesStepsAndMetricsOverTheElapsedTime() {
        SensorRunningDynamics rd = start(30, 0x2004);
        // cadence 85 + 16/32, vertical oscillation 80 + 2/4, ground contact 2 + 30 * 8, stance 35, steps 10 then 12
        play(rd, 0x00, 85, 0x10, 80, 0x50, 30, 35, 10 << 1);
        // The 250 ms idle is reported as the time for the step difference 12 − 10 = 2.
        idle(250);
        play(rd, 0x00, 85, 0x10, 80, 0x50, 30, 35, 12 << 1);
        Intent event = last(EVENT + "RUNNING_DYNAMICS");
        assertEquals(2, event.getIntExtra("count", 0));
        assertEquals(0.25f, event.getFloatExtra("time", 0), 0.001f);
        assertEquals(85.5f, event.getFloatExtra("cadance", 0), 0.001f);
        assertEquals(80.5f, event.getFloatExtra("vertical_oscillation", 0), 0.001f);
        // 30 × 8 + 2 = 242. Byte 7 holds the step count shifted up one bit, leaving bit 0 clear.
        assertEquals(242, event.getIntExtra("ground_contact_time", 0));
        assertEquals(35f, event.getFloatExtra("stance_time", 0), 0.001f);
        assertFalse(event.getBooleanExtra("walking", true));
    }

    @Test
    public void muscleOxygenPage1GivesHaemoglobinAndSaturation() {
        SensorMuscleOxygen moxy = start(31, 0x2005);
        // total haemoglobin 0x102 (2.58 g/dl), saturation 41 (4.1 %)
        play(moxy, 0x01, 1, 0x00, 0x06, 0x02, 0x01, 0x40, 10);
        Intent event = last(EVENT + "MUSCLE_OXYGEN");
        // 0x102 = 258 comes from byte 4 and the low nibble of byte 5, and × 0.01 gives 2.58. (10
        // << 2) | (0x40 >> 6) = 41 comes from byte 7 and the top bits of byte 6, and × 0.1 gives
        // 4.1.
        assertEquals(2.58f, event.getFloatExtra("amount", 0), 0.001f);
        assertEquals(4.1f, event.getFloatExtra("percent", 0), 0.001f);
        assertFalse(event.getBooleanExtra("error", true));
        assertEquals(1f, moxy.updateRate, 0.001f);
    }

    @Test
    public void coreTemperaturePage1GivesSkinAndCoreWithPage0Quality() {
        SensorCoreTemperature core = start(1, 0x2006);
        // Page 0 comes first, and its quality is reported later with the page 1 temperatures.
        play(core, 0x00, 0x01, 0x02, 0x00, 0xFF, 0xFF, 0xFF, 0xFF);
        // skin 670 / 20, core 3725 / 100
        play(core, 0x01, 0xFF, 1, 0x9E, 0x20, 0xFF, 0x8D, 0x0E);
        Intent event = last(EVENT + "CORE_TEMP_EVENT");
        // 0x29E = 670 comes from byte 3 and the top nibble of byte 4, and / 20 gives 33.5. 0x0E8D
        // = 3725 comes from bytes 6–7, and / 100 gives 37.25.
        assertEquals(33.5f, event.getFloatExtra("skin_temp", 0), 0.001f);
        assertEquals(37.25f, event.getFloatExtra("core_temp", 0), 0.001f);
        assertEquals(2, event.getIntExtra("quality", 0));
    }

    @Test
    public void environmentPage1GivesTemperatureAndSigned24HourLowAndHigh() {
        SensorEnvironment env = start(25, 0x2007);
        // low -25 (12 bit 0xFE7), high 0x100, current 0x0866
        play(env, 0x01, 0xFF, 5, 0xE7, 0xF0, 0x10, 0x66, 0x08);
        Intent event = last(EVENT + "TEMPERATURE");
        // 0x0866 = 2150 / 100 = 21.5. 0xFE7 is byte 3 over the top nibble of byte 4, and as a
        // signed 12-bit value it is −25, so / 10 gives −2.5. 0x100 = 256 is byte 5 over the low
        // nibble of byte 4, and / 10 gives 25.6.
        assertEquals(21.5f, event.getFloatExtra("amount", 0), 0.001f);
        assertEquals(-2.5f, event.getFloatExtra("low", 0), 0.001f);
        assertEquals(25.6f, event.getFloatExtra("high", 0), 0.001f);
        assertEquals(env.getmDbId(), event.getIntExtra("bd_id", -1));
    }
}
