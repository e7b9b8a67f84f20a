// Stand-in for the ANT+ plugin SDK: bike power meter connection; factories keep the app's receivers, subscribe methods keep the event receivers, requests are recorded.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {
    public ICalculatedPowerReceiver calculatedPowerReceiver;
    public ICalculatedCrankCadenceReceiver calculatedCrankCadenceReceiver;
    public IPedalPowerBalanceReceiver pedalPowerBalanceReceiver;
    public IPedalSmoothnessReceiver pedalSmoothnessReceiver;
    public ITorqueEffectivenessReceiver torqueEffectivenessReceiver;
    public IRawWheelTorqueDataReceiver rawWheelTorqueDataReceiver;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    public IRawCtfDataReceiver rawCtfDataReceiver;

    public static AsyncScanController<AntPlusBikePowerPcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusBikePowerPcc>(searchProximityThreshold, scanResultReceiver);
    }

    /**
     * The context is ignored in this stub, while the ANT+ plugin SDK uses it to reach the plugin
     * service before it answers through resultReceiver.
     */
    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusBikePowerPcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver);
    }

    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver, ICalibrationMessageReceiver calibrationMessageReceiver,
            IMeasurementOutputDataReceiver measurementOutputDataReceiver) {
        return request("requestManualCalibration", requestFinishedReceiver, calibrationMessageReceiver, measurementOutputDataReceiver);
    }

    /**
     * Each subscribe method here only keeps its receiver in a public field, whereas the plugin SDK
     * registers it and calls it with each new data page.
     */
    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        calculatedPowerReceiver = receiver;
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        calculatedCrankCadenceReceiver = receiver;
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        pedalPowerBalanceReceiver = receiver;
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        pedalSmoothnessReceiver = receiver;
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        torqueEffectivenessReceiver = receiver;
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        rawWheelTorqueDataReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        rawCtfDataReceiver = receiver;
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedCrankCadence);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType, BigDecimal timeStamp,
                BigDecimal measurementValue);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport,
                BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount, BigDecimal instantaneousSlope,
                BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount, long accumulatedWheelTicks,
                BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness,
                BigDecimal rightTorqueEffectiveness);
    }

    /**
     * Has no constants in this stub, unlike the SDK enum, so null is the only value a receiver can
     * get or pass for dataSource.
     */
    public enum DataSource {
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CTF_ZERO_OFFSET, CTF_SLOPE_ACK, CTF_SERIAL_NUMBER_ACK, CTF_MESSAGE
    }

    public static class CalibrationMessage {
        public CalibrationId calibrationId;
        public Integer calibrationData;
        public Integer ctfOffset;
    }
}
