// Stand-in for the ANT+ plugin SDK: fitness equipment (FE-C trainer) connection; factories keep the app's receivers, subscribe methods keep the event receivers, requests are recorded.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {
    public IGeneralFitnessEquipmentDataReceiver generalFitnessEquipmentDataReceiver;
    public ICapabilitiesReceiver capabilitiesReceiver;
    public IGeneralSettingsReceiver generalSettingsReceiver;
    public IUserConfigurationReceiver userConfigurationReceiver;
    public ICalibrationInProgressReceiver calibrationInProgressReceiver;
    public ICalibrationResponseReceiver calibrationResponseReceiver;
    public final BikeMethods bikeMethods = new BikeMethods();
    public final TrainerMethods trainerMethods = new TrainerMethods();

    /**
     * The context is ignored in this stub, while the ANT+ plugin SDK uses it to reach the plugin
     * service before reporting scan results.
     */
    public static AsyncScanController<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver, IFitnessEquipmentStateReceiver stateReceiver) {
        return new AsyncScanController<AntPlusFitnessEquipmentPcc>(searchProximityThreshold, scanResultReceiver, stateReceiver);
    }

    /**
     * The context is ignored in this stub, while the ANT+ plugin SDK uses it to reach the plugin
     * service before it answers through resultReceiver.
     */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
        return new PccReleaseHandle<AntPlusFitnessEquipmentPcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver,
                fitnessEquipmentStateReceiver);
    }

    /**
     * Each subscribe method here only keeps its receiver in a public field, whereas the plugin SDK
     * registers it and calls it with each new data page.
     */
    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalFitnessEquipmentDataReceiver = receiver;
    }

    public void subscribeCapabilitiesEvent(ICapabilitiesReceiver receiver) {
        capabilitiesReceiver = receiver;
    }

    public void subscribeGeneralSettingsEvent(IGeneralSettingsReceiver receiver) {
        generalSettingsReceiver = receiver;
    }

    public void subscribeUserConfigurationEvent(IUserConfigurationReceiver receiver) {
        userConfigurationReceiver = receiver;
    }

    public void subscribeCalibrationInProgressEvent(ICalibrationInProgressReceiver receiver) {
        calibrationInProgressReceiver = receiver;
    }

    public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver receiver) {
        calibrationResponseReceiver = receiver;
    }

    public BikeMethods getBikeMethods() {
        return bikeMethods;
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }

    public boolean requestZeroOffsetCalibration(IRequestFinishedReceiver requestFinishedReceiver, ICalibrationResponseReceiver calibrationResponseReceiver,
            ICalibrationInProgressReceiver calibrationInProgressReceiver) {
        return request("requestZeroOffsetCalibration", requestFinishedReceiver, calibrationResponseReceiver, calibrationInProgressReceiver);
    }

    public boolean requestSpinDownCalibration(IRequestFinishedReceiver requestFinishedReceiver, ICalibrationResponseReceiver calibrationResponseReceiver,
            ICalibrationInProgressReceiver calibrationInProgressReceiver) {
        return request("requestSpinDownCalibration", requestFinishedReceiver, calibrationResponseReceiver, calibrationInProgressReceiver);
    }

    public boolean requestCapabilities(IRequestFinishedReceiver requestFinishedReceiver, ICapabilitiesReceiver capabilitiesReceiver) {
        return request("requestCapabilities", requestFinishedReceiver, capabilitiesReceiver);
    }

    public boolean requestUserConfiguration(IRequestFinishedReceiver requestFinishedReceiver, IUserConfigurationReceiver userConfigurationReceiver) {
        return request("requestUserConfiguration", requestFinishedReceiver, userConfigurationReceiver);
    }

    public boolean requestSetUserConfiguration(UserConfiguration userConfiguration, IRequestFinishedReceiver requestFinishedReceiver) {
        return request("requestSetUserConfiguration", userConfiguration, requestFinishedReceiver);
    }

    public class BikeMethods {
        public IBikeDataReceiver bikeDataReceiver;

        /**
         * Only keeps the receiver in a public field here, whereas the plugin SDK registers it and
         * calls it with each new bike data page.
         */
        public void subscribeBikeDataEvent(IBikeDataReceiver receiver) {
            bikeDataReceiver = receiver;
        }
    }

    public class TrainerMethods {
        public ICalculatedTrainerPowerReceiver calculatedTrainerPowerReceiver;
        public IBasicResistanceReceiver basicResistanceReceiver;
        public ICommandStatusReceiver commandStatusReceiver;
        public ITargetPowerReceiver targetPowerReceiver;
        public ITrackResistanceReceiver trackResistanceReceiver;
        public IWindResistanceReceiver windResistanceReceiver;
        public CalculatedTrainerDistanceReceiver calculatedTrainerDistanceReceiver;
        public CalculatedTrainerSpeedReceiver calculatedTrainerSpeedReceiver;

        /**
         * Like the other trainer subscribe methods, only stores the receiver in a public field,
         * while the plugin SDK would invoke it on each matching page.
         */
        public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) {
            calculatedTrainerPowerReceiver = receiver;
        }

        public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver) {
            basicResistanceReceiver = receiver;
        }

        public void subscribeCommandStatusEvent(ICommandStatusReceiver receiver) {
            commandStatusReceiver = receiver;
        }

        public void subscribeTargetPowerEvent(ITargetPowerReceiver receiver) {
            targetPowerReceiver = receiver;
        }

        public void subscribeTrackResistanceEvent(ITrackResistanceReceiver receiver) {
            trackResistanceReceiver = receiver;
        }

        public void subscribeWindResistanceEvent(IWindResistanceReceiver receiver) {
            windResistanceReceiver = receiver;
        }

        public void subscribeCalculatedTrainerDistanceEvent(CalculatedTrainerDistanceReceiver receiver) {
            calculatedTrainerDistanceReceiver = receiver;
        }

        public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver receiver) {
            calculatedTrainerSpeedReceiver = receiver;
        }

        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver requestFinishedReceiver) {
            return request("requestSetBasicResistance", totalResistance, requestFinishedReceiver);
        }

        public boolean requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver requestFinishedReceiver) {
            return request("requestSetTargetPower", targetPower, requestFinishedReceiver);
        }

        public boolean requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient, IRequestFinishedReceiver requestFinishedReceiver) {
            return request("requestSetTrackResistance", grade, rollingResistanceCoefficient, requestFinishedReceiver);
        }

        public boolean requestSetWindResistance(BigDecimal windResistanceCoefficient, int windSpeed, BigDecimal draftingFactor,
                IRequestFinishedReceiver requestFinishedReceiver) {
            return request("requestSetWindResistance", windResistanceCoefficient, windSpeed, draftingFactor, requestFinishedReceiver);
        }

        public boolean requestBasicResistance(IRequestFinishedReceiver requestFinishedReceiver, IBasicResistanceReceiver basicResistanceReceiver) {
            return request("requestBasicResistance", requestFinishedReceiver, basicResistanceReceiver);
        }

        public boolean requestTargetPower(IRequestFinishedReceiver requestFinishedReceiver, ITargetPowerReceiver targetPowerReceiver) {
            return request("requestTargetPower", requestFinishedReceiver, targetPowerReceiver);
        }

        public boolean requestTrackResistance(IRequestFinishedReceiver requestFinishedReceiver, ITrackResistanceReceiver trackResistanceReceiver) {
            return request("requestTrackResistance", requestFinishedReceiver, trackResistanceReceiver);
        }

        public boolean requestWindResistance(IRequestFinishedReceiver requestFinishedReceiver, IWindResistanceReceiver windResistanceReceiver) {
            return request("requestWindResistance", requestFinishedReceiver, windResistanceReceiver);
        }
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface IBikeDataReceiver {
        void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags, int instantaneousCadence, int instantaneousPower);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long cumulativeDistance,
                BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed, int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
    }

    public interface IGeneralSettingsReceiver {
        void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength, BigDecimal inclinePercentage, int resistanceLevel);
    }

    public interface IUserConfigurationReceiver {
        void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration);
    }

    public interface IBasicResistanceReceiver {
        void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
    }

    public interface ITargetPowerReceiver {
        void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower);
    }

    public interface ITrackResistanceReceiver {
        void onNewTrackResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal grade, BigDecimal rollingResistanceCoefficient);
    }

    public interface IWindResistanceReceiver {
        void onNewWindResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal windResistanceCoefficient, int windSpeed,
                BigDecimal draftingFactor);
    }

    public interface ICapabilitiesReceiver {
        void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities);
    }

    public interface ICalculatedTrainerPowerReceiver {
        void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTrainerTorqueReceiver {
        void onNewCalculatedTrainerTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface ICalibrationInProgressReceiver {
        void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationInProgress calibrationInProgress);
    }

    public interface ICalibrationResponseReceiver {
        void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse);
    }

    public interface ICommandStatusReceiver {
        void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus);
    }

    public abstract static class CalculatedTrainerSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource,
                BigDecimal calculatedSpeed);
    }

    public abstract static class CalculatedTrainerDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedTrainerDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource,
                BigDecimal calculatedDistance);
    }

    public static class UserConfiguration {
        public BigDecimal userWeight;
        public BigDecimal bicycleWeight;
        public BigDecimal bicycleWheelDiameter;
        public BigDecimal gearRatio;
    }

    public static class Capabilities {
        public Integer maximumResistance;
        public boolean basicResistanceModeSupport;
        public boolean targetPowerModeSupport;
        public boolean simulationModeSupport;
    }

    public static class CalibrationInProgress {
        public boolean zeroOffsetCalibrationPending;
        public boolean spinDownCalibrationPending;
        public TemperatureCondition temperatureCondition;
        public SpeedCondition speedCondition;
        public BigDecimal currentTemperature;
        public BigDecimal targetSpeed;
        public Integer targetSpinDownTime;

        public enum SpeedCondition {
            NOT_APPLICABLE, CURRENT_SPEED_TOO_LOW, CURRENT_SPEED_OK
        }

        /**
         * Has no constants in this stub, unlike the SDK enum, so temperatureCondition can only be
         * null here.
         */
        public enum TemperatureCondition {
        }
    }

    public static class CalibrationResponse {
        public boolean zeroOffsetCalibrationSuccess;
        public boolean spinDownCalibrationSuccess;
        public BigDecimal temperature;
        public Integer zeroOffset;
        public Integer spinDownTime;
    }

    public static class CommandStatus {
        public CommandId lastReceivedCommandId;
        public Status status;
        public BigDecimal totalResistance;
        public BigDecimal targetPower;
        public BigDecimal windResistanceCoefficient;
        public int windSpeed;
        public BigDecimal draftingFactor;
        public BigDecimal grade;
        public BigDecimal rollingResistanceCoefficient;

        public enum CommandId {
            BASIC_RESISTANCE, TARGET_POWER, WIND_RESISTANCE, TRACK_RESISTANCE
        }

        public enum Status {
            PASS, FAIL
        }
    }

    public enum EquipmentType {
        GENERAL, TREADMILL, ELLIPTICAL, BIKE, ROWER, CLIMBER, NORDICSKIER, TRAINER
    }

    public enum EquipmentState {
        ASLEEP_OFF, READY, IN_USE, FINISHED_PAUSED
    }

    /**
     * Has no constants in this stub, unlike the SDK enum, so null is the only heart rate data
     * source a receiver can be given.
     */
    public enum HeartRateDataSource {
    }

    /**
     * Has no constants in this stub, unlike the SDK enum, so null is the only data source the
     * trainer power, torque, speed and distance receivers can be given.
     */
    public enum TrainerDataSource {
    }
}
