/*
 * Connects to an ANT+ fitness-equipment trainer through the plugin library, subscribes to its data
 * and control events, and turns them into app broadcasts for wheel speed, power, capabilities and
 * calibration results. The trainer settings the app wants (mode, basic resistance, target power,
 * simulation values, user configuration) are held beside the values the trainer last reported.
 * checkMode compares the two sets and raises needSet flags. checkNeeds runs on the service handler
 * through checkNeedsRunnable and works through those flags in a fixed order, stopping once the
 * plugin accepts a request and resuming after onNewRequestFinished. Trainer distance events feed a
 * residual distance that the speed handler turns into whole wheel revolutions and a time for them.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationInProgress;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationInProgress.SpeedCondition;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationResponse;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.HeartRateDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IBikeDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalculatedTrainerTorqueReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationInProgressReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICommandStatusReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralSettingsReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITargetPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITrackResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IUserConfigurationReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IWindResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.TrainerDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object implements every plugin callback interface itself, so each subscribe and request call
 * below passes this as the receiver, and all callbacks read and write the same wanted and reported
 * fields.
 */
public class SensorFec extends SensorBaseChannel implements
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>,
		IFitnessEquipmentStateReceiver, IBikeDataReceiver,
		IGeneralFitnessEquipmentDataReceiver, IBasicResistanceReceiver,
		ICommandStatusReceiver, ITargetPowerReceiver,
		ITrackResistanceReceiver, IWindResistanceReceiver,
		ICapabilitiesReceiver, ICalibrationResponseReceiver,
		IGeneralSettingsReceiver, IUserConfigurationReceiver,
                ICalculatedTrainerPowerReceiver, ICalculatedTrainerTorqueReceiver, ICalibrationInProgressReceiver,
		IRequestFinishedReceiver {
	/**
	 * Set in onResultReceived together with pluginPcc. It is null before access is granted and
	 * after doPluginClose, and checkNeeds and sendCalibrationRequest do nothing with the device
	 * while it is null.
	 */
	protected AntPlusFitnessEquipmentPcc fitnessPcc = null;
	/**
	 * Only set when access was requested with device id 0. doPluginClose closes it and clears it.
	 */
	protected AsyncScanController<AntPlusFitnessEquipmentPcc> scanController = null;

	/**
	 * Taken from fitnessPcc in doSubscribe. Either one may come back null, and each trainer
	 * request in checkNeeds and setResistance is guarded against a null trainerMethods.
	 */
	protected AntPlusFitnessEquipmentPcc.BikeMethods bikeMethods = null;
	protected AntPlusFitnessEquipmentPcc.TrainerMethods trainerMethods = null;
	/**
	 * Rebuilt by doSetWheelSizeDependent whenever the wheel diameter changes, because the
	 * circumference is fixed when the receiver is constructed.
	 */
	protected AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver speedReceiver;
	protected AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver distanceReceiver;

	protected AntPlusFitnessEquipmentPcc.EquipmentType equipmentType;
	protected AntPlusFitnessEquipmentPcc.EquipmentState equipmentState;

	/**
	 * Bit mask of supported modes: 1 basic resistance, 2 target power, 4 simulation, built in
	 * onNewCapabilities. setResistance rejects any mode whose bit is clear.
	 */
	protected int modeCaps;
	protected int maximumResistance;

	/**
	 * Values the app wants the trainer to use. setBikeConfig writes them and the
	 * needSetUserConfiguration step in checkNeeds sends them.
	 */
	protected float wheelDiameter;
	protected float bikeWeight;
	protected float userWeight;
	protected float gearRatio;

	/**
	 * Values the trainer last reported. initPlugin sets them to -1 to mean nothing received yet,
	 * and they stay -1 when the matching field in a user configuration page is null.
	 */
	protected float repWheelDiameter;
	protected float reportedBikeWeight;
	protected float reportedUserWeight;
	protected float reportedGearRatio;

	/**
	 * Wanted control state. mode uses the same 1/2/4 codes as modeCaps. checkMode compares each
	 * value with its reported counterpart using exact float equality.
	 */
	protected int mode;
	protected float targetPower;
	protected float basicResistance;
	protected float grade;
	protected float rollingResistance;
	protected float dragCoefficient;
	protected int windSpeed;
	protected float draftingFactor;

	/**
	 * Last values seen from resistance pages or command status. -1 means nothing received yet, so
	 * the first checkMode after initPlugin sees a mode mismatch and requests the full wanted mode.
	 */
	protected int reportedMode;
	protected float reportedTargetPower;
	protected float reportedBasicResistance;
	protected float reportedGrade;
	protected float reportedRollingResistance;
	protected float reportedDragCoefficient;
	protected int reportedWindSpeed;
	protected float reportedDraftingFactor;

	/**
	 * Pending reads. checkNeeds requests each while it is set; a matching response, or running out
	 * of retries, clears it.
	 */
	protected boolean needCapabilities;
	protected boolean needUserConfiguration;
	protected boolean needBasicResistance;
	protected boolean needTargetPower;
	protected boolean needTrackResistance;
	protected boolean needWindResistance;

	/**
	 * Pending writes, set by checkMode, setBikeConfig or the timed mode retry. Each one is cleared
	 * as soon as the plugin accepts the request, and the matching read flag is then set so the
	 * result is read back.
	 */
	protected boolean needSetUserConfiguration;
	protected boolean needSetBasicResistance;
	protected boolean needSetTargetPower;
	protected boolean needSetTrackResistance;
	protected boolean needSetWindResistance;

	/**
	 * True while a request accepted by the plugin is still outstanding. Set from the return value
	 * of each request call and cleared in onNewRequestFinished. checkNeeds sends nothing new while
	 * it is true.
	 */
	protected boolean requestPending;
	
	/**
	 * Periodic re-send of the last mode chosen through setResistance. retryCountdown counts idle
	 * checkNeeds passes: starting at 20, the flags are re-armed on the 21st idle pass, about 21
	 * seconds at the 1000 ms poll interval.
	 */
	protected boolean modeRetryEnabled;
	protected int savedMode;
	protected int retryCountdown;

	/**
	 * Zero means no earlier event, so the first speed or power event only records its timestamp.
	 */
	protected long lastSpeedTimestamp;
	protected long lastPowerTimestamp;
	protected double lastDistance;
	/**
	 * Distance added by distance events that has not yet been turned into whole wheel revolutions
	 * by the speed handler.
	 */
	protected float residualDistance;

	/**
	 * One retry budget shared by every step of checkNeeds. It is reset to 5 when a step gives up,
	 * when a command status passes, and when checkMode finds work to do.
	 */
	protected int requestRetryCount;
	
	/**
	 * Last speed condition seen during spin-down calibration. onNewCalibrationInProgress reacts
	 * only to changes from this value.
	 */
	protected SpeedCondition speedCondition;

	/**
	 * Posted and cancelled by doPostCheckNeeds. Because this is a single instance, removeCallbacks
	 * can cancel any earlier post before a new one is queued.
	 */
	public Runnable checkNeedsRunnable = new Runnable() {
		@Override
		public void run() {
			checkNeeds();
		}
	};

	private static final Logger logger = LoggerFactory.getLogger(SensorFec.class);

	public SensorFec(final Context context) {
		super(context);
		InitFec();
	}

	/**
	 * The plugin state is only reset when the plugin is in use. debugWriter is shared with the
	 * app-wide log writer and is set only when that writer exists and FEC logging is on.
	 */
	public void InitFec() {
		setmWantPlugin(AntPlusManApplication.useFecPlugin);
		if (ismUseingPlugin()) {
			initPlugin();
		}
		setmPeriod((short) 8192);
		setmType((short) 17);

                if ((AntPlusMan.logWriter != null) && AntPlusManApplication.logFec) {
                        debugWriter = AntPlusMan.logWriter;
                } else {
                        debugWriter = null;
                }
	}

	/**
	 * Returns every wanted, reported and need field to its starting state. The wanted defaults are
	 * a 0.659 wheel, 10 bike weight, 75 user weight, simulation mode, zero grade, and rolling and
	 * drag coefficients 0.004 and 0.51.
	 */
	@Override
	protected void initPlugin() {
		equipmentType = null;
		equipmentState = null;
		// Before capabilities arrive only the target power bit is set, so a setResistance call for
		// basic resistance or simulation is rejected until onNewCapabilities rebuilds the mask.
		modeCaps = 2;
		maximumResistance = 1000;
		wheelDiameter = 0.659f;
		bikeWeight = 10.0f;
		userWeight = 75.0f;
		gearRatio = 5.0f;
		repWheelDiameter = -1.0f;
		reportedBikeWeight = -1.0f;
		reportedUserWeight = -1.0f;
		reportedGearRatio = -1.0f;
		mode = 4;
		targetPower = 50.0f;
		basicResistance = 0.05f;
		grade = 0.0f;
		rollingResistance = 0.004f;
		dragCoefficient = 0.51f;
		windSpeed = 0;
		draftingFactor = 1.0f;
		reportedMode = -1;
		reportedTargetPower = -1.0f;
		reportedBasicResistance = -1.0f;
		reportedGrade = -1.0f;
		reportedRollingResistance = -1.0f;
		reportedDragCoefficient = -1.0f;
		reportedWindSpeed = -1;
		reportedDraftingFactor = -1.0f;
		// All six reads start pending, so the first checkNeeds passes fetch capabilities, the user
		// configuration and each resistance page before anything is written.
		needCapabilities = true;
		needUserConfiguration = true;
		needBasicResistance = true;
		needTargetPower = true;
		needTrackResistance = true;
		needWindResistance = true;
		needSetUserConfiguration = false;
		needSetBasicResistance = false;
		needSetTargetPower = false;
		needSetTrackResistance = false;
		needSetWindResistance = false;
		requestPending = false;
		lastSpeedTimestamp = 0L;
		lastPowerTimestamp = 0L;
		lastDistance = 0.0;
		residualDistance = 0.0f;
		// Fresh retry budget for the first step.
		requestRetryCount = 5;
		speedCondition = SpeedCondition.NOT_APPLICABLE;
	}

	@Override
	protected void requestAccessToPcc() {
		// Device id 0 opens a scan controller for any device; otherwise the stored device id is
		// requested directly.
		if (mDevId == 0) {
			logger.info("requestAccessToPcc starting requestAsyncScanController for Fec");

			// The scan controller is kept so doScanCtrlOpenPcc can request a found device through
			// it and doPluginClose can close it.
			scanController = AntPlusFitnessEquipmentPcc
					.requestNewOpenAccess(mContext, 0, this, this);
		} else {
			logger.info(
					"requestAccessToPcc starting requestAccess for Fec devId :{}",getIntDevId());

			AntPlusFitnessEquipmentPcc.requestNewOpenAccess(mContext,
					getIntDevId(), 0, this, this, this);
		}

	}

	/**
	 * Registers this object for every data and control event once access is granted. Nothing is
	 * subscribed when fitnessPcc is null, and a null bike or trainer method set only skips its own
	 * events.
	 */
	@Override
	protected void doSubscribe() {
		logger.info("ch({}) FEC doSubscribe for FitnessEquipmentDataEvent", channelNumber);
		if (fitnessPcc != null) {

                        fitnessPcc.subscribeBatteryStatusEvent(this);
                        fitnessPcc.subscribeManufacturerIdentificationEvent(this);
                        fitnessPcc.subscribeProductInformationEvent(this);
			fitnessPcc.subscribeGeneralFitnessEquipmentDataEvent(this);
			fitnessPcc.subscribeCapabilitiesEvent(this);
			fitnessPcc.subscribeGeneralSettingsEvent(this);
			fitnessPcc.subscribeUserConfigurationEvent(this);
                        fitnessPcc.subscribeCalibrationInProgressEvent(this);
                        fitnessPcc.subscribeCalibrationResponseEvent(this);

			bikeMethods = fitnessPcc.getBikeMethods();

			if (bikeMethods != null) {
				logger.debug("ch({}) FEC doSubscribe for BikeDataEvent", channelNumber);
				bikeMethods.subscribeBikeDataEvent(this);

			} else {
				logger.error("doSubscribe mBikeMethods null not good.");
			}
			trainerMethods = fitnessPcc.getTrainerMethods();
			if (trainerMethods != null) {

				// Called before the other trainer subscriptions so the calculated speed and
				// distance receivers are built from the current wheel diameter and attached as
				// soon as trainerMethods is known.
				doSetWheelSizeDependent();

				trainerMethods.subscribeCalculatedTrainerPowerEvent(this);

				trainerMethods.subscribeBasicResistanceEvent(this);
				trainerMethods.subscribeCommandStatusEvent(this);
				trainerMethods.subscribeTargetPowerEvent(this);
				trainerMethods.subscribeTrackResistanceEvent(this);
				trainerMethods.subscribeWindResistanceEvent(this);

			} else {
				logger.error("doSubscribe mTrainerMethods null not good.");
			}

		}
	}

	/**
	 * Tears down in reverse of doSubscribe. Every subscription is replaced with null before
	 * releaseAccess, so no callback reaches this object afterwards. The state becomes CLOSED even
	 * when no device was open. The need and reported fields are left as they were; only initPlugin
	 * resets them.
	 */
	@Override
	protected void doPluginClose() {
		if (scanController != null) {
			logger.info("Ch({}) closeScanController",channelNumber);
			scanController.closeScanController();
		}
		scanController = null;
		if (fitnessPcc != null) {
			logger.info("Ch({}) releaseAccess FEC",channelNumber);
                        fitnessPcc.subscribeBatteryStatusEvent(null);
                        fitnessPcc.subscribeManufacturerIdentificationEvent(null);
                        fitnessPcc.subscribeProductInformationEvent(null);
			fitnessPcc.subscribeGeneralFitnessEquipmentDataEvent(null);
			fitnessPcc.subscribeCapabilitiesEvent(null);
			fitnessPcc.subscribeGeneralSettingsEvent(null);
			fitnessPcc.subscribeUserConfigurationEvent(null);
                        fitnessPcc.subscribeCalibrationInProgressEvent(null);
                        fitnessPcc.subscribeCalibrationResponseEvent(null);

			if (bikeMethods != null) {
				bikeMethods.subscribeBikeDataEvent(null);
				bikeMethods = null;
			}
			if (trainerMethods != null) {
				trainerMethods.subscribeCalculatedTrainerPowerEvent(null);

				trainerMethods.subscribeBasicResistanceEvent(null);
				trainerMethods.subscribeCommandStatusEvent(null);
				trainerMethods.subscribeTargetPowerEvent(null);
				trainerMethods.subscribeTrackResistanceEvent(null);
				trainerMethods.subscribeWindResistanceEvent(null);

				trainerMethods.subscribeCalculatedTrainerDistanceEvent(null);
				trainerMethods.subscribeCalculatedTrainerSpeedEvent(null);
				distanceReceiver = null;
				speedReceiver = null;

				trainerMethods = null;
			}
			// Released only after all subscriptions are cleared.
			fitnessPcc.releaseAccess();
		}
		setmChannelState(SensorBase.ChannelStates.CLOSED);
		fitnessPcc = null;
		pluginPcc = null;
	}

	/**
	 * Uses the scan controller created by the device-id-0 branch of requestAccessToPcc. A
	 * RuntimeException from the plugin is passed to antError instead of propagating.
	 */
	@Override
	protected void doScanCtrlOpenPcc(AsyncScanResultDeviceInfo deviceInfo) {
		logger.info("doScanCtrlOpenPcc {}", dumpDeviceInfo(deviceInfo));

		// we got a live one so go for it.
		try {

			scanController.requestDeviceAccess(deviceInfo, this, this);

		} catch (java.lang.RuntimeException e) {
			antError("FEC doScanCtrlOpenPcc RuntimeException", e);

		}

	}

	/**
	 * Builds the calculated speed and distance receivers from the wheel circumference and
	 * subscribes them when trainerMethods is available. If no diameter has been reported yet,
	 * repWheelDiameter takes the wanted one so doNewCalculatedTrainerSpeed never divides by the -1
	 * placeholder.
	 */
	protected void doSetWheelSizeDependent() {
		logger.info("Setting up listeners for wheel size :{}",wheelDiameter);
		if (repWheelDiameter <= 0.0) {
			logger.info("Not got mRepWheelDiam will use :{}",wheelDiameter);
			repWheelDiameter = wheelDiameter;
		}
		// The circumference is diameter times pi, for example 0.659 × 3.14159 ≈ 2.0703. new
		// BigDecimal(float) widens the float to a double and keeps its full binary expansion.
		speedReceiver = new CalculatedTrainerSpeedReceiver(
				new BigDecimal(wheelDiameter * 3.14159f)) {
                        @Override
			public void onNewCalculatedTrainerSpeed(final long estTimestamp,
					final EnumSet<EventFlag> eventFlags,
					final TrainerDataSource dataSource,
					final BigDecimal calculatedSpeed) {
				doNewCalculatedTrainerSpeed(estTimestamp, eventFlags,
						dataSource, calculatedSpeed);
			}
		};

		// Both receivers only forward to the do methods so the speed and distance handling lives
		// in named methods.
		distanceReceiver = new CalculatedTrainerDistanceReceiver(
				new BigDecimal(wheelDiameter * 3.14159f)) {
                        @Override
			public void onNewCalculatedTrainerDistance(
					final long estTimestamp,
					final EnumSet<EventFlag> eventFlags,
					final TrainerDataSource dataSource,
					final BigDecimal calculatedDistance) {
				doNewCalculatedTrainerDistance(estTimestamp, eventFlags,
						dataSource, calculatedDistance);
			}
		};

		// When trainerMethods is still null the receivers are only built; doSubscribe attaches
		// them later.
		if (trainerMethods != null) {
			trainerMethods.subscribeCalculatedTrainerDistanceEvent(distanceReceiver);
			trainerMethods.subscribeCalculatedTrainerSpeedEvent(speedReceiver);
		}
	}

	/*
	 * ************************ Fitness Equipment Plugin Stuff
	 * ************************
	 */

	@Override
	public void onResultReceived(AntPlusFitnessEquipmentPcc result,
			RequestAccessResult resultCode, DeviceState initialDeviceState) {
		// result is null when access fails, in which case the device id is logged as -1. pluginPcc
		// and fitnessPcc are still set, to null, before the base class handles the result code.
		int devId = -1;
		if (result != null) {
			devId = result.getAntDeviceNumber();
		}
		logger.info(
				"FEC onResultReceived resultCode :{} initialDeviceState :{} DevId :{}",
				resultCode.name(), initialDeviceState.name(),devId);
		pluginPcc = result;
		fitnessPcc = result;
		doResultReceived(resultCode, initialDeviceState,devId);
	}

	/**
	 * Acts only when the type or state differs from the last one seen. It records both as extra
	 * string parameters and schedules a checkNeeds pass 110 ms later, so the command cycle runs
	 * again after an equipment change.
	 */
	@Override
	public void onNewFitnessEquipmentState(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			EquipmentType equipmentType,
			EquipmentState equipmentState) {
		if (equipmentType != this.equipmentType
				|| equipmentState != this.equipmentState) {
			logger.info(
					"FEC onNewFitnessEquipmentState equipmentType :{} equipmentState :{}",
					equipmentType, equipmentState);
			this.equipmentType = equipmentType;
			this.equipmentState = equipmentState;
			setExtraStringParam("Fec_type", equipmentType.name());
			setExtraStringParam("Fec_state", equipmentState.name());
			doPostCheckNeeds(110);
		}
	}

	@Override
	public void onNewBikeData(long estTimestamp,
			EnumSet<EventFlag> eventFlags, int instantaneousCadence,
			int instantaneousPower) {
		AntPluginsEvent();
		logger.trace("FEC ch({}) onNewBikeData cadence :{} Power :{}", channelNumber, instantaneousCadence,
				instantaneousPower);
	}

	@Override
	public void onNewGeneralFitnessEquipmentData(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
			long distance, BigDecimal speed, boolean virtualSpeed, int hr,
			HeartRateDataSource heartRateDataSource) {
		AntPluginsEvent();
		logger.trace("FEC ch({}) onNewGeneralFitnessEquipmentData distance :{} Speed :{} virtual :{} HR :{}", channelNumber,distance, speed,
				virtualSpeed, hr);
	}

	@Override
	public void onNewGeneralSettings(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			BigDecimal cycleLength,
			BigDecimal inclinePercentage, int resistanceLevel) {
		AntPluginsEvent();
		logger.trace(
				"FEC onNewGeneralSettings estTimestamp :{} cycleLength :{} inclinePercentage :{} resistanceLevel :{}",
				estTimestamp, cycleLength, inclinePercentage, resistanceLevel);
	}

	/**
	 * Clears needUserConfiguration and records the trainer's reported weights and gear ratio.
	 * Fields left null keep their previous reported values.
	 */
	@Override
	public void onNewUserConfiguration(long estTimestamp,
			EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration) {
		AntPluginsEvent();
		needUserConfiguration = false;
		// Starts from the wanted diameter, so a page without a wheel diameter leaves the receivers
		// untouched.
		float wheel = wheelDiameter;
		if (userConfiguration.bicycleWeight != null) {
			reportedBikeWeight = userConfiguration.bicycleWeight.floatValue();
		}
		if (userConfiguration.userWeight != null) {
			reportedUserWeight = userConfiguration.userWeight.floatValue();
		}
		if (userConfiguration.gearRatio != null) {
			reportedGearRatio = userConfiguration.gearRatio.floatValue();
		}
		if (userConfiguration.bicycleWheelDiameter != null) {
			wheel = userConfiguration.bicycleWheelDiameter.floatValue();
		}
		// A different reported diameter replaces the wanted one and rebuilds the speed and
		// distance receivers, so later revolution counts use the trainer's wheel.
		if (wheel != wheelDiameter) {
			// bugger maybe we whould just bitch and give up?
			wheelDiameter = wheel;
			doSetWheelSizeDependent();
		}
		// Keeps the reported diameter that doNewCalculatedTrainerSpeed uses to turn residual
		// distance into revolutions.
		repWheelDiameter = wheel;
		setExtraStringParam("BikeWeight", "" + reportedBikeWeight);
		setExtraStringParam("UserWeight", "" + reportedUserWeight);
		setExtraStringParam("GearRatio", "" + reportedGearRatio);
		setExtraStringParam("WheelDiam", "" + repWheelDiameter);

		logger.info(
				"FEC onNewUserConfiguration estTimestamp :{} bw :{} uw :{} gr :{} wd :{}",
				estTimestamp, reportedBikeWeight, reportedUserWeight,
				reportedGearRatio, repWheelDiameter);
	}

	@Override
	public void onNewBasicResistance(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal totalResistancePercentage) {
		AntPluginsEvent();
		logger.trace(
				"FEC onNewBasicResistance estTimestamp :{} totalResistance :{}",
				estTimestamp, totalResistancePercentage);
		// Any basic resistance page means the trainer is in mode 1. checkMode then decides whether
		// the wanted mode or value must be sent again.
		reportedMode = 1;
		reportedBasicResistance = totalResistancePercentage.floatValue();
		checkMode();
	}

	@Override
	public void onNewTargetPower(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal targetPower) {
		AntPluginsEvent();
		logger.trace("FEC onNewTargetPower estTimestamp :{} targetPower :{}",
				estTimestamp, targetPower);
		// A target power page means mode 2.
		reportedMode = 2;
		reportedTargetPower = targetPower.floatValue();
		checkMode();
	}

	@Override
	public void onNewTrackResistance(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			BigDecimal grade,
			BigDecimal rollingResistanceCoefficient) {
		AntPluginsEvent();
		logger.trace(
				"FEC onNewTrackResistance estTimestamp :{} grade :{}, rollingResistanceCoefficient :{}",
				estTimestamp, grade, rollingResistanceCoefficient);
		// Track and wind pages both mean simulation mode 4, each carrying half of the simulation
		// values that checkMode compares.
		reportedMode = 4;
		reportedGrade = grade.floatValue();
		reportedRollingResistance = rollingResistanceCoefficient.floatValue();
		checkMode();
	}

	@Override
	public void onNewWindResistance(long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			BigDecimal windResistanceCoefficient, int windSpeed,
			BigDecimal draftingFactor) {
		AntPluginsEvent();
		logger.trace(
				"FEC onNewWindResistance estTimestamp :{} windResistanceCoefficient :{}, draftingFactor :{}",
				estTimestamp, windResistanceCoefficient, draftingFactor);
		reportedMode = 4;
		reportedDragCoefficient = windResistanceCoefficient.floatValue();
		reportedWindSpeed = windSpeed;
		reportedDraftingFactor = draftingFactor.floatValue();
		checkMode();
	}

	/**
	 * Rebuilds modeCaps from zero, so a mode no longer reported as supported is dropped. The
	 * maximum resistance keeps its previous value, 1000 after initPlugin, when the page leaves it
	 * null.
	 */
	@Override
	public void onNewCapabilities(long estTimestamp,
			EnumSet<EventFlag> eventFlags, Capabilities capabilities) {
		AntPluginsEvent();
		needCapabilities = false;
		// Example: basic resistance and simulation supported, target power not, gives 1 | 4 = 5.
		modeCaps = 0;
		if (capabilities.basicResistanceModeSupport) {
			modeCaps = modeCaps | 1;
		}
		if (capabilities.targetPowerModeSupport) {
			modeCaps = modeCaps | 2;
		}
		if (capabilities.simulationModeSupport) {
			modeCaps = modeCaps | 4;
		}
		if (capabilities.maximumResistance != null) {
			maximumResistance = capabilities.maximumResistance.intValue();
		} else {
			logger.trace("FEC onNewCapabilities Max resistance null.");
		}
		setExtraStringParam("mode_caps", "" + modeCaps);
		setExtraStringParam("maximumResistance", "" + maximumResistance);
		logger.info(
				"FEC onNewCapabilities estTimestamp :{} bm :{} pm :{} sm :{} modes_mask :{} max_res :{}",
				estTimestamp, capabilities.basicResistanceModeSupport,
				capabilities.targetPowerModeSupport,
				capabilities.simulationModeSupport, modeCaps,
				maximumResistance);
		// Broadcasts the resistance limit and mode mask, tagged with mDbId so receivers can tell
		// which sensor sent it.
		Intent intent = new Intent("com.welmelio.android.IpAntMan.event.FEC_CAPS");
		intent.putExtra("amount", maximumResistance);
                intent.putExtra("modes", modeCaps);
                intent.putExtra("bd_id", mDbId);
                mContext.sendBroadcast(intent);

	}

	/**
	 * Runs when the plugin finishes a request this object issued. The flag is cleared inside the
	 * same lock checkNeeds holds, so a pass cannot see a half-updated state.
	 */
	@Override
	public void onNewRequestFinished(RequestStatus requestStatus) {
            synchronized (this) {
		requestPending = false;
		if (requestStatus != RequestStatus.SUCCESS) {
			logger.info(
					"FEC onNewRequestFinished Error requestStatus :{}",
					requestStatus);
		} else {
			logger.trace(
					"FEC onNewRequestFinished Ok requestStatus :{}",
					requestStatus);
		}
            }			
		// A pass follows 120 ms after each finished request, whether it succeeded or not; on
		// failure the same step is retried from its remaining retry budget.
		doPostCheckNeeds(120);
	}

        /**
         * Broadcasts one power sample per event, together with the time since the previous event.
         * The first event after initPlugin only stores its timestamp.
         */
        @Override
        public void onNewCalculatedTrainerPower(final long estTimestamp,
                final EnumSet<EventFlag> eventFlags, final TrainerDataSource dataSource, final BigDecimal calculatedPower) {
                AntPluginsEvent();
		logger.trace("FEC onNewCalculatedTrainerPower estTimestamp :{} calculatedPower :{}",
				estTimestamp, calculatedPower);
		    if (lastPowerTimestamp != 0) {
                        int pt = (int) (estTimestamp - lastPowerTimestamp);
                        // The reported power is truncated to whole units and sent as "amount" with
                        // a count of 1.
                        int power = calculatedPower.intValue();
                        // The timestamp difference divided by 1000: for example events 1000 apart
                        // give time 1.0. pt is truncated to int, which bounds the gap that can be
                        // represented.
                        float ftime = (pt / 1000f);
                        Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
                        intent.putExtra("count", 1);
                        intent.putExtra("amount", power);
                        intent.putExtra("time", ftime);
                        intent.putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(intent);
			logger.trace("FEC BIKE_POWER_EVENT powerDiff :{} ftime :{}",power,ftime);
                        if (debugWriter != null) {
                               debugWriter.format("FEC Power ,%s,%s,%s", estTimestamp, power, ftime);
                               debugWriter.println();
                        }
                        
                    }
                    // Updated on every event so the next one measures its gap from here.
                    lastPowerTimestamp = estTimestamp;
        }

        @Override
        public void onNewCalculatedTrainerTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedTorque) {
                AntPluginsEvent();
                logger.trace("FEC onNewCalculatedTrainerTorque estTimestamp :{} calculatedTorque :{}",
                                estTimestamp, calculatedTorque);
        
        }

        /**
         * Follows spin-down calibration by watching for changes in the speed condition. Missing
         * values become sentinels: -1 for target time and speed, -1000 for temperature, and these
         * sentinels are only logged. A zero-offset calibration in progress is only logged.
         */
        @Override
        public void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationInProgress calibrationInProgress) {
                int targetTime;
                float temperature;
                float speed;
                AntPluginsEvent();
                // A page without a speed condition counts as NOT_APPLICABLE, so it is compared as
                // such against the stored condition.
                SpeedCondition speedCond = SpeedCondition.NOT_APPLICABLE;

                if (calibrationInProgress.targetSpinDownTime != null) {
                        targetTime = calibrationInProgress.targetSpinDownTime.intValue();
                    } else {
                        targetTime = -1;
                    }
		if (calibrationInProgress.currentTemperature != null) {
                        temperature = calibrationInProgress.currentTemperature.floatValue();
                    } else {
                        temperature = -1000f;
                    }
		if (calibrationInProgress.targetSpeed != null) {
                        speed = calibrationInProgress.targetSpeed.floatValue();
                    } else {
                        speed = -1f;
                    }
                if (calibrationInProgress.zeroOffsetCalibrationPending) {
                    logger.debug("FEC onNewCalibrationInProgress estTimestamp :{} zero offset pending",
				estTimestamp);
                } else if (calibrationInProgress.spinDownCalibrationPending) {
                    logger.debug("FEC onNewCalibrationInProgress estTimestamp :{} spin dowm pending",
				estTimestamp);
                        logger.debug("FEC Temperature :{} Speed :{} target_time :{}",
				temperature, speed, targetTime);
                        if (calibrationInProgress.speedCondition != null) {
                            speedCond = calibrationInProgress.speedCondition;
                            logger.debug("FEC speedCondition :{}",speedCond);
                        }
                        if (calibrationInProgress.temperatureCondition != null) {
                            logger.debug("FEC temperatureCondition :{}",calibrationInProgress.temperatureCondition);
                        }
			logger.debug("FEC Temperature :{} Speed :{} target_time :{}",
				temperature, speed, targetTime);
                        // Transitions handled: NOT_APPLICABLE to too low cancels the timeout and
                        // asks for more speed; OK to too low means the rider stopped pedalling and
                        // spin-down has begun; too low to OK tells the rider to coast.
                        if (speedCond != speedCondition) {
                                if (speedCond == SpeedCondition.CURRENT_SPEED_TOO_LOW) { 
                                    if (speedCondition == SpeedCondition.NOT_APPLICABLE) {
                                         logger.info("FEC onNewCalibrationInProgress More speed needed for SpinDown req :{}",speed);
                                         // Cancels any pending calibration timeout while the rider
                                         // is still getting up to speed.
                                         antPlusMan.service.mIncomingHandler.removeCallbacks(calibrationTimeoutRunnable);
                                         Toast.makeText(antPlusMan.service,"Speed too slow",Toast.LENGTH_LONG).show();
                                    } else if (speedCondition == SpeedCondition.CURRENT_SPEED_OK) { 
                                         logger.info("FEC onNewCalibrationInProgress SpinDown commenced");
                                         // Spin-down started, so calibrationTimeoutRunnable is
                                         // armed for 15000 ms (10000 + 5000).
                                         antPlusMan.service.mIncomingHandler.postDelayed(calibrationTimeoutRunnable, 10000+5000);
                                    }
                                }
                                if ((speedCond == SpeedCondition.CURRENT_SPEED_OK) && (speedCondition == SpeedCondition.CURRENT_SPEED_TOO_LOW)) {
                                    logger.info("FEC onNewCalibrationInProgress SpinDown speed now good can coast");
                                    Toast.makeText(antPlusMan.service,"Coast now",Toast.LENGTH_LONG).show();
                                }
                                // Stored only when it changed, so each prompt and timer action
                                // happens once per transition.
                                speedCondition = speedCond;
                        }
                } else {
			logger.debug("FEC onNewCalibrationInProgress estTimestamp :{} neither pending?", estTimestamp);
                }
        }

        /**
         * Turns the trainer's calibration result into one CALIBRATION_EVENT broadcast. Success and
         * result code come from the spin-down fields when calibrationType is 5, from the
         * zero-offset fields when it is 0, and stay false and 0 for any other type.
         */
        @Override
        public void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse) {
		AntPluginsEvent();
                int spinDownTime;
                if (calibrationResponse.spinDownTime != null) {
                    spinDownTime = calibrationResponse.spinDownTime.intValue();
                } else {
                    spinDownTime = -1;
                }
                float temperature;
		if (calibrationResponse.temperature != null) {
                    temperature = calibrationResponse.temperature.floatValue();
                } else {
                    // Zero temperature doubles as "not reported" and suppresses the Cal_temp
                    // parameter below.
                    temperature = 0;
                }
		logger.info("FEC onNewCalibrationResponse estTimestamp :{} sds :{} zos :{} temp :{} time :{}",
				estTimestamp, calibrationResponse.spinDownCalibrationSuccess, calibrationResponse.zeroOffsetCalibrationSuccess,temperature, spinDownTime);
                // Read once so the switch uses a single value of calibrationType.
                int calType = calibrationType;
                int resCode = 0;
                boolean isSuccess = false;

                switch(calType) {
                case 5: // spin down calibration
                    if (calibrationResponse.spinDownCalibrationSuccess) {
                        isSuccess = true;
                        if (calibrationResponse.spinDownTime != null) {
                            resCode = calibrationResponse.spinDownTime;
                        }
                    }
                    break;
                case 0: // standard (zero offset) calibration
                        if (calibrationResponse.zeroOffsetCalibrationSuccess) {
                            isSuccess = true;
                            if (calibrationResponse.zeroOffset != null) {
                                resCode = calibrationResponse.zeroOffset;
                            }
                        }
                    break;
                }
            
                // is this from us ?
                synchronized (this) {
                    // calibrationState is set to 1 by sendCalibrationRequest when a request is
                    // accepted. Resetting it to 0 here means only the first response after a
                    // request is broadcast; later or unrequested responses are only logged.
                    if (calibrationState != 0) {
                            calibrationState = 0;
                            logger.info("CALIBRATION_EVENT cal_success {} result_code {}", isSuccess, resCode);
                            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                            intent.putExtra("result", isSuccess);
                            // The result code is narrowed to short, so a spin-down time or offset
                            // above 32767 wraps.
                            intent.putExtra("result_code", (short) resCode);

                            intent.putExtra("bd_id", mDbId);
                            mContext.sendBroadcast(intent);
                            // The calibration temperature is recorded only for a successful result
                            // that reported a non-zero temperature.
                            if (isSuccess && (temperature != 0)) {
                                setExtraStringParam("Cal_temp", "" + temperature);
                            }
                    } else {
                            logger.info("Not sending call response as we did not look to initiate it or already done it.");
                    }
                }
        }

	/**
	 * Sends a zero-offset request for calibration type 0 or a spin-down request for type 5.
	 * handled is false for any other type or when fitnessPcc is null, and those cases fall through
	 * to the base implementation after the failure handling below.
	 */
	@Override
	protected boolean sendCalibrationRequest() {
		boolean requested;
		boolean handled;
		synchronized (this) {
			if (fitnessPcc != null) {
				int calType = calibrationType;
				if (calType == 0) {
					logger.info("sendCalibrationRequest STANDARD_CALIBRATION");
					requested = fitnessPcc.requestZeroOffsetCalibration(this, this, this);
					handled = true;
				} else if (calType == 5) {
					logger.info("sendCalibrationRequest SPIN_DOWN_CALIBRATION");
					// Resetting to NOT_APPLICABLE makes the first "too low" report from the
					// trainer trigger the speed prompt in onNewCalibrationInProgress.
					speedCondition = SpeedCondition.NOT_APPLICABLE;
					requested = fitnessPcc.requestSpinDownCalibration(this, this, this);
					handled = true;
				} else {
					logger.trace("SensorFEC Calibration Type unknown :{}", calType);
					requested = false;
					handled = false;
				}
			} else {
				requested = false;
				handled = false;
			}
			if (requested) {
				// Marks a calibration as started by this object so onNewCalibrationResponse
				// broadcasts its result.
				calibrationState = 1;
				logger.debug("Calibration requested.");
			} else {
				logger.info("Calibration request failed.");
				// When broadcasting is wanted, a refused request is reported at once as a failed
				// calibration with result code 0, and the state returns to idle.
				if (calibrationBroadcast) {
					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
					intent.putExtra("result", false);
					intent.putExtra("result_code", 0);
					intent.putExtra("bd_id", mDbId);
					mContext.sendBroadcast(intent);
					calibrationState = 0;
				}
			}
		}
		// types this sensor does not handle go to the base implementation
		if (handled) {
			return requested;
		}
		// Reached for unhandled types, including when fitnessPcc is null, so the base class can
		// attempt or refuse them.
		return super.sendCalibrationRequest();
	}
        
	/**
	 * A PASS status stores the values echoed back for the last command, clears the matching read
	 * flag and refills the retry budget. Any other status is only logged. checkMode runs in every
	 * case, so a refused command is detected as a mismatch and queued again.
	 */
	@Override
	public void onNewCommandStatus(long estTimestamp,
			EnumSet<EventFlag> eventFlags, CommandStatus commandStatus) {
		AntPluginsEvent();
		logger.trace(
				"FEC onNewCommandStatus estTimestamp :{} status: {} ID: {}",  
				estTimestamp, commandStatus.status, commandStatus.lastReceivedCommandId);
		if (commandStatus.status == CommandStatus.Status.PASS) {
			switch (commandStatus.lastReceivedCommandId) {
			case BASIC_RESISTANCE:
				reportedBasicResistance = commandStatus.totalResistance.floatValue();
				reportedMode = 1;
				logger.debug("FEC onNewCommandStatus FEC_MODE_RESISTANCE {}%", reportedBasicResistance);
				needBasicResistance = false;
				requestRetryCount = 5;
				break;
			case TARGET_POWER:
				reportedTargetPower = commandStatus.targetPower.floatValue();
				reportedMode = 2;
				logger.debug("FEC onNewCommandStatus FEC_MODE_POWER {}Watts", reportedTargetPower);
				needTargetPower = false;
				requestRetryCount = 5;
				break;
			case TRACK_RESISTANCE:
				reportedGrade = commandStatus.grade.floatValue();
				reportedRollingResistance = commandStatus.rollingResistanceCoefficient.floatValue();
				reportedMode = 4;
				logger.debug("FEC onNewCommandStatus FEC_MODE_SIMULATION Grade: {}% Rolling :{}",  
						reportedGrade, reportedRollingResistance);
				needTrackResistance = false;
				requestRetryCount = 5;
				break;
			case WIND_RESISTANCE:
				reportedDragCoefficient = commandStatus.windResistanceCoefficient.floatValue();
				reportedDraftingFactor = commandStatus.draftingFactor.floatValue();
				reportedWindSpeed = commandStatus.windSpeed;
				reportedMode = 4;
				logger.debug("FEC onNewCommandStatus FEC_MODE_SIMULATION Grade: {}% Rolling :{} wind :{}kmh",  
						reportedDragCoefficient, reportedDraftingFactor, reportedWindSpeed);
				needWindResistance = false;
				requestRetryCount = 5;
				break;
			default:
				logger.info("FEC onNewCommandStatus bad mode :{}", commandStatus.lastReceivedCommandId);
				// An unexpected command id sets reportedMode to 0, which no wanted mode matches,
				// so checkMode queues the full wanted mode.
				reportedMode = 0;
				break;
			}
		} else {
			logger.warn("FEC onNewCommandStatus bad response :{}", commandStatus.status);
		}
		// Compares wanted and reported state after every status update.
		checkMode();
	}

	// used by status calls to see there was change to mode
	public void checkMode() {
		// setMode collects bits for what must be sent: 1 basic resistance, 2 target power, 4 track
		// resistance, 8 wind resistance. Example: mode 1 wanted and reported, wanted 0.05 but
		// reported 0.10 gives setMode 1. Equal values give 0 and no flag is set. In simulation
		// mode only a track or wind mismatch sets the matching bit.
		int setMode = 0;
		if (mode == reportedMode) {
			if ((mode == 1) && (basicResistance != reportedBasicResistance)) {
				setMode |= 1;
			}
			if ((mode == 2) && (targetPower != reportedTargetPower)) {
				setMode |= 2;
			}
			if (mode == 4) {
				if ((grade != reportedGrade) || (rollingResistance != reportedRollingResistance)) {
					setMode |= 4;
				}
				if ((dragCoefficient != reportedDragCoefficient) || (draftingFactor != reportedDraftingFactor)) {
					setMode |= 8;
				}
			}

		} else {
			// reported mode differs so the wanted mode has to be set again
			setMode = mode;
			// Simulation needs both track and wind pages, so a mode change to 4 gives setMode 4 |
			// 8 = 12.
			if (mode == 4) {
				setMode |= 8;
			}
		}
		// Every needSet flag is recomputed here, so a flag raised earlier but now matching the
		// trainer is cleared before it is sent.
		needSetBasicResistance = (setMode & 1) != 0;
		needSetTargetPower = (setMode & 2) != 0;
		needSetTrackResistance = (setMode & 4) != 0;
		needSetWindResistance = (setMode & 8) != 0;

		logger.trace(
				"checkMode {} mSetResistance: {} mSetPower: {} mSetSimTrack: {} mSetSimWind: {}",  
				setMode, needSetBasicResistance, needSetTargetPower,
				needSetTrackResistance, needSetWindResistance);
		// Work was found: refill the retry budget and run checkNeeds in 50 ms.
		if (setMode != 0) {
			requestRetryCount = 5;
			doPostCheckNeeds(50);
		}
	}

	/**
	 * Cancelling first keeps at most one queued pass; a later call replaces an earlier delay
	 * instead of adding another pass.
	 */
	public void doPostCheckNeeds(int period) {
		antPlusMan.service.mHandler.removeCallbacks(checkNeedsRunnable);
		antPlusMan.service.mHandler.postDelayed(checkNeedsRunnable, period);
	}

	/**
	 * One pass of the request cycle, synchronized with onNewRequestFinished. Steps run in order:
	 * read capabilities, read user configuration, write user configuration, write basic
	 * resistance, target power, track and wind, then read back the four resistance pages. Once a
	 * request is accepted the remaining steps are skipped until the next pass. A refused request
	 * leaves requestPending false, so the next step is tried in the same pass. Nothing happens,
	 * and no further pass is scheduled, while fitnessPcc is null.
	 */
	protected synchronized void checkNeeds() {
		if (fitnessPcc != null) {
			if (!requestPending) {

				if (needCapabilities) {
					// All steps share a single requestRetryCount. After 5 failed or unanswered
					// attempts that need is dropped and the counter is reset for the next one.
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestCapabilities");
						// Example of the retry count: starting at 5, attempts are made at 5, 4, 3,
						// 2 and 1; the sixth try sees 0, gives up and refills to 5 for the next
						// step.
						requestPending = fitnessPcc.requestCapabilities(this, null);
						if (!requestPending) {
							logger.debug("FEC requestCapabilities Failed");
						}
					} else {
						needCapabilities = false;
						requestRetryCount = 5;
						logger.warn("FEC requestCapabilities tried {} times with no responce giving up.",5);
					}
				}
			}
			// Each step repeats the same guard so a request accepted in an earlier step blocks
			// every later one in this pass.
			if (!requestPending) {
				if (needUserConfiguration) {
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestUserConfiguration");
						requestPending = fitnessPcc.requestUserConfiguration(this, null);
						if (!requestPending) {
							logger.debug("FEC requestUserConfiguration Failed");
						}
					} else {
						needUserConfiguration = false;
						requestRetryCount = 5;
						logger.warn("FEC requestUserConfiguration tried {} times with no responce giving up.",5);
					}
				}
			}
			// Sends the wanted weights, wheel diameter and gear ratio. Once accepted,
			// needUserConfiguration is set again so the next passes read back what the trainer now
			// holds.
			if (!requestPending) {
				if (needSetUserConfiguration) {
					if (requestRetryCount-- > 0) {
						UserConfiguration uc = new UserConfiguration();
						uc.userWeight = new BigDecimal(userWeight);
						uc.bicycleWeight = new BigDecimal(bikeWeight);
						uc.bicycleWheelDiameter = new BigDecimal(wheelDiameter);
						uc.gearRatio = new BigDecimal(gearRatio);

						requestPending = fitnessPcc.requestSetUserConfiguration(uc, this);
						if (!requestPending) {
							logger.info("FEC requestSetUserConfiguration user_weight :{} bike_weight :{} wheel_diameter :{} gear_ratio :{} Failed.",userWeight,bikeWeight,wheelDiameter,gearRatio);
						} else {
							logger.info("FEC requestSetUserConfiguration user_weight OK :{} bike_weight :{} wheel_diameter :{} gear_ratio :{}",userWeight,bikeWeight,wheelDiameter,gearRatio);
							needSetUserConfiguration = false;
							needUserConfiguration = true; // retrigger get
						}
					} else {
						needSetUserConfiguration = false;
						requestRetryCount = 5;
						logger.warn("FEC requestSetUserConfiguration tried {} times with no response giving up.",5);
					}
				}
			}
			// The write steps read the wanted values at the moment they run, so a later
			// setResistance call before the request goes out changes what is sent.
			if (!requestPending) {
				if (needSetBasicResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						requestPending  = trainerMethods.requestSetBasicResistance(new BigDecimal(basicResistance), this);
						if (!requestPending) {
							logger.info("FEC requestSetBasicResistance :{} Failed.",basicResistance);
						} else {
							logger.info("FEC requestSetBasicResistance :{} OK.",basicResistance);
							needSetBasicResistance = false;
							needBasicResistance = true; // retrigger get
						}
					} else {
						needSetBasicResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestSetBasicResistance tried {} times with no response giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needSetTargetPower && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						requestPending = trainerMethods.requestSetTargetPower(new BigDecimal(targetPower), this);
						if (!requestPending) {
							logger.info("FEC requestSetTargetPower :{} Failed.",targetPower);
						} else {
							logger.info("FEC requestSetTargetPower :{} OK.",targetPower);
							needSetTargetPower = false;
							needTargetPower = true; // retrigger get
						}
					} else {
						needSetTargetPower = false;
						requestRetryCount = 5;
						logger.warn("FEC requestSetTargetPower tried {} times with no response giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needSetTrackResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						requestPending = trainerMethods.requestSetTrackResistance(new BigDecimal(grade),new BigDecimal(rollingResistance), this);
						if (!requestPending) {
							logger.info("FEC requestSetTrackResistance :{} {} Failed.",grade,rollingResistance);
						} else {
							logger.info("FEC requestSetTrackResistance :{} {} OK.",grade,rollingResistance);
							needSetTrackResistance = false;
							needTrackResistance = true; // retrigger get
						}
					} else {
						needSetTrackResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestSetTrackResistance tried {} times with no response giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needSetWindResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						requestPending = trainerMethods.requestSetWindResistance(new BigDecimal(dragCoefficient),windSpeed,new BigDecimal(draftingFactor), this);
						if (!requestPending) {
							logger.info("FEC requestSetWindResistance :{} {} {} Failed.",dragCoefficient,windSpeed,draftingFactor);
						} else {
							logger.info("FEC requestSetWindResistance :{} {} {} OK.",dragCoefficient,windSpeed,draftingFactor);
							needSetWindResistance = false;
							needWindResistance = true; // retrigger get
						}
					} else {
						needSetWindResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestSetWindResistance tried {} times with no response giving up.",5);
					}
				}
			}
			// Read-back steps come last so the writes of a pass sequence go out before their
			// results are fetched. Only a PASS command status in onNewCommandStatus clears these
			// flags.
			if (!requestPending) {
				if (needBasicResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestBasicResistance");
						requestPending = trainerMethods.requestBasicResistance(this, null);
						if (!requestPending) {
							logger.debug("FEC requestBasicResistance Failed");
						}
					} else {
						needBasicResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestBasicResistance tried {} times with no responce giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needTargetPower && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestTargetPower");
						requestPending = trainerMethods.requestTargetPower(this, null);
						if (!requestPending) {
							logger.debug("FEC requestTargetPower Failed");
						}
					} else {
						needTargetPower = false;
						requestRetryCount = 5;
						logger.warn("FEC requestTargetPower tried {} times with no responce giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needTrackResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestTrackResistance");
						requestPending = trainerMethods.requestTrackResistance(this, null);
						if (!requestPending) {
							logger.debug("FEC requestTrackResistance Failed");
						}
					} else {
						needTrackResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestTrackResistance tried {} times with no responce giving up.",5);
					}
				}
			}
			if (!requestPending) {
				if (needWindResistance && (trainerMethods != null)) {
					if (requestRetryCount-- > 0) {
						logger.info("FEC requestBasicResistance");
						requestPending = trainerMethods.requestWindResistance(this, null);
						if (!requestPending) {
							logger.debug("FEC requestWindResistance Failed");
						}
					} else {
						needWindResistance = false;
						requestRetryCount = 5;
						logger.warn("FEC requestWindResistance tried {} times with no responce giving up.",5);
					}
				}
			}
			// Idle pass: nothing outstanding, so poll again in 1000 ms. This keeps the cycle alive
			// while the plugin is open.
			if (!requestPending) {
				doPostCheckNeeds(1000);
				// Every 21 idle passes the set flags for basic resistance, target power and track
				// resistance are re-armed from savedMode. The next pass sends them even when
				// checkMode found no difference.
				if (modeRetryEnabled) {
					if (retryCountdown <= 0) {
						logger.info("FEC Retriggering set mode based on timer.");
						retryCountdown = 20;
						needSetBasicResistance = (savedMode & 1) != 0;
						needSetTargetPower = (savedMode & 2) != 0;
						needSetTrackResistance = (savedMode & 4) != 0;
						requestRetryCount = 5;
					} else {
						retryCountdown--;
					}
				}
			}
		}
	}

	/**
	 * Changes the wanted mode only when modeCaps supports it; an unsupported mode is logged and
	 * returns false with nothing changed. newSetting is the resistance, the target power or the
	 * grade depending on the mode. An unknown mode returns true and changes nothing.
	 */
	public boolean setResistance(int newMode, float newSetting, float rolling,
			float drag, float draftingfactor, float windspeed) {
		boolean rv = false;
		switch (newMode) {
		case 1:
			// A supported mode also starts the timed retry with a full countdown of 20 before
			// checkMode queues the change.
			if ((modeCaps & 1) != 0) {
				mode = newMode;
				logger.trace("FEC request basic resistance mode :{}",newSetting);
				basicResistance = newSetting;
				rv = true;

				modeRetryEnabled = true;
				savedMode = mode;
				retryCountdown = 20;

				checkMode();
			} else {
				logger.error("FEC setResistance basic resistance mode not supported");
			}
			break;

		case 2:
			if ((modeCaps & 2) != 0) {
				mode = newMode;
				logger.trace("FEC target power mode :{}",newSetting);
				targetPower = newSetting;
				rv = true;

				modeRetryEnabled = true;
				savedMode = mode;
				retryCountdown = 20;

				checkMode();
			} else {
				logger.error("FEC setResistance target power mode not supported");
			}
			break;

		case 4:
			if ((modeCaps & 4) != 0) {
				mode = newMode;
				logger.trace(
						"FEC simulation mode grade :{} rolling :{} drag :{} drafting :{} wind :{}",
						newSetting, rolling, drag, draftingfactor, windspeed);
				grade = newSetting;
				rollingResistance = rolling;
				dragCoefficient = drag;
				draftingFactor = draftingfactor;
				// windspeed is multiplied by 3.6 and truncated to whole units, for example 5.0
				// becomes 18, matching the km/h unit in the wind log line.
				windSpeed = (int) (windspeed * 3.6f);

				modeRetryEnabled = true;
				savedMode = mode;
				retryCountdown = 20;

				// In simulation mode the track resistance request is sent directly here and its
				// acceptance is the return value; checkMode then queues any wind or track mismatch
				// through checkNeeds.
				if (trainerMethods != null) {
					rv = trainerMethods.requestSetTrackResistance(
							new BigDecimal(newSetting), new BigDecimal(rolling), this);
				} else {
					logger.error("FEC setResistance simulation mode but mTrainerMethods was NULL");
				}
				checkMode();
			} else {
				logger.error("FEC setResistance simulation mode not supported");
			}
			break;

		default:
			rv = true;
			break;
		}
		return rv;
	}

	/**
	 * Takes rider weight first, then bike weight, wheel diameter and gear ratio; a negative ratio
	 * becomes 5. It only stores the values and raises needSetUserConfiguration, so they are sent
	 * on the next checkNeeds pass, not by this call.
	 */
	public boolean setBikeConfig(float bw, float bike, float dia, float ratio) {
		if (ratio < 0) {
			ratio = 5f;
		}
		wheelDiameter = dia;
		bikeWeight = bike;
		userWeight = bw;
		gearRatio = ratio;
		needSetUserConfiguration = true;
		return true;
	}

	@Override
	public boolean DecodeDeviceDatePage(byte page[]) {
		// The top bit of the page number is masked off before matching.
		switch (page[0] & 0x7F) {
		case 0x10: // General fitness data commom data pages
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1a:
			// Any of these pages marks the channel as TRACKING and is logged with the receive time
			// and raw bytes.
			long now = SystemClock.elapsedRealtime();
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			if (debugWriter != null) {
				debugWriter.format("FEC,%s,%s,%s", now,
                                        page[0] & 0x7F,
                                        SensorBaseChannel.getRawString(page));
			}
			logger.trace(
					"FEC page:{} ,{} :{}", (page[0] & 0x7F), now, SensorBaseChannel.getRawString(page));
                                        // True tells the caller the page was recognised here; any
                                        // other page returns false.
                                        return true;
		}
                return false;
        }

        /**
         * Turns accumulated residual distance into whole wheel revolutions and broadcasts a
         * BIKE_SPEED event with the revolution count and the time those revolutions took, in
         * 1/1024 s. The fractional revolution stays in residualDistance for the next event. The
         * first event only records its timestamp.
         */
        public void doNewCalculatedTrainerSpeed(final long estTimestamp,
                        final EnumSet<EventFlag> eventFlags,
                        final TrainerDataSource dataSource,
                        final BigDecimal calculatedSpeed) {
                AntPluginsEvent();
                logger.trace(
                                "FEC onNewCalculatedTrainerSpeed estTimestamp :{} calculatedSpeed :{} mResidualDistance :{}",  
                                estTimestamp, calculatedSpeed, residualDistance);
                if (lastSpeedTimestamp != 0) {
                        // Example with the default 0.659 wheel: circumference ≈ 2.0703; a residual
                        // of 5.0 gives ds = 2, newDistFloat ≈ 4.1406, and 0.8594 is carried over.
                        int ds = (int) (residualDistance / (repWheelDiameter * 3.14159f));
                        float newDistFloat = ds * (repWheelDiameter * 3.14159f);
                        residualDistance = residualDistance - newDistFloat;
                        if ((ds > 0)) {
                                // Speed is divided by 3.6 before use as distance per second. At 36
                                // the rate is 10, so the two revolutions above take about 0.4141
                                // s, which gives ft = 423 after the ×1024 and truncation.
                                float ms = calculatedSpeed.floatValue() / 3.6f;
                                // s per rev
                                float revtime = newDistFloat / ms;
                                // ift = tracker format cadence as per bikesd
                                int ft = (int) (revtime * 1024);
                                // Zero speed makes revtime infinite or not a number; ft then comes
                                // out non-positive or zero, and no broadcast is sent.
                                boolean sendCD = (ds > 0) && (ft > 0);
                                if (sendCD) {
                                        logger.trace("FEC BIKE_SPEED_EVENT wr :{} ft :{} td {}",
                                                        ds, ft);
                                        Intent intent = new Intent(
                                                        "com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                                        intent.putExtra("count", ds);
                                        intent.putExtra("time", ft);
                                        intent.putExtra("bd_id", mDbId);
                                        mContext.sendBroadcast(intent);
                                }
                                if (debugWriter != null) {
                                        debugWriter.format("FEC Speed ,%s,%s,%s", estTimestamp, ds,
                                                        ft);
                                        debugWriter.println();
                                }
                        }
                }
                // Recorded for every event so the first-event check above passes from the second
                // event on.
                lastSpeedTimestamp = estTimestamp;
        }

        /**
         * Adds the change in cumulative calculated distance since the previous event to
         * residualDistance, where doNewCalculatedTrainerSpeed consumes it. Example: readings of
         * 100.0 then 103.5 add 3.5.
         */
        public void doNewCalculatedTrainerDistance(final long estTimestamp,
                        final EnumSet<EventFlag> eventFlags,
                        final TrainerDataSource dataSource,
                        final BigDecimal calculatedDistance) {
                AntPluginsEvent();
                logger.trace(
                                "FEC onNewCalculatedTrainerDistance estTimestamp :{} calculatedDistance :{}",  
                                estTimestamp, calculatedDistance);
                double nd = calculatedDistance.doubleValue();
                if (lastDistance >= 0) {
                        // not sure about this meters or kilometers
                        residualDistance += ((nd - lastDistance));
                }
                // Stored as the baseline for the next difference.
                lastDistance = nd;
        }
}
