/*
 * Turns ANT+ bike power data into app broadcasts. Raw channel pages arrive through
 * DecodeDeviceDatePage and DecodeManufacturerPages; each page decoder keeps the previous
 * accumulated counters and emits power, cadence and speed intents from rollover-corrected deltas,
 * and the plugin callbacks do the same for data delivered by the ANT+ plugin. Cycling dynamics
 * values and the pedal effectiveness word are only stored, then attached to broadcasts that follow
 * accepted power events. Calibration, capability reads and 4 Hz, 8 Hz or CD mode changes are
 * queued through postAlternativeCalibration, laid out as pages in sendCalibrationRequest and
 * closed out in txCompleteHandler or by reply pages. Most reads and writes of calibrationState sit
 * inside synchronized (this) blocks, and the page 16 decoder starts capability and mode requests
 * whenever calibration is idle.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.R;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ANT+ bike power sensor. Decodes the power pages itself or takes the data from the ANT+ plugin
 * and broadcasts power, cadence, speed, calibration and cycling dynamics events.
 *
 * Calibration states: 0 idle, 1 sent, 2 failed, 3 success.
 */
public class SensorBikePower extends SensorBaseChannel implements AntPlusBikePowerPcc.ICalculatedPowerReceiver,
		AntPlusBikePowerPcc.IPedalPowerBalanceReceiver, AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver, AntPlusBikePowerPcc.IPedalSmoothnessReceiver,
		AntPlusBikePowerPcc.ITorqueEffectivenessReceiver, AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver, AntPlusBikePowerPcc.IInstantaneousCadenceReceiver,
		AntPlusBikePowerPcc.IRawCtfDataReceiver, AntPlusCommonPcc.IRequestFinishedReceiver, AntPlusBikePowerPcc.ICalibrationMessageReceiver,
		AntPlusBikePowerPcc.IMeasurementOutputDataReceiver ,AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> {
	private static final Logger LOG = LoggerFactory.getLogger(SensorBikePower.class);

    /*
     * String names for the measurement output data types.
     */
	//@formatter:off
	public static final String[] dataTypeNames = {
	"Countdown",
	"Countdown time",
	"unknown",
	"unknown",
	"unknown",
	"unknown",
	"unknown",
	"unknown",
	"Torque",
	"Torque left",
	"Torque right",
	"Torque y-axis",
	"Torque outboardness",
	"unknown",
	"unknown",
	"unknown",
	"Force",
	"Force left",
	"Force right",
	"unknown",
	"crank angle",
	"crank angle left",
	"crank angle right",
	"unknown",
	"Zero offset",
	"Temperature",
	"Voltage",
	"unknown",
	"unknown",
	"unknown",
	"unknown",
	"unknown",
	"Force forward left",
	"Force forward right",
	"Force downward left",
	"Force downward right",
	"unknown",
	"unknown",	//37
	"unknown",	//38
	"unknown",	//39
	"Pedal angle left",
	"Pedal angle right",
	"unknown",	//42
	"unknown",	//43
	"unknown",	//44
	"unknown",	//45
	"unknown",	//46
	"unknown",	//47
};

	/*
	 * The units of the measurement output data types
	 */
	public static final String[] dataUnits = {
	"%",
	"s",
	"",
	"",
	"",
	"",
	"",
	"",
	"Nm",	//8
	"Nm",	//9
	"Nm",	//10
	"Nm",	//11
	"Nm",	//12
	"",	//13
	"",	//14
	"",	//15
	"N",	//16
	"N",	//17
	"N",	//18
	"",	//19
	"brads",	//20
	"brads",	//21
	"brads",	//22
	"",	//23
	"",	//24
	"degC",	//25
	"V",	//26
	"",	//27
	"",	//28
	"",	//29
	"",	//30
	"",	//31
	"N",	//32
	"N",	//33
	"N",	//34
	"N",	//35
	"",	//36
	"",	//37
	"",	//38
	"",	//39
	"degrees",	//40
	"degrees",	//41
	"",	//42
	"",	//43
	"",	//44
	"",	//45
	"",	//46
	"",	//47
};
	//@formatter:on

	protected int percent;

	/**
	 * Page 16 baseline: the last event count, accumulated power and arrival time, subtracted from
	 * the next page to get per-interval deltas.
	 */
	protected int lastPage16EventCount;
	protected int lastPage16Power;
	protected long lastPage16Time;

	/**
	 * False until the first page 16 with a nonzero event count sets the baseline; cleared again
	 * when a page whose raw first byte is 0 reaches DecodeDeviceDatePage.
	 */
	protected boolean page16Seen;

	/**
	 * Leftover crank time in 1/1024 s not yet emitted as whole revolutions; shared by the page 16
	 * and 17 decoders and doPluginCadence, and zeroed when page 16 or 17 is first seen.
	 */
	protected int cadenceRemainder;

	/**
	 * Page 17 baseline of event count, wheel revolutions, torque, wheel period and arrival time.
	 */
	protected int lastPage17EventCount;
	protected int lastPage17Revs;
	protected int lastPage17Torque;
	protected int lastPage17WheelPeriod;
	protected long lastPage17Time;

	/**
	 * Set by the first page 17, which only records the baseline and emits nothing.
	 */
	protected boolean page17Seen;

	/**
	 * Page 18 baseline; lastPage18Time moves only when an update is accepted or after a 4 s gap
	 * without new events, so time from rejected updates is folded into the next accepted one.
	 */
	protected int lastPage18EventCount;
	protected int lastPage18Revs;
	protected int lastPage18CrankTicks;
	protected int lastPage18Torque;
	protected long lastPage18Time;

	protected boolean page18Seen;

	/**
	 * effectValue holds the packed page 19 word, -1 until one arrives; once set it rides along
	 * with power broadcasts as the effect extra.
	 */
	protected int lastPage19EventCount;
	protected int effectValue;
	protected boolean page19Seen;

	/**
	 * Torque barycenter from page 20; a negative value means none yet and keeps it out of cycling
	 * dynamics broadcasts.
	 */
	protected float torqueBarycenter;
	protected boolean page20Seen;

	/**
	 * Page 226 values; -1 count and position and -128 offsets mean nothing received yet. Offsets
	 * of -128 in a page are skipped, so each offset keeps its last value.
	 */
	protected int lastPage226EventCount;
	protected int riderPosition;
	protected int rightPco;
	protected int leftPco;
	protected boolean pageE2Seen;

	/**
	 * Per-side cycling dynamics from pages 224 and 225: index 1 holds page 224, index 0 page 225,
	 * and -1 marks a value never received.
	 */
	protected int lastPageEventCounts[];
	protected int startAngles[];
	protected int endAngles[];
	protected int startPeakAngles[];
	protected int endPeakAngles[];
	protected int dynamicsTorques[];
	protected boolean[] pageESeen;

	/**
	 * Page 32 baseline: event count, accumulated torque ticks, crank period and arrival time.
	 */
	protected int lastPage32EventCount;
	protected int lastPage32Torque;
	protected int lastPage32Period;
	protected long lastPage32Time;
	protected boolean page32Seen;

	/**
	 * Slope taken from the first page 32 or the first plugin CTF callback; it divides the torque
	 * in the CTF power formula and is also saved as the slope extra.
	 */
	protected int slope;
	/**
	 * Running sum, count and last value of CTF zero offset samples; -999999 in ctfLastValue means
	 * no reference sample yet.
	 */
	protected int ctfSum;
	protected int ctfCount;
	protected int ctfLastValue;
	/**
	 * Zero offset subtracted from the CTF torque rate before power is computed; loaded from and
	 * saved to mExtraInt.
	 */
	protected float calibrationOffset;

	/**
	 * When true, pages 17, 18 and 32 are recognised but not decoded; read from shared preferences
	 * at init.
	 */
	protected boolean disableSensorPages;
	/**
	 * Starts true and is cleared when a page 17, 18 or 32 update is accepted; while false, page 16
	 * stops sending cadence and power and page 18 stops its per-page cadence, so the torque pages
	 * become the only source.
	 */
	protected boolean sendEvents;

	/**
	 * Last broadcast calibration result, used to drop repeated success messages; starts at 0x1234
	 * and is shifted by 1234 on each request.
	 */
	protected short calibrationResult;

	/**
	 * Turns page 18's instantaneous cadence into whole revolution counts when the app prefers
	 * instantaneous cadence.
	 */
	protected AmountGenerator amountGenerator;

	/**
	 * Tries left for request8HzMode, starting at 10.
	 */
	protected int retries8Hz;

	/**
	 * Set when the 8 Hz switch is requested and cleared by request4HzMode; page 16 and
	 * preCloseChannel read it together with the channel period to decide what to send next.
	 */
	protected boolean in8HzMode;

	/**
	 * Set by preCloseChannel; stops the advanced capabilities reply from asking for 8 Hz while the
	 * channel is going down.
	 */
	protected boolean closing;

	/**
	 * Tries left for the two capability reads and the CD mode write, each starting at 10;
	 * advancedCaps2Retries is refilled after a type 6 or 7 write completes.
	 */
	protected int advancedCaps1Retries;
	protected int advancedCaps2Retries;
	protected int cdModeRetries;
	/**
	 * Mode bits that requestCdMode writes, chosen by the second capabilities reply.
	 */
	protected int cdModeValue;

	/**
	 * Set by the capability replies and by any dynamics page (20, 224, 225, 226); page 16 uses
	 * them to stop asking for capabilities or CD mode.
	 */
	protected boolean advancedCapsSeen;
	protected boolean advancedCaps2Seen;
	protected boolean extendedPageSeen;

	/**
	 * Scan controller created when no device number is known; closed and dropped in doPluginClose.
	 */
	protected AsyncScanController<AntPlusBikePowerPcc> scanController;

	public SensorBikePower(Context context) {
		super(context);
		// All per-sensor state is set up here, including the choice between plugin callbacks and
		// raw page decoding.
		InitBikePower();
	}

	/**
	 * Finishes a CTF zero offset calibration from the averaged offset samples.
	 */
	private void doCtfCallibration() {
		// Integer average of the accepted samples; both callers run this only when ctfCount is
		// above 16, so the divisor is never zero. E.g. a sum of 25050 over 25 samples gives 1002.
		int average = ctfSum / ctfCount;
		LOG.info("Power Calibration total :" + ctfSum + " count :" + ctfCount);
		// The offset is stored and persisted only when it changed and more than 16 samples back
		// it.
		if ((calibrationOffset != average) && (ctfCount > 16)) {
			LOG.info("Power Calibration saving CTF offset :" + average);
			calibrationOffset = average;
			mExtraInt = average;
			SaveStateToUri();
			if (debugWriter != null) {
				debugWriter.println();
				debugWriter.format("CTF Finalise Offset ,%s,%s,%s", ctfCount, ctfSum, calibrationOffset);
				debugWriter.println();
			}

		}

		// A calibration in progress is closed out here: state returns to idle, the result is true
		// only when enough samples were averaged, and the offset is sent as the result code.
		synchronized (this) {
			if ( calibrationState != 0 ) {
				calibrationState = 0;
				boolean stateOk = (ctfCount > 16);
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
				intent.putExtra("result", stateOk);
				intent.putExtra("result_code", (short) calibrationOffset);
				intent.putExtra("bd_id", mDbId);
				mContext.sendBroadcast(intent);
			}
		}
		// Accumulators are cleared whether or not the offset was kept, so the next sample starts a
		// fresh reference.
		ctfCount = 0;
		ctfSum = 0;
		ctfLastValue = -999999;

	}

	/**
	 * Routes a raw data page by its number with bit 7 masked off, so 0x90 is decoded as page 16.
	 * Every recognised page marks the channel as tracking; pages 17, 18 and 32 are skipped when
	 * disableSensorPages is set but still count as handled.
	 */
	@Override
	public boolean DecodeDeviceDatePage(byte[] data) {
		boolean handled = true;
		int page = data[0] & 0x7f;
		switch (page) {
		case 1:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage1(data);
			break;
		case 2:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage2(data);
			break;
		case 3:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage3(data);
			break;
		case 16:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage16(data);
			break;
		case 17:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			if (!disableSensorPages) {
				antDecodePage17(data);
			}
			break;
		case 18:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			if (!disableSensorPages) {
				antDecodePage18(data);
			}
			break;
		case 19:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage19(data);
			break;
		case 20:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage20(data);
			break;
		case 32:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			if (!disableSensorPages) {
				antDecodePage32(data);
			}
			break;
		default:
			PrintWriter debugWriter = this.debugWriter;
			// Only a raw first byte of exactly 0 clears the started flags, so pages 16, 17, 18 and
			// 32 take a fresh baseline on their next arrival instead of computing deltas across
			// the gap.
			if (data[0] == 0) {
				page16Seen = false;
				page17Seen = false;
				page18Seen = false;
				page19Seen = false;
				page32Seen = false;
				LOG.info("Power unknown page resetting started flags");
			}
			if (null != debugWriter) {
				debugWriter.format("Power unknown page,%s,%s", data[0], SensorBaseChannel.getRawString(data));
				debugWriter.println();
			}
			// Returning false tells the caller the page was not decoded here.
			handled = false;
		}
		return handled;
	}

	/** Manufacturer page handler for pages 224, 225 and 226.
	 * @param data Raw page data.
	 * @return true if handled locally false if not.
	 */
	@Override
	public boolean DecodeManufacturerPages(byte[] data) {
		// Uses the full page byte, unlike DecodeDeviceDatePage; 0xe0 and 0xe1 share one decoder
		// that stores into side index 1 or 0, and any other page falls back to the base class.
		boolean handled = true;
		int page = data[0] & 0xff;
		switch (page) {
		case 0xe0:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage224_225(data, true);
			break;
		case 0xe1:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage224_225(data, false);
			break;
		case 0xe2:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage226(data);
			break;
		default:
			handled = super.DecodeManufacturerPages(data);
			break;
		}
		return handled;
	}

	/**
	 * Sets the channel period to 8182 and device type 11, then resets every page baseline, flag
	 * and sentinel. The -1 and -128 values mean not received and are checked by
	 * doCyclingDynamicsEvent before an extra is added. Request retry counters start at 10,
	 * calibration starts idle, and the plugin callback baselines are reset only when the plugin is
	 * in use. calibrationOffset is restored from mExtraInt, where CTF calibration persists it.
	 */
	public void InitBikePower() {
		amountGenerator = new AmountGenerator();
		setmPeriod((short) 8182);
		setmType((short) 11);

		lastPage16EventCount = 0;
		lastPage16Power = 0;
		lastPage16Time = 0;
		page16Seen = false;
		cadenceRemainder = 0;
		lastPage17Torque = 0;
		lastPage17EventCount = 0;
		lastPage17Revs = 0;
		lastPage17WheelPeriod = 0;
		lastPage17Time = 0;
		page17Seen = false;
		lastPage18Torque = 0;
		lastPage18EventCount = 0;
		lastPage18Revs = 0;
		lastPage18CrankTicks = 0;
		lastPage18Time = 0;
		page18Seen = false;
		lastPage19EventCount = 0;
		effectValue = -1;
		page19Seen = false;
		torqueBarycenter = -1.0f;
		page20Seen = false;

		lastPage226EventCount = -1;
		riderPosition = -1;
		rightPco = -128;
		leftPco = -128;
		pageE2Seen = false;

		lastPageEventCounts = new int[2];
		startAngles = new int[2];
		endAngles = new int[2];
		startPeakAngles = new int[2];
		endPeakAngles = new int[2];
		dynamicsTorques = new int[2];
		pageESeen = new boolean[2];
		for (int r = 0; r < 2; r++) {
			lastPageEventCounts[r] = 0;
			startAngles[r] = -1;
			endAngles[r] = -1;
			startPeakAngles[r] = -1;
			endPeakAngles[r] = -1;
			dynamicsTorques[r] = -1;
			pageESeen[r] = false;
		}

		// Assume 4hz at start up in all cases.
		in8HzMode = false;
		retries8Hz = 10;
		closing = false;
		advancedCaps1Retries = 10;
		advancedCaps2Retries = 10;
		cdModeRetries = 10;
		cdModeValue = 0;
		advancedCapsSeen = false;
		advancedCaps2Seen = false;
		extendedPageSeen = false;

		lastPage32EventCount = 0;
		lastPage32Torque = 0;
		lastPage32Period = 0;
		lastPage32Time = 0;
		page32Seen = false;
		slope = 0;

		calibrationState = 0;
		calibrationResult = (short) 0x1234;
		calibrationRetries = 4;
		calibrationType = 0;
		// 0xff is the no-balance value; page 16 passes it through untouched.
		percent = 0xff;

		disableSensorPages = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
				mContext.getString(R.string.pref_disable_power_pages), false);

		// Plugin mode needs plugins both enabled and installed; only then are the plugin baselines
		// reset as well.
		setmWantPlugin(AntPlusManApplication.pluginsEnabled && AntPlusManApplication.pluginsInstalled);
		if (ismUseingPlugin()) {
			initPlugin();
			pluginsInit();
		}

		sendEvents = true;
		calibrationOffset = mExtraInt;
		LOG.debug("InitBikePower mCallibration :" + calibrationOffset);
		ctfSum = 0;
		ctfCount = 0;
		ctfLastValue = -999999;
        // Debug CSV lines go to the shared log writer only when power logging is on; every decoder
        // checks debugWriter for null before writing.
        if ((AntPlusMan.logWriter != null) && AntPlusManApplication.logPower) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }

	}

	/**
	 * Reloads stored state and then copies the persisted CTF offset back into calibrationOffset,
	 * as InitBikePower does at construction.
	 */
	@Override
	public void LoadFromUri() {
		super.LoadFromUri();
		calibrationOffset = mExtraInt;
		LOG.info("InitBikePower mCallibration :" + calibrationOffset);

	}

	/**
	 * Runs after the channel closes during an 8 Hz switch: it removes itself from
	 * onClosedRunnable, restores releaseOnClose, sets the period to 4091, half the 8182 set at
	 * init, and reopens the channel.
	 */
	public Runnable open8HzTask = new Runnable() {
		@Override
		public void run() {
			LOG.info("mOpen8hZRunnable running");
			synchronized (SensorBikePower.this) {
				// Calibration goes back to idle so that page 16 resumes its capability requests on
				// the new period.
				calibrationState = 0;
			}
			onClosedRunnable = null;
			releaseOnClose = true;
			period = 4091;
			if (antChannel != null) {
				try {
					// Masked to 16 bits before it is handed to the channel.
					antChannel.setPeriod(period & 0xffff);
					antChannel.open();
				} catch (RemoteException e) {
					antError(e);
				} catch (AntCommandFailedException e) {
					antError("Open 8Hz", e);
				}
			}
		}
	};

	/**
	 * Begins the switch to 8 Hz: open8HzTask is installed as onClosedRunnable and releaseOnClose
	 * cleared before the close, so the close leads to a reopen at the faster period. If the close
	 * throws, the channel is marked CLOSED and the error reported.
	 */
	protected void Recive8HzMode() {

		if (antChannel != null) {
			try {
				releaseOnClose = false;
				onClosedRunnable = open8HzTask;
				LOG.info("Switching to 8Hz mode");
				antChannel.close();
			} catch (AntCommandFailedException e) {
				LOG.warn("closeChannel: could not cleanly close channel {}", channelNumber);
				setmChannelState(SensorBase.ChannelStates.CLOSED);
				antError("closeChannel", e);
			} catch (RemoteException e) {
				LOG.warn("closeChannel: could not cleanly close channel remote exception {}", channelNumber);
				setmChannelState(SensorBase.ChannelStates.CLOSED);
				antError("closeChannel", e);
			}
		}
	}

	/**
	 * Calibration page: calibration capabilities, manual and auto zero messages,
	 * custom calibration parameters and CTF messages.
	 * @param data The page data
	 */
	public void antDecodePage1(byte[] data) {
		// Decodes the calibration page by its second byte. newAZ stays -1 unless a capabilities or
		// manual zero reply arrives, and only then is it written to the auto_zero_status extra at
		// the end.
		int dataPage = data[1] & 0xff;
		int newAZ =-1;
		switch (dataPage) {
		case 0x12: { // calibration capabilities
			newAZ = data[2] & 0xff;
			LOG.debug("Power Calibration az_status :" + newAZ);
			if (debugWriter != null) {
				debugWriter.format("Power callibration Caps,%s", newAZ);
				debugWriter.println();
			}
			break;
		}
		case 0xaf: { // manual zero failed
			int calibrationId = data[2] & 0xff;
			// Result is little-endian in bytes 6 and 7 and read as a signed 16-bit value.
			int calData = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
			short calResult = (short) calData;
			if (calibrationId != 0xff) {
				// Auto zero status becomes 1 for an even calibration id and 3 for an odd one; an
				// id of 0xff leaves it unset.
				newAZ = 0x01 | ((calibrationId & 0x01) << 1);
			}
			synchronized (this) {
				if ( calibrationState != 0 ) {
					calibrationState = 0;
					// The failure event is sent only when calibrationBroadcast allows it, but
					// state returns to idle either way.
					if (calibrationBroadcast) {
						Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
						intent.putExtra("result", false);
						intent.putExtra("result_code", calResult);
						intent.putExtra("bd_id", mDbId);
						mContext.sendBroadcast(intent);
					}
				}
			}
			if (debugWriter != null) {
				debugWriter.format("Manual zero fail, %s, %s", calResult, calibrationId);
				debugWriter.println();
			}
			LOG.info("Power Calibration Fail  az_status :" + calibrationId + " result :" + calResult);
			break;
		}
		case 0xaa: { // manual zero request
			LOG.warn("Power Calibration Manual zero request.");
			if (debugWriter != null) {
				debugWriter.format("Manual zero request");
				debugWriter.println();
			}

			break;
		}
		case 0xab: { // auto zero status
			int autoZero = data[2] & 0xff;
			LOG.warn("Power Calibration Auto zero status :" + autoZero);
			if (debugWriter != null) {
				debugWriter.format("Auto zero request, %s", autoZero);
				debugWriter.println();
			}
			break;
		}
		case 0xac: { // manual zero success
			int calibrationId = data[2] & 0xff;
			int calData = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
			short calResult = (short) calData;
			if (calibrationId != 0xff) {
				newAZ = 0x01 | ((calibrationId & 0x01) << 1);
			}

			if (debugWriter != null) {
				debugWriter.format("Manual zero success, %s, %s,%s", true, calResult, calibrationId);
				debugWriter.println();
			}
			LOG.info("Power Calibration Sucess  az_status :" + calibrationId + " result :" + calResult);

			synchronized (this) {

				if ( calibrationState != 0 ) {

					// State 3 is not idle, so repeats of a success already broadcast land here and
					// are dropped; sendCalibrationRequest shifts calibrationResult by 1234 on each
					// send, so the reply to a new request is broadcast even if its value matches
					// the old one.
					if ((calibrationResult == calResult) && (calibrationState != 0)) {
						// Do not send data intent as we may not have tx'd yet
						LOG.info("Not sending data intent");
					} else {
						calibrationResult = calResult;
						calibrationState = 3;
						Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
						intent.putExtra("result", true);
						intent.putExtra("result_code", calResult);
						intent.putExtra("bd_id", mDbId);
						mContext.sendBroadcast(intent);
						LOG.info("Sending data intent");
					}
				}

			}
			break;
		}
		case 0xbb: { // Custom Calibration Response
			LOG.warn("Power response custom calibration parameter.");
			if (debugWriter != null) {
				debugWriter.format("response custom calibration parameter");
				debugWriter.println();
			}
			break;
		}
		case 0xba: { // Custom Calibration Request
			LOG.warn("Power request custom calibration parameter should not recive.");
			if (debugWriter != null) {
				debugWriter.format("request custom calibration parameter");
				debugWriter.println();
			}
			break;
		}
		case 0xbd: { // Set Custom Calibration Response
			LOG.warn("Power response set custom calibration parameter.");
			if (debugWriter != null) {
				debugWriter.format("response set custom calibration parameter");
				debugWriter.println();
			}
			break;
		}
		case 0xbc: { // Set Custom Calibration Request
			LOG.warn("Power set custom calibration parameter should not recive.");
			if (debugWriter != null) {
				debugWriter.format("set custom calibration parameter");
				debugWriter.println();
			}
			break;
		}
		case 0x10: { // CTF message
			int format = data[2] & 0xff;
			// CTF values are big-endian in bytes 6 and 7, unlike the little-endian manual zero
			// result.
			int value = (((data[6] & 0xff) << 8) | (data[7] & 0xff));
			switch (format) {
			case 1: {
				// zero offset sample, averaged while consecutive samples stay close
				if (ctfLastValue == -999999) {
					ctfLastValue = value;
				} else {
					if (Math.abs(value - ctfLastValue) < 5) {
						ctfSum += value;
						ctfCount++;
						ctfLastValue = value;
						if (ctfCount > 24) {
							doCtfCallibration();
						}
					} else {
						if (ctfCount <= 1) {
							ctfLastValue = value;
						}
					}
				}
				if (debugWriter != null) {
					debugWriter.format("CTF Offset data,%s,%s,%s,%s", value, ctfCount, ctfSum, ctfLastValue);
					debugWriter.println();
				}
				LOG.trace("Power Calibration CTF offset :" + value);
				break;
			}
			case 2: {
				LOG.warn("Power Calibration CTF slope :" + value);

				if (debugWriter != null) {
					debugWriter.format("CTF slope data,%s", value);
					debugWriter.println();
				}

				break;
			}
			case 3: {
				// A CTF serial number message replaces the stored serial number and persists it.
				mSN = value;
				SaveToUri();
				LOG.warn("Power Calibration CTF sn :" + value);
				if (debugWriter != null) {
					debugWriter.format("CTF SN data,%s", value);
					debugWriter.println();
				}
				break;
			}
			case 172: {
				int calibrationId = data[3] & 0xff;

				LOG.info("Power Calibration CTF Ack :" + calibrationId);
				if (debugWriter != null) {
					debugWriter.format("CTF Ack request,%s",calibrationId);
					debugWriter.println();
				}

				synchronized (this) {
					// The acknowledgement closes a pending calibration as a success, reporting
					// calibrationValue as its code.
					if ( calibrationState != 0 ) {
						calibrationState = 0;
						Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
						intent.putExtra("result", true);
						intent.putExtra("result_code", (short) calibrationValue);
						intent.putExtra("bd_id", mDbId);
						mContext.sendBroadcast(intent);

					}
				}

				break;
			}
			default: {
				if (debugWriter != null) {
					debugWriter.format("CTF unknowen,%s", format);
					debugWriter.println();
				}
				LOG.debug("Power Calibration CTF unknowen :" + format);
				break;
			}
			}
		}
			break;
		default: { // unknown
			LOG.debug("Power Calibration unknowen :" + dataPage);
			if (debugWriter != null) {
				debugWriter.format("Power callibration unknowen,%s", dataPage);
				debugWriter.println();
			}
		}
			break;
		}
		// Persist the auto zero status only when a handled message produced one.
		if ( newAZ != -1 ) {
			LOG.trace("setting auto zero status to :" + newAZ);
			setExtraStringParam("auto_zero_status", ""+newAZ);
			SaveStateToUri();
		}
	}

	/**
	 * Standard power only page.
	 * 	data_byte_1 Update event count.
	 * 	data_byte_2 Pedal power percentage
	 * 	data_byte_3 Instantaneous cadence RPM (0x00 and 0xff are invalid)
	 * 	data_byte_4 LSB Accumulated power
	 * 	data_byte_5 MSB Accumulated power
	 *
	 * @param data The page data
	 */
	public void antDecodePage16(byte[] data) {
		// Handles the power-only page. The first page with a nonzero event count only sets the
		// baseline; later pages with a new event count produce deltas of accumulated power and
		// event count, corrected for 16-bit and 8-bit rollover. The method ends by starting at
		// most one capability or mode request when calibration is idle.
		boolean sendStateData = true;
		int eventCount = data[1] & 0xff;
		percent = data[2] & 0xff;
		int instantaneousCadence = data[3] & 0xff;
		int accumulatedPower = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
		accumulatedPower &= 0xffff;
		long thisTime = SystemClock.elapsedRealtime();
		// Event count 0 is not taken as a baseline; right after baselining the delta block below
		// is skipped because the count equals the baseline.
		if ((!page16Seen) && (eventCount != 0)) {
			lastPage16Power = accumulatedPower;
			lastPage16EventCount = eventCount;
			lastPage16Time = thisTime;
			page16Seen = true;
			cadenceRemainder = 0;
			sendStateData = false;
			setExtraStringParam("page16", "1");
		}

		if (debugWriter != null) {
			debugWriter.format("PWR_16,%s,%s,%s,%s,%s", SystemClock.elapsedRealtime(), SensorBaseChannel.getRawString(data), eventCount, accumulatedPower, percent);
		}
		int rightPercent;
		// With bit 7 set the low seven bits become 100 minus their value, e.g. 0xB4 (52) becomes
		// 48; without it the raw value is kept, and 0xff passes through as no balance.
		if ( percent != 0xff ) {
			if ( (percent & 0x80) != 0) {
				rightPercent = 100 - (percent & 0x7f);
			} else {
				rightPercent = percent;
			}
		} else {
			rightPercent = percent;
		}
		percent = rightPercent;

		// Both 0 and 0xff mean no cadence.
		boolean validCadence = (instantaneousCadence != 0) & (instantaneousCadence != 0xFF);

		if (lastPage16EventCount != eventCount) {
			int deltaPower = (accumulatedPower - lastPage16Power);
			// E.g. last 65500 and now 100 give 100 - 65500 + 65536 = 136.
			if (lastPage16Power > accumulatedPower) {
				// roll over
				deltaPower += 0x10000;
			}
			lastPage16Power = accumulatedPower;
			int deltaCount = eventCount - lastPage16EventCount;
			if (lastPage16EventCount > eventCount) {
				// roll over
				deltaCount += 0x100;
			}
			lastPage16EventCount = eventCount;
			long deltaTime = thisTime - lastPage16Time;
			lastPage16Time = thisTime;
			float time = (float) deltaTime / 1000;
			// Crank time builds up in 1/1024 s ticks and is released as whole revolutions at the
			// current period. At 90 rpm the period is 61440 / 90 = 682; 250 ms adds 256 ticks, so
			// the third page reaches 768, emits one revolution over 682 ticks and keeps 86. Runs
			// only until a torque page clears sendEvents.
			if (validCadence && sendEvents) {
				// crank period in 1/1024 s
				int instant_period = 61440 / instantaneousCadence;
				int periodCount = (int) (cadenceRemainder + (deltaTime * 1024 / 1000));
				cadenceRemainder = periodCount;
				int outCadence = periodCount / instant_period;
				if (outCadence > 0) {
					int outTime = outCadence * instant_period;
					cadenceRemainder = periodCount - outTime;
					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
					intent.putExtra("count",outCadence);
					intent.putExtra("time", outTime);
					intent.putExtra("bd_id", mDbId);
					mContext.sendBroadcast(intent);
					if (debugWriter != null) {
						debugWriter.format(",%s,%s", outCadence, instant_period);
					}
				} else {
					if (debugWriter != null) {
						debugWriter.print(",,");
					}
				}
			}
			if (deltaCount > 512) {
				LOG.warn("Bike Power (16) input count discontinuity got :" + deltaCount);
				sendStateData = false;
			}
			if (deltaTime == 0) {
				// We don't want to deal w/ div by 0 case
				LOG.warn("Bike Power input TimeDiff 0");
				sendStateData = false;
			}

			// Power goes out as the accumulated power delta over deltaCount events plus elapsed
			// seconds, so amount divided by count is the average watts, as the debug line
			// computes; balance and any page 19 word ride along, then the stored dynamics are
			// broadcast for the same interval.
			if (sendStateData && sendEvents) {
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
				intent.putExtra("count",deltaCount);
				intent.putExtra("amount", deltaPower);
				intent.putExtra("time", time);
				intent.putExtra("bd_id", mDbId);
				intent.putExtra("percent", percent);
				if ( effectValue != -1) {
					intent.putExtra("effect", effectValue);
				}
				mContext.sendBroadcast(intent);
				LOG.trace("Ch({}) Power16 countDiff :{} powerDiff :{} time :{}", channelNumber, deltaCount, deltaPower, time);
				doCyclingDynamicsEvent(time);
			}

			if (debugWriter != null) {
				int power = 0;
				if (deltaCount != 0) {
					power = deltaPower / deltaCount;
				}
				debugWriter.format(",%s,%s,%s,%s,%s", deltaPower, deltaCount, deltaTime, power, sendStateData);
			}
		}
		// At period 8182 the first capabilities are read until seen, then 8 Hz is asked for while
		// in8HzMode is set; at any other period the second capabilities are read, then CD mode
		// until a dynamics page arrives. Nothing is requested while calibration is busy or a
		// channel id is pending, and each helper stops once its retries run out.
		synchronized (this) {
			if ( (calibrationState == 0) && (channelIdPending == false) ) {
                if (period == 8182) {
                    if (!advancedCapsSeen) {
                        requestAdvancedCaps1();
                    } else {
                        if ((period != 4091) && (in8HzMode)) {
                            request8HzMode();
                        }
                    }
                } else {
                    if (!advancedCaps2Seen) {
                        requestAdvancedCaps2();
                    } else {
                        if ((cdModeValue != 0) && (!extendedPageSeen)) {
                            requestCdMode();
                        }
                    }
                }
			} else {
				LOG.trace("Standard page not checking requests as cal state {}", calibrationState);
			}
		}
		if (debugWriter != null) {
			debugWriter.println();
		}
	}

	/**
	 * Wheel torque page: speed from wheel revolutions and wheel period, power from accumulated torque.
	 * @param data The page data
	 */
	public void antDecodePage17(byte[] data) {
		// Wheel torque page. The first page only records baselines. On a new event count the
		// revolution, event, wheel period and torque deltas are rollover-corrected; the update is
		// dropped when more than 128 events passed or the wheel period or revolutions did not
		// change, which also keeps the divisions below away from zero.
		boolean sendStateData = true;
		int eventCount = data[1] & 0xff;
		int accumulatedRevs = data[2] & 0xff;
		int instantaneousCadence = data[3] & 0xff;
		int wheelPeriod = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
		wheelPeriod &= 0xffff;
		int accumulatedTorque = ((data[6] & 0xff) | ((data[7] & 0xff) << 8));
		accumulatedTorque &= 0xffff;
		long thisTime = SystemClock.elapsedRealtime();

		if (!page17Seen) {
			lastPage17Torque = accumulatedTorque;
			lastPage17EventCount = eventCount;
			lastPage17Revs = accumulatedRevs;
			lastPage17WheelPeriod = wheelPeriod;
			lastPage17Time = thisTime;
			page17Seen = true;
			cadenceRemainder = 0;
			sendStateData = false;
			setExtraStringParam("page17", "1");
		}

		if (debugWriter != null) {
			debugWriter.format("PWR_17,%s,%s,%s,%s,%s,%s,%s", thisTime, SensorBaseChannel.getRawString(data), eventCount, accumulatedTorque,
					accumulatedRevs, instantaneousCadence, wheelPeriod);
		}

		boolean validCadence = (instantaneousCadence != 0) & (instantaneousCadence != 0xFF);

		if (lastPage17EventCount != eventCount) {

			int deltaTorque = (accumulatedTorque - lastPage17Torque);
			if (lastPage17Torque > accumulatedTorque) {
				// roll over
				deltaTorque += 0x10000;
			}
			lastPage17Torque = accumulatedTorque;

			int deltaCount = eventCount - lastPage17EventCount;
			if (lastPage17EventCount > eventCount) {
				// roll over
				deltaCount += 0x100;
			}
			lastPage17EventCount = eventCount;

			int deltaRevs = accumulatedRevs - lastPage17Revs;
			if (lastPage17Revs > accumulatedRevs) {
				// roll over
				deltaRevs += 0x100;
			}
			lastPage17Revs = accumulatedRevs;

			int deltaWheelPeriod = wheelPeriod - lastPage17WheelPeriod;
			if (lastPage17WheelPeriod > wheelPeriod) {
				// roll over
				deltaWheelPeriod += 0x10000;
			}
			lastPage17WheelPeriod = wheelPeriod;

			long deltaTime = thisTime - lastPage17Time;
			lastPage17Time = thisTime;
			float time = (float) deltaTime / 1000;

			if (deltaCount > 128) {
				LOG.warn("Bike Power (17) input count discontinuity got :" + deltaCount);
				sendStateData = false;
			}
			if (deltaWheelPeriod == 0) {
				LOG.trace("Bike Power 17 input wheelPeriodDiff 0");
				sendStateData = false;
			}
			if (deltaRevs == 0) {
				LOG.trace("Bike Power 17 input wheelRevsDiff 0");
				sendStateData = false;
			}

			int ip = 0;
			if (sendStateData) {

				if (validCadence) {
					int outCadence;

					// crank period in 1/1024 s
					int instant_period = 61440 / instantaneousCadence;
					// rounded to the nearest 1/1024 s
					int periodCount = (int) (cadenceRemainder + ((deltaTime * 1024) + 512) / 1000);
					cadenceRemainder = periodCount;
					outCadence = periodCount / instant_period;
					if (outCadence > 0) {
						int outTime = outCadence * instant_period;
						cadenceRemainder = periodCount - outTime;

						Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
						intent.putExtra("count", outCadence);
						intent.putExtra("time", outTime);
						intent.putExtra("bd_id", mDbId);
						mContext.sendBroadcast(intent);

						if (debugWriter != null) {
							debugWriter.format(",%s,%s", outCadence, instant_period);
						}
					} else {
						if (debugWriter != null) {
							debugWriter.print(",,");
						}
					}
				} else {
					if (debugWriter != null) {
						debugWriter.print(",,");
					}
				}

				// Once a torque page is accepted, pages 16 and 18 stop sending their own cadence
				// and power events.
				sendEvents = false;
				// Speed time is the wheel period delta times revolutions over twice the event
				// count; e.g. 2048 period units, 1 revolution and 1 event give 1024.
				int speedTime = deltaWheelPeriod * deltaRevs / (deltaCount * 2);
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
				intent.putExtra("count", deltaRevs);
				intent.putExtra("time", speedTime);
				intent.putExtra("bd_id", mDbId);
				mContext.sendBroadcast(intent);

				// Power is torque over wheel period times 402.12387; e.g. 64 torque units over
				// 2048 period units give 12. It is already a per-event value, so it is sent with a
				// count of 1.
				ip = (int) ((deltaTorque * 402.12387f) / deltaWheelPeriod);
				intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
				intent.putExtra("count", 1);
				intent.putExtra("amount", ip);
				intent.putExtra("time", time);
				intent.putExtra("bd_id", mDbId);
				intent.putExtra("percent", percent);
				if ( effectValue != -1) {
					intent.putExtra("effect", effectValue);
				}
				mContext.sendBroadcast(intent);
				doCyclingDynamicsEvent(time);

			}
			if (debugWriter != null) {
				float realSpeed = 0;
				int periodPerCount = 0;
				if (deltaCount != 0) {
					periodPerCount = deltaWheelPeriod / (deltaCount * 2);
				}
				if (periodPerCount != 0) {
					realSpeed = 2119.68f / periodPerCount;
				}
				debugWriter.format(",%s,%s,%s,%s,%s,%s,%s,%s", deltaRevs, deltaCount, deltaWheelPeriod, deltaTorque, ip, realSpeed, time, sendStateData);
			}
		} else {
			// no event reported
			if ((thisTime - lastPage17Time) > 4000) {
				lastPage17Time = thisTime;
			}
		}

		if (debugWriter != null) {
			debugWriter.println();
		}
	}

	/**
	 * Crank torque page: cadence from crank revolutions and crank period, power from accumulated torque.
	 * @param data The page data
	 */
	public void antDecodePage18(byte[] data) {
		// Crank torque page with the same structure as page 17, but measuring crank period;
		// updates spanning more than 30 events are also dropped.
		boolean sendStateData = true;

		int eventCount = data[1] & 0xff;
		int accumulatedRevs = data[2] & 0xff;
		int instantaneousCadence = data[3] & 0xff;
		int crankTicks = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
		crankTicks &= 0xffff;
		int accumulatedTorque = (data[6] & 0xff)|((data[7] & 0xff)<<8);
		accumulatedTorque &= 0xffff;
		long thisTime = SystemClock.elapsedRealtime();

		if (!page18Seen) {
			lastPage18Torque = accumulatedTorque;
			lastPage18EventCount = eventCount;
			lastPage18Revs = accumulatedRevs;
			lastPage18CrankTicks = crankTicks;
			lastPage18Time = thisTime;
			page18Seen = true;
			sendStateData = false;
			setExtraStringParam("page18", "1");
		}

		if (debugWriter != null) {
			debugWriter.format("PWR_18,%s,%s,%s,%s,%s,%s,%s", thisTime, SensorBaseChannel.getRawString(data), eventCount, accumulatedTorque, accumulatedRevs,
					instantaneousCadence, crankTicks);
		}

		boolean validCadence = (instantaneousCadence != 0) & (instantaneousCadence != 0xFF);

		// Until torque data is accepted, each page with valid cadence sends one revolution at its
		// instantaneous period; e.g. 80 rpm gives 61440 / 80 = 768.
		if (validCadence && sendEvents) {
			// crank period in 1/1024 s
			int instant_period = 61440 / instantaneousCadence;

			Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
			intent.putExtra("count", 1);
			intent.putExtra("time", instant_period);
			intent.putExtra("bd_id", mDbId);
			mContext.sendBroadcast(intent);

			if (debugWriter != null) {
				debugWriter.format(",%s", instant_period);
			}
		} else {
			if (debugWriter != null) {
				debugWriter.print(",");
			}
		}

		if (lastPage18EventCount != eventCount) {

			int deltaTorque = (accumulatedTorque - lastPage18Torque);
			if (lastPage18Torque > accumulatedTorque) {
				// roll over
				deltaTorque += 0x10000;
			}
			lastPage18Torque = accumulatedTorque;

			int deltaCount = eventCount - lastPage18EventCount;
			if (lastPage18EventCount > eventCount) {
				// roll over
				deltaCount += 0x100;
			}
			lastPage18EventCount = eventCount;

			int deltaRevs = accumulatedRevs - lastPage18Revs;
			if (lastPage18Revs > accumulatedRevs) {
				// roll over
				deltaRevs += 0x100;
			}
			lastPage18Revs = accumulatedRevs;

			int crankPeriodDiff = crankTicks - lastPage18CrankTicks;
			if (lastPage18CrankTicks > crankTicks) {
				// roll over
				crankPeriodDiff += 0x10000;
			}
			lastPage18CrankTicks = crankTicks;

			if (deltaCount > 128) {
				LOG.warn("Bike Power (18) input count discontinuity got :" + deltaCount);
				sendStateData = false;
			}

			if (deltaCount > 30) {
				LOG.warn("Bike Power (18) countDiff too extreme at :" + deltaCount);
				sendStateData = false;
			}

			if (crankPeriodDiff == 0) {
				LOG.trace("Bike Power input crankPeriodDiff 0");
				sendStateData = false;
			}
			if (deltaRevs == 0) {
				LOG.trace("Bike Power input crankRevsDiff 0");
				sendStateData = false;
			}

			int ip = 0;
			if (sendStateData) {
				// Time is measured only here, so intervals of rejected updates count toward this
				// one.
				long deltaTime = thisTime - lastPage18Time;
				lastPage18Time = thisTime;
				float time = (float) deltaTime / 1000;
				sendEvents = false;

				// Two cadence sources: the generator's revolution count at the instantaneous
				// period, or the revolution delta with crank period delta times revolutions over
				// twice the event count, as page 17 does for speed.
				if (AntPlusManApplication.useInstantaneousCadence) {
					if (validCadence) {
						int actualCount = amountGenerator.update(instantaneousCadence);
						int instant_period = 61440 / instantaneousCadence;

						if (actualCount > 0) {
							Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
							intent.putExtra("count", actualCount);
							intent.putExtra("time", actualCount * instant_period);
							intent.putExtra("bd_id", mDbId);
							mContext.sendBroadcast(intent);
						}
					}
				} else {
					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
					intent.putExtra("count", deltaRevs);
					intent.putExtra("time", crankPeriodDiff * deltaRevs / (deltaCount * 2));
					intent.putExtra("bd_id", mDbId);
					mContext.sendBroadcast(intent);
				}

				// Same scale as page 17, with the crank period delta as divisor, which is nonzero
				// here.
				ip = (int) ((deltaTorque * 402.12387f) / crankPeriodDiff);
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
				intent.putExtra("count", 1);
				intent.putExtra("amount", ip);
				intent.putExtra("time", time);
				intent.putExtra("bd_id", mDbId);
				intent.putExtra("percent", percent);
				if ( effectValue != -1) {
					intent.putExtra("effect", effectValue);
				}
				mContext.sendBroadcast(intent);
				doCyclingDynamicsEvent(time);
			}

			if (debugWriter != null) {
				int instant_period = 0;
				if (deltaCount != 0) {
					instant_period = crankPeriodDiff / (deltaCount * 2);
				}
				int instantaneousCadenceFromRevs = 0;
				if (instant_period > 0) {
					instantaneousCadenceFromRevs = 61440 / instant_period;
				}
				debugWriter.format(",%s,%s,%s,%s,%s,%s,%s", deltaRevs, deltaCount, crankPeriodDiff, deltaTorque, ip, instantaneousCadenceFromRevs, sendStateData);
			}
		} else {
			// no event reported
			if ((thisTime - lastPage18Time) > 4000) {
				lastPage18Time = thisTime;
			}
		}

		if (debugWriter != null) {
			debugWriter.println();
		}
	}

	/** Torque effectiveness and pedal smoothness page.
	 * 	data_byte_2 - data_byte_5 are kept as one packed value and sent with the power events.
	 * @param data Raw page data
	 */
	public void antDecodePage19(byte[] data) {

		// Bytes 2 to 5 form one little-endian word, byte 2 lowest, which later power events carry
		// as the effect extra.
		int eventCount = data[1] & 0xff;
		int effect = ((data[2] & 0xff)
				| ((data[3] & 0xff) << 8)
				| ((data[4] & 0xff) << 16)
				| ((data[5] & 0xff) << 24));
		long thisTime = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("PWR_19,%s,%s,%s,%x", thisTime, SensorBaseChannel.getRawString(data), eventCount, effect);
		}
		if (!page19Seen) {
			page19Seen = true;
			setExtraStringParam("page19", "1");
		}
		LOG.trace("antDecodePage19 count :" + eventCount + " data :" + String.format("%x", effect));
		if (lastPage19EventCount != eventCount) {
			effectValue = effect;
		}

		if (debugWriter != null) {
			debugWriter.println();
		}

	}

	/**
	 * Get/set parameters page.
	 * @param data The page data
	 */
	public void antDecodePage2(byte[] data) {
		// Get/set parameter reply dispatched on its subpage byte; each reply updates string extras
		// and persists them.
		int subPage = data[1] & 0xff;
		switch(subPage) {
		case 1:{ // crank parameters
			float crankLength; // crank length is in mm
			int data4 = data[4] & 0xff;
			// Crank length is 110 mm plus half a millimetre per unit, e.g. 130 gives 175.0; 0xff
			// means unknown and is stored as -1.
			if (data4 != 0xff) {
				crankLength = 110f + ((float) data4 * 0.5f);
			} else {
				crankLength = -1;
			}
			int data5 = data[5] & 0xff;
			int data6 = data[6] & 0xff;
			LOG.info("Power get page crank subpage cl:" + data4 + " Real cl:" + crankLength + " status:" + data5 + " caps:" + data6);
			if (debugWriter != null) {
				debugWriter.format("Power get set parameter page Crank,%s,%s,%s,%s", data4, crankLength, data5, data6);
				debugWriter.println();
			}
			setExtraStringParam("crank_length", ""+crankLength);
			setExtraStringParam("crank_status", ""+data5);
			setExtraStringParam("crank_caps", ""+data6);
			SaveStateToUri();

			synchronized (this) {
				// A pending calibration ends as a success, with the crank length sent as text.
				if ( calibrationState != 0 ) {
					calibrationState = 0;
					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
					intent.putExtra("result", true);
					intent.putExtra("result_code", (short) 0);
					intent.putExtra("result_string", crankLength + "mm");
					intent.putExtra("bd_id", mDbId);
					mContext.sendBroadcast(intent);
				}
			}
			break;
		}
		case 2:{ // Power phase configuration
			int data2 = data[2] & 0xff;
			LOG.info("Power get page power phase configuration subpage peak_torq_threshold: {}",data2);
			if (debugWriter != null) {
				debugWriter.format("Power get page power phase configuration subpage peak_torq_threshold,%s",data2);
				debugWriter.println();
			}
			setExtraStringParam("peak_torq_threshold", ""+data2);
			SaveStateToUri();
			break;
		}
		case 4:{ // Rider position configuration
			int data2 = data[2] & 0xff;
			LOG.info("Power get page rider position configuration subpage transition_time_offset: {}", data2);
			if (debugWriter != null) {
				debugWriter.format("Power get page rider position configuration subpage transition_time_offset,%s", data2);
				debugWriter.println();
			}
			setExtraStringParam("transition_time_offset", ""+data2);
			SaveStateToUri();
			break;
		}
		case 254:{ // Advanced capabilities 2
			int data4 = data[4] & 0xff;
			int data6 = data[6] & 0xff;
			// Logged once; the flag also tells page 16 to stop asking for these capabilities.
			if (!advancedCaps2Seen) {
				LOG.info("Advanced caps 2 interop_mask {} caps {}",Integer.toHexString(data4),Integer.toHexString(data6));
				advancedCaps2Seen =true;
				if (debugWriter != null) {
					debugWriter.format("Advanced caps 2 interop_mask %x caps %x",data4,data6);
					debugWriter.println();
				}

			}
			// 0xff means no mask was sent; otherwise both bytes are inverted and each capability
			// is stored only when its mask bit is set.
			if ( data4 != 0xff ) {
				// mask and caps bits are sent inverted
				data6 ^= 0xffffffff;
				data4 ^= 0xffffffff;
				if ((data4 & 1) != 0) {
					setExtraStringParam("rate_4hz", "" + (data6 & 0x01));
				}
				if ((data4 & 0x02) != 0) {
					setExtraStringParam("rate_8hz", ""+ ((data6 & 0x02) >> 1));
				}
				if ((data4 & 0x08) != 0) {
					setExtraStringParam("power_phase", ""+ ((data6 & 0x08) >> 3));
				}
				if ((data4 & 0x10) != 0) {
					setExtraStringParam("platform_center_offset", ""+ ((data6 & 0x10) >> 4));
				}
				if ((data4 & 0x20) != 0) {
					setExtraStringParam("rider_position", ""+ ((data6 & 0x20) >> 5));
				}
				if ((data4 & 0x40) != 0) {
					setExtraStringParam("torque_barysenter", ""+ ((data6 & 0x40) >> 6));
				}
			}

			// Bits 3 to 6 of the mask, inverted unless it was 0xff, pick the modes wanted; if the
			// caps differ in those bits CD mode is requested. E.g. raw mask 0xF7 and caps 0xFF
			// invert to 0x08 and 0x00, so cdModeValue becomes 8.
			data4 &= 0x78;
			if (data4 != 0) {
				if ( (data6 & 0x78) != data4 ) {
					cdModeValue = data4;
					requestCdMode();
				}
			}
			SaveStateToUri();
			break;
		}
		case 253:{ // Advanced capabilities
			// Advanced capabilities reply: a byte of 0xff is treated as absent, and repeat replies
			// are not logged again once advancedCapsSeen is set.
			int data2 = data[2] & 0xff;
			int data3 = data[3] & 0xff;
			int data4 = data[4] & 0xff;
			int data5 = data[5] & 0xff;
			int data6 = data[6] & 0xff;
			int data7 = data[7] & 0xff;
			if ( data2 != 0xff ) {
				if (!advancedCapsSeen) {
					LOG.info("Advanced caps interop_props {}",Integer.toHexString(data2));
					if (debugWriter != null) {
						debugWriter.format("Advanced caps interop_props %x",data2);
						debugWriter.println();
					}
				}
				// Parsed as data2 = ~data2, the same inversion the mask and caps bytes get.
				data2 =~ data2;
				setExtraStringParam("default_crank_length", ""+ (data2 & 0x01));
				setExtraStringParam("requires_crank_length", ""+ ((data2 & 0x02) >> 1));
			}
			if ( data3 != 0xff ) {
				if (!advancedCapsSeen) {
					LOG.info("Advanced caps custom_props {}",Integer.toHexString(data3));
					if (debugWriter != null) {
						debugWriter.format("Advanced caps custom_props %x",data3);
						debugWriter.println();
					}
				}
				setExtraStringParam("custom_props", ""+ Integer.toHexString(data3));
			}
			if ( data5 != 0xff ) {
				if (!advancedCapsSeen) {
					LOG.info("Advanced caps custom_mask {} caps {}",Integer.toHexString(data5),Integer.toHexString(data7));
					if (debugWriter != null) {
						debugWriter.format("Advanced caps custom_mask %x caps %x",data5,data7);
						debugWriter.println();
					}
				}
				setExtraStringParam("custom_mask", ""+ Integer.toHexString( data5));
				setExtraStringParam("custom_caps", ""+ Integer.toHexString( data7));
			}
			if ( data4 != 0xff ) {
				if (!advancedCapsSeen) {
					LOG.info("Advanced caps interop_mask {} caps {}",Integer.toHexString(data4),Integer.toHexString(data6));
					if (debugWriter != null) {
						debugWriter.format("Advanced caps interop_mask %x caps %x",data4,data6);
						debugWriter.println();
					}
				}

				// mask and caps bits are sent inverted
				data6 ^= 0xffffffff;
				data4 ^= 0xffffffff;
				if ((data4 & 1) != 0) {
					setExtraStringParam("rate_4hz", "" + (data6 & 0x01));
				}
				if ((data4 & 0x02) != 0) {
					setExtraStringParam("rate_8hz", ""+ ((data6 & 0x02) >> 1));
				}
				if ((data4 & 0x10) != 0) {
					setExtraStringParam("auto_zero", ""+ ((data6 & 0x10) >> 4));
				}
				if ((data4 & 0x20) != 0) {
					setExtraStringParam("auto_crank_length", ""+ ((data6 & 0x20) >> 5));
				}
				if ((data4 & 0x40) != 0) {
					setExtraStringParam("te_and_ps", ""+ ((data6 & 0x40) >> 6));
				}

				// Unless the channel is closing, and only if the mask offers 8 Hz: a clear caps
				// bit 1 sends an 8 Hz request to the sensor, while a set bit with the channel not
				// yet at period 4091 reopens the channel at that period.
				if ( (closing == false) && (( data4 & 0x02 ) != 0) ) {
					if ( (data6 & 0x02) == 0 ) {
						request8HzMode();
					} else {
						if (period != 4091) {
							LOG.info("advanced caps is transmitting 8Hz mode.");
							Recive8HzMode();
						}
					}
				}
			}
			// Marked seen even when every byte was 0xff, which ends page 16's first-capabilities
			// requests.
			advancedCapsSeen = true;
			SaveStateToUri();
			break;
		}
		default:{ // unknown
			LOG.warn("Power get-set page unknown subpage :" + subPage);
			LOG.trace("raw :{}",SensorBaseChannel.getRawString(data));
			if (debugWriter != null) {
				debugWriter.format("Power get set parameter page unknown,%s",subPage);
				debugWriter.println();
			}
		}
			break;
		}
	}

	/**
	 * Stores the torque barycenter as half a unit per raw step above 30, e.g. raw 60 gives 60.0;
	 * it is sent only with the next dynamics broadcast. Receiving it also sets extendedPageSeen,
	 * which ends CD mode requests.
	 */
	public void antDecodePage20(byte[] data) {
		extendedPageSeen = true;
		int rawAngle = data[1] & 0xff;
		long thisTime = SystemClock.elapsedRealtime();
		torqueBarycenter = ((float)rawAngle * 0.5f) + 30.0f;

		if (debugWriter != null) {
			debugWriter.format("PWR_20,%s,%s,%s,%s", thisTime, SensorBaseChannel.getRawString(data), rawAngle, torqueBarycenter);
		}
		if (!page20Seen) {
			page20Seen = true;
			setExtraStringParam("page20", "1");
		}
		LOG.trace("antDecodePage20 raw angle: {} converted angle: {}", rawAngle, torqueBarycenter);

		if (debugWriter != null) {
			debugWriter.println();
		}

	}

	/**
	 * Cycling Dynamics
	 * @param data Raw data
	 * @param page224 true for page 224 (stored at index 1), false for page 225 (stored at index 0)
	 */
	public void antDecodePage224_225(byte[] data, boolean page224) {
		// Stores one side's phase angles and torque only when the event count changes. A start and
		// end pair reading 192 in both bytes is skipped, keeping the last stored pair; the same
		// holds for the peak pair.
		extendedPageSeen = true;
		int eventCount = data[1] & 0xff;
		int startAngle = data[2] & 0xff;
		int endAngle = data[3] & 0xff;
		int startPeakAngle = data[4] & 0xff;
		int endPeakAngle = data[5] & 0xff;
		int torque = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
		long thisTime = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("%s,%s,%s,%s,%s,%s,%s,%s,%s", page224 ? "PWR_E1" : "PWR_E0", thisTime, SensorBaseChannel.getRawString(data),
					eventCount, startAngle, endAngle, startPeakAngle, endPeakAngle, torque);
		}
		if (!pageESeen[page224 ? 1 : 0]) {
			pageESeen[page224 ? 1 : 0] = true;
			if (page224) {
				setExtraStringParam("page_E1", "1");
			} else {
				setExtraStringParam("page_E0", "1");
			}
		}

		if (lastPageEventCounts[page224 ? 1 : 0] != eventCount) {
			lastPageEventCounts[page224 ? 1 : 0] = eventCount;
			if ((startAngle != 192) || (endAngle != 192)) {
				startAngles[page224 ? 1 : 0] = startAngle;
				endAngles[page224 ? 1 : 0] = endAngle;
			}
			if ((startPeakAngle != 192) || (endPeakAngle != 192)) {
				startPeakAngles[page224 ? 1 : 0] = startPeakAngle;
				endPeakAngles[page224 ? 1 : 0] = endPeakAngle;
			}
			dynamicsTorques[page224 ? 1 : 0] = torque;
		}
		if (debugWriter != null) {
			debugWriter.println();
		}

	}

	/**
	 * Rider position comes from the top two bits of byte 2, cadence from byte 3 (logged only), and
	 * platform centre offsets from bytes 4 and 5 as signed bytes. On a new event count the
	 * position is stored and each offset replaced unless it reads -128.
	 */
	public void antDecodePage226(byte[] data) {
		extendedPageSeen = true;
		int eventCount = data[1] & 0xff;
		int position = (data[2] >> 6) & 0x3;
		int cadence = data[3] & 0xff;
		byte rightCo = data[4];
		byte leftCo = data[5];
		long thisTime = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("PWR_E2,%s,%s,%s,%s,%s,%s,%s", thisTime, SensorBaseChannel.getRawString(data), eventCount, position, cadence, rightCo, leftCo);
		}
		if (!pageE2Seen) {
			pageE2Seen = true;
			setExtraStringParam("page_E2", "1");
		}
		LOG.trace("antDecodePage_e2 count: {} pos: {} cadence: {} r_pco: {} l_pco: {}", eventCount, position, cadence, rightCo, leftCo);
		if (lastPage226EventCount != eventCount) {
			lastPage226EventCount = eventCount;
			riderPosition = position;
			if (rightCo != -128) {
				rightPco = rightCo;
			}
			if (leftCo != -128) {
				leftPco = leftCo;
			}
		}

		if (debugWriter != null) {
			debugWriter.println();
		}

	}

	/**
	 * The value is the unsigned 16-bit reading scaled by two to the signed exponent in byte 3,
	 * e.g. 1000 with exponent -3 gives 125.0. The type indexes dataTypeNames and dataUnits, which
	 * must keep the same length since only the names array's length is checked; other types show
	 * as unknown. A summary is broadcast only while a calibration is in progress.
	 */
	public void antDecodePage3(byte[] data) {
		// Only the low four bits of byte 1 carry the count.
		int count = data[1] & 0x0f;
		int dataType = data[2] & 0xff;
		byte fracExp = data[3];
		int timeStamp = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
		timeStamp &= 0xffff;
		int intValue = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
		intValue &= 0xffff;
		float value = intValue;
		if (fracExp >= 0) {
			value = value * (1 << fracExp);
		} else {
			value = value / (1 << -fracExp);
		}
		String dataTypeName = "unknown";
		String units = "";
		if ((dataType >= 0) && (dataType < dataTypeNames.length)) {
			dataTypeName = dataTypeNames[dataType];
			units = dataUnits[dataType];
		}

		LOG.info("measurement output count :{} type :{} '{}' scale :{} timestamp :{} value :{} -> {} {}", count, dataType, dataTypeName, fracExp, timeStamp, intValue, value, units);
		if (debugWriter != null) {
			debugWriter.format("measurement output count :%d type :%d '%s' scale :%s timestamp :%d value :%d -> %f %s", count, dataType, dataTypeName, fracExp, timeStamp, intValue, value,
					units);
			debugWriter.println();
		}
		synchronized (this) {
			if (  calibrationState != 0 ) {
				String valueString = dataTypeName + " " + value + units;
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_MEASURE_EVENT");
				intent.putExtra("count", count);
				intent.putExtra("type", dataType);
				intent.putExtra("value", value);
				intent.putExtra("time", timeStamp);
				intent.putExtra("summary", valueString);
				intent.putExtra("bd_id", mDbId);
				mContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * CTF crank torque page; unlike the other power pages its 16-bit fields are big-endian. The
	 * first page baselines the counters and takes the slope, which later pages do not refresh.
	 * Every page 32 also finalises a CTF offset calibration holding more than 16 samples and
	 * clears the sample accumulators.
	 */
	public void antDecodePage32(byte[] data) {
		boolean sendStateData = true;
		int eventCount = data[1] & 0xff;
		int slope = (data[3] & 0xff) | ((data[2] & 0xff) << 8);
		slope &= 0xffff;

		int crankPeriod = (data[5] & 0xff) | ((data[4] & 0xff) << 8);
		crankPeriod &= 0xffff;
		int crankTorque = (data[7] & 0xff) | ((data[6] & 0xff) << 8);
		crankTorque &= 0xffff;
		long thisTime = SystemClock.elapsedRealtime();

		if (!page32Seen) {
			setExtraStringParam("page32", "1");
			lastPage32EventCount = eventCount;
			lastPage32Torque = crankTorque;
			lastPage32Period = crankPeriod;
			lastPage32Time = thisTime;
			page32Seen = true;
			this.slope = slope;
			setExtraStringParam("slope", ""+this.slope);
			sendStateData = false;
		}

		if (debugWriter != null) {
			debugWriter.format(",PWR_32,%s,%s,%s,%s,%s,%s", thisTime, SensorBaseChannel.getRawString(data), eventCount, slope, crankTorque, crankPeriod);
		}

		// A new page 32 finishes any pending CTF offset calibration
		if (ctfCount > 16) {
			doCtfCallibration();
		}
		ctfCount = 0;
		ctfSum = 0;
		ctfLastValue = -999999;
		if ( lastPage32EventCount != eventCount ) {
			int deltaTorque = (crankTorque - lastPage32Torque);
			if (lastPage32Torque > crankTorque) {
				// roll over
				deltaTorque += 0x10000;
			}
			lastPage32Torque = crankTorque;

			int deltaCount = eventCount - lastPage32EventCount;
			if (lastPage32EventCount > eventCount) {
				// roll over
				deltaCount += 0x100;
			}
			lastPage32EventCount = eventCount;

			long deltaTime = thisTime - lastPage32Time;
			lastPage32Time = thisTime;
			float time = (float) deltaTime / 1000;

			int crankPeriodDiff = crankPeriod - lastPage32Period;
			if (lastPage32Period > crankPeriod) {
				// roll over
				crankPeriodDiff += 0x10000;
			}
			lastPage32Period = crankPeriod;

			// Updates spanning more than 20 events or with no crank period change are dropped,
			// which keeps the divisions below away from zero.
			if (deltaCount > 128) {
				LOG.warn("Bike Power (32) input count discontinuity got :" + deltaCount);
				sendStateData = false;
			}

			if (crankPeriodDiff == 0) {
				LOG.trace("Bike Power input crankPeriodDiff 0");
				sendStateData = false;
			}

			if (deltaCount > 20) {
				LOG.warn("Bike Power (32) countDiff too extreme at :" + deltaCount);
				sendStateData = false;
			}

			int ip = 0;
			int cadence = 0;
			float calibratedTorque = 0;
			if (sendStateData) {
                sendEvents = false;
                // crank period in 1/2000 s converted to 1/1024 s
                cadence = (crankPeriodDiff * 1024) / 2000;
                // E.g. a crank period delta of 1333 gives 1333 * 1024 / 2000 = 682, the same
                // 1/1024 s period that 90 rpm yields from 61440 / 90.
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                intent.putExtra("count", deltaCount);
                intent.putExtra("time", cadence);
                intent.putExtra("bd_id", mDbId);
                mContext.sendBroadcast(intent);

                // Torque rate per second less the stored zero offset, divided by slope / 10 and
                // multiplied by angular speed. E.g. torque delta 1000 over period 1333 with offset
                // 500 gives 1500.4 - 500 = 1000.4; slope 300 gives 33.35; 90.02 rpm gives 33.35 ×
                // 90.02 × π / 30 ≈ 314 W.
                calibratedTorque = ((((float) deltaTorque * 2000f) / (float) crankPeriodDiff) - calibrationOffset);
                float cadenceRpm = ((float) deltaCount * 60f * 2000f) / (float) crankPeriodDiff;
                ip = (int) (10f * calibratedTorque / (float) slope * cadenceRpm * 3.1415927f / 30f);
                intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
                intent.putExtra("count", 1);
                intent.putExtra("amount", ip);
                intent.putExtra("time", time);
                intent.putExtra("bd_id", mDbId);
                intent.putExtra("percent", percent);
				if ( effectValue != -1) {
					intent.putExtra("effect", effectValue);
				}
				mContext.sendBroadcast(intent);
				doCyclingDynamicsEvent(time);
			}

			if (debugWriter != null) {
				int instantCadence = 0;
				if (cadence != 0) {
					instantCadence = 61440 / cadence;
				}
				debugWriter.format(",%s,%s,%s,%s,%s,%s,%s,%s", deltaTorque, deltaCount, crankPeriodDiff, calibratedTorque, cadence, ip, instantCadence, sendStateData);
			}

		}
		if (debugWriter != null) {
			debugWriter.println();
		}

	}

	/**
	 * Broadcasts the cycling dynamics values seen so far.
	 */
	public void doCyclingDynamicsEvent(float time) {
		// Sent only once some dynamics page has been seen; each extra is added only when it holds
		// a received value, and the per-side arrays go out whole, so an unreceived side still
		// shows -1.
		if ((page20Seen) || (pageE2Seen) || (pageESeen[0]) || (pageESeen[1]) ) {
			Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CYCLING_DYNAMICS_EVENT");
			intent.putExtra("time", time);
			intent.putExtra("bd_id", mDbId);
			if (page20Seen) {
				if (torqueBarycenter >= 0) {
					intent.putExtra("torque_barycenter", torqueBarycenter);
				}
			}
			if (pageE2Seen) {
				if (rightPco != -128) {
					intent.putExtra("right_pco", rightPco);
				}
				if (leftPco != -128) {
					intent.putExtra("left_pco", leftPco);
				}
				if (riderPosition >= 0) {
					intent.putExtra("rider_pos", riderPosition);
				}
			}
			if ((pageESeen[0]) || (pageESeen[1])) {
				if ((startAngles[0] >= 0) || (startAngles[1] >= 0)) {
					intent.putExtra("start_angle", startAngles);
				}
				if ((endAngles[0] >= 0) || (endAngles[1] >= 0)) {
					intent.putExtra("end_angle", endAngles);
				}
				if ((startPeakAngles[0] >= 0) || (startPeakAngles[1] >= 0)) {
					intent.putExtra("start_peak_angle", startPeakAngles);
				}
				if ((endPeakAngles[0] >= 0) || (endPeakAngles[1] >= 0)) {
					intent.putExtra("end_peak_angle", endPeakAngles);
				}

				if ((dynamicsTorques[0] >= 0) || (dynamicsTorques[1] >= 0)) {
					intent.putExtra("dynamics_torque", dynamicsTorques);
				}
			}
			mContext.sendBroadcast(intent);
		}

	}

	/**
	 * Plugin baselines; -1 means no sample yet.
	 */
	protected long lastPluginPowerTime = -1L;
	protected long lastPluginCadenceTime = -1L;

	protected long lastPluginTorqueEventCount = -1L;
	protected long lastPluginWheelTicks = -1L;
	protected long lastPluginWheelPeriod = -1L;

	protected long lastPluginCtfEventCount = -1L;
	protected long lastPluginCtfTorqueTicks = -1L;
	protected long lastPluginCtfPeriod = -1L;
	protected long lastPluginCtfTimestamp = -1L;

	/**
	 * pluginPowerSeen turns off the raw CTF power path once the plugin delivers calculated power;
	 * pluginCadenceSeen makes calculated cadence win over instantaneous cadence.
	 */
	protected boolean pluginPowerSeen = false;
	protected boolean pluginCadenceSeen = false;

	/**
	 * Balance in the same form as page 16's percent, 255 meaning none, and an effectiveness word
	 * packed into the same four byte positions as the page 19 word, -1 meaning none.
	 */
	protected int pluginBalance = 255;
	protected int pluginEffectiveness = -1;

	/**
	 * Plugin version of the page 16 cadence accumulation, using the plugin's timestamps. The first
	 * call only stores its timestamp; a cadence of 0 or less emits nothing, yet the timestamp
	 * still advances, so that idle time never enters the remainder.
	 */
	public void doPluginCadence(long estTimestamp, int instantaneousCadence, String tag) {
		boolean sendStateData = false;
		int instant_period = 0;
		int outCadence = 0;
		if (lastPluginCadenceTime >= 0) {
			sendStateData = true;
		} else {
			lastPluginCadenceTime = estTimestamp;
		}
		if ((sendStateData) && (instantaneousCadence > 0)) {
			long deltaTime = estTimestamp - lastPluginCadenceTime;

			// crank period in 1/1024 s
			instant_period = 61440 / instantaneousCadence;
			int periodCount = (int) (cadenceRemainder + ((deltaTime * 1024) / 1000));
			cadenceRemainder = periodCount;
			outCadence = periodCount / instant_period;
			if (outCadence > 0) {
				int outTime = outCadence * instant_period;
				cadenceRemainder = periodCount - outTime;
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
				intent.putExtra("count", outCadence);
				intent.putExtra("time", outTime);
				intent.putExtra("bd_id", mDbId);
				mContext.sendBroadcast(intent);
			}
		}

		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_" + tag + "_CADENCE,%s,%s,%s,%s", estTimestamp, instantaneousCadence, instant_period, outCadence);
			debugWriter.println();
		}
		lastPluginCadenceTime = estTimestamp;
	}

	// Plugin call backs
	@Override
	public void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedCrankCadence) {
		// Marks calculated cadence as present, which stops onNewInstantaneousCadence from feeding
		// the same accumulator, then passes on the rpm truncated to an int.
		AntPluginsEvent();
		pluginCadenceSeen = true;
		doPluginCadence(estTimestamp, calculatedCrankCadence.intValue(), "C");
	}

	@Override
	public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
		// Each plugin power value is sent as one event over the seconds since the previous
		// callback; the first callback only stores the time, and non-positive power is not sent.
		// The first broadcast sets pluginPowerSeen, which stops onNewRawCtfData from computing
		// power.
		AntPluginsEvent();
		float time = 0; /* In seconds */
		boolean sendStateData = false;
		int newPower = calculatedPower.intValue();
		if (lastPluginPowerTime > 0) {
			time = (float) (estTimestamp - lastPluginPowerTime) / 1000;
			sendStateData = true;
		} else {
			lastPluginPowerTime = estTimestamp;
		}
		if ((sendStateData) && (newPower > 0)) {
			pluginPowerSeen = true;
			Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
			intent.putExtra("count", 1);
			intent.putExtra("amount", newPower);
			intent.putExtra("time", time);
			intent.putExtra("bd_id", mDbId);
			intent.putExtra("percent", pluginBalance);
			if ( pluginEffectiveness != -1) {
				intent.putExtra("effect", pluginEffectiveness);
			}
			mContext.sendBroadcast(intent);
			LOG.trace("Ch({}) onNewCalculatedPower ts :{} ipower :{} time :{}", channelNumber, estTimestamp, newPower, time);
			doCyclingDynamicsEvent(time);
		}
		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_POWER,%s,%s", estTimestamp, newPower);
			debugWriter.println();
		}
		lastPluginPowerTime = estTimestamp;
	}

	@Override
	public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
		// Maps plugin calibration messages onto the same broadcast as raw page 1: success, fail
		// and CTF zero offset finish a calibration, CTF acknowledgements are ignored. A CTF offset
		// also replaces and persists calibrationOffset, and repeats are suppressed against
		// calibrationResult as for the manual zero success page.
		boolean responseStatus = false;
		boolean finished = false;
		int result = -1;
		LOG.info("onNewCalibrationMessage ts :{} calData :{} ctfOffset :{} calibrationId :{}", estTimestamp, calibrationMessage.calibrationData, calibrationMessage.ctfOffset,
				calibrationMessage.calibrationId);

		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_onNewCalibrationMessage,%s,%s,%s,%s", estTimestamp, calibrationMessage.calibrationData, calibrationMessage.ctfOffset,
					calibrationMessage.calibrationId);
			debugWriter.println();
		}
		synchronized (this) {
			if (calibrationMessage.calibrationData != null) {
				// Result is -1 when the message carries no calibration data.
				result = calibrationMessage.calibrationData;
			} else {
				result = -1;
			}
			switch (calibrationMessage.calibrationId) {
			case GENERAL_CALIBRATION_SUCCESS: {
				finished = true;
				responseStatus = true;
				break;
			}
			case GENERAL_CALIBRATION_FAIL: {
				finished = true;
				responseStatus = false;
				break;
			}
			case CTF_ZERO_OFFSET: {
				if (calibrationMessage.ctfOffset != null) {
					result = calibrationMessage.ctfOffset;
					LOG.info("Power Calibration saving CTF offset :{}", result);
					calibrationOffset = result;
					mExtraInt = result;
					SaveStateToUri();
				}
				finished = true;
				responseStatus = true;
				break;
			}
			case CTF_SLOPE_ACK:
			case CTF_SERIAL_NUMBER_ACK:
			case CTF_MESSAGE: {
				LOG.info("Power ignoring response :{}", result);
				break;
			}
			default: {
				LOG.warn("bad calibrationId :{}", calibrationMessage.calibrationId);
				break;
			}
			}

			if (finished) {
				if ( calibrationState != 0 ) {
					if ((calibrationResult == result) && (calibrationState != 0)) {
						// Do not send data intent as we may not have tx'd yet
						LOG.info("Not sending data intent");
					} else {
						// Narrowed to short for the result code.
						calibrationResult = (short) result;
						calibrationState = 3;

						Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
						intent.putExtra("result", responseStatus);
						intent.putExtra("result_code", calibrationResult);
						intent.putExtra("bd_id", mDbId);
						mContext.sendBroadcast(intent);
						LOG.info("Sending data intent");
					}
				}

			}

		}

	}

	@Override
	public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadence) {
		AntPluginsEvent();
		// Instantaneous cadence is used only until calculated cadence has been seen.
		if (!pluginCadenceSeen) {
			doPluginCadence(estTimestamp, instantaneousCadence, "I");
		}

	}

	@Override
	public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType, BigDecimal timeStamp, BigDecimal measurementValue) {
		LOG.info("onNewMeasurementOutputData ts :{} data_types :{} val_ts :{} val :{}", estTimestamp, numOfDataTypes, timeStamp, measurementValue);

		if (debugWriter != null) {
			debugWriter.format("onNewMeasurementOutputData,%s,%s,%s,%s", estTimestamp, numOfDataTypes, timeStamp, measurementValue);
			debugWriter.println();
		}

	}

	@Override
	public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedal, int pedalPowerPercentage) {
		// Right pedal values become 100 minus the percentage, matching page 16's handling of bit
		// 7; e.g. 52 on the right gives 48.
		AntPluginsEvent();
		if (rightPedal) {
			pluginBalance = 100 - pedalPowerPercentage;
		} else {
			pluginBalance = pedalPowerPercentage;
		}
		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_BALANCE,%s,%s,%s", estTimestamp, pedalPowerPercentage, pluginBalance);
			debugWriter.println();
		}
	}

	@Override
	public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport, BigDecimal leftPedalSmoothness,
			BigDecimal rightPedalSmoothness) {
		// Plugin percentages become half-percent units, e.g. 75.0 gives 150, and negatives become
		// 0xff. Left goes into bits 16 to 23 and right into 24 to 31, or 0xfe fills the top byte
		// when separate support is false; the low 16 bits from torque effectiveness are kept.
		AntPluginsEvent();
		int left, right;
		left = (int) ((leftPedalSmoothness.floatValue() / 0.5f));
		right = (int) ((rightPedalSmoothness.floatValue() / 0.5f));

		if (separatePedalSmoothnessSupport) {
			if (left < 0) {
				left = 0xff;
			}
			if (right < 0) {
				right = 0xff;
			}
			pluginEffectiveness = (pluginEffectiveness & 0xffff) | ((left & 0xff) << 16) | ((right & 0xff) << 24);
		} else {
			if (left < 0) {
				left = 0xff;
			}
			pluginEffectiveness = (pluginEffectiveness & 0xffff) | ((left & 0xff) << 16) | 0xfe << 24;
		}
		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_SMOOTHNESS,%s,%s,%s,%x", estTimestamp, left, right, pluginEffectiveness);
			debugWriter.println();
		}
	}

	@Override
	public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount, BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp) {
		// Computes CTF power from raw plugin data only while the plugin has not delivered
		// calculated power.
		if (!pluginPowerSeen) {
			// Slope scaled by ten and timestamp seconds scaled by 2000, so the formula below works
			// in the same units as page 32.
			int slopeTenths = instantaneousSlope.movePointRight(1).intValue();
			long ctfPeriod = (long) (2000 * accumulatedTimeStamp.doubleValue());
			long thisTime = SystemClock.elapsedRealtime();

			boolean sendStateData = false;
			// The first call records baselines and slope and sends nothing.
			if (lastPluginCtfEventCount < 0) {
				lastPluginCtfEventCount = ctfUpdateEventCount;
				lastPluginCtfTorqueTicks = accumulatedTorqueTicksStamp;
				lastPluginCtfPeriod = ctfPeriod;
				lastPluginCtfTimestamp = thisTime;
				slope = slopeTenths;
				setExtraStringParam("slope", ""+slope);
			} else {
				sendStateData = true;
			}

			if (debugWriter != null) {
				debugWriter.format("BPOWER_PLUGIN_CTF,%s,%s,%s,%s,%s", thisTime, ctfUpdateEventCount, slopeTenths, accumulatedTorqueTicksStamp, ctfPeriod);
			}

			// As with page 32, each CTF update clears the offset sample accumulators.
			ctfCount = 0;
			ctfSum = 0;
			ctfLastValue = -999999;

			if (lastPluginCtfEventCount != ctfUpdateEventCount) {
				int deltaTorque = (int) (accumulatedTorqueTicksStamp - lastPluginCtfTorqueTicks);
				lastPluginCtfTorqueTicks = accumulatedTorqueTicksStamp;

				int deltaCount = (int) (ctfUpdateEventCount - lastPluginCtfEventCount);
				lastPluginCtfEventCount = ctfUpdateEventCount;

				long deltaTime = thisTime - lastPluginCtfTimestamp;
				lastPluginCtfTimestamp = thisTime;
				float time = (float) deltaTime / 1000;

				int crankPeriodDiff = (int) (ctfPeriod - lastPluginCtfPeriod);
				lastPluginCtfPeriod = ctfPeriod;

				// Same limits as page 32: more than 20 events or a zero period delta drop the
				// update.
				if (deltaCount > 128) {
					LOG.warn("BPOWER_PLUGIN_CTF input count discontinuity got :" + deltaCount);
					sendStateData = false;
				}

				if (crankPeriodDiff == 0) {
					LOG.trace("BPOWER_PLUGIN_CTF input crankPeriodDiff 0");
					sendStateData = false;
				}

				if (deltaCount > 20) {
					LOG.warn("BPOWER_PLUGIN_CTF countDiff too extreme at :" + deltaCount);
					sendStateData = false;
				}
				int ip = 0;
				float calibratedTorque = 0;
				float torque = 0;
				float cadenceRpm = 0;
				if (sendStateData) {

					calibratedTorque = ((((float) deltaTorque * 2000f) / (float) crankPeriodDiff) - calibrationOffset);

					// slopeTenths is the slope × 10, so this matches the 10 × torque / slope term of
					// page 32.
					torque = (calibratedTorque * 10f) / (float) slopeTenths;

					cadenceRpm = ((float) deltaCount * 60f * 2000f) / (float) crankPeriodDiff;

					ip = (int) (torque * cadenceRpm * 3.1415927f / 30f);

					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
					intent.putExtra("count", 1);
					intent.putExtra("amount", ip);
					intent.putExtra("time", time);
					intent.putExtra("bd_id", mDbId);
					intent.putExtra("percent", percent);
					if ( effectValue != -1) {
						intent.putExtra("effect", effectValue);
					}
					mContext.sendBroadcast(intent);
					doCyclingDynamicsEvent(time);
				}
				if (debugWriter != null) {
					debugWriter.format(",%s,%s,%s,%s,%s,%s,%s,%s,%s", deltaTorque, deltaCount, crankPeriodDiff, calibratedTorque, calibrationOffset, torque, cadenceRpm, ip, sendStateData);
				}

			}

			if (debugWriter != null) {
				debugWriter.println();
			}
		}
	}

	@Override
	public void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod,
			BigDecimal accumulatedWheelTorque) {
		// Plugin wheel data: accumulated period seconds are scaled by 2048 before deltas are
		// taken. The first call only baselines; later, speed is sent only when revolutions, events
		// and period all increased, using the page 17 formula, e.g. 2048 period units, 1
		// revolution and 1 event give 1024.
		AntPluginsEvent();
		int countDiff;
		int revsDiff;
		int periodDiff;
		boolean sendSpeed = false;
		// The wheel period is scaled by 2048 to whole units before taking deltas.
		long wheelPeriod = (long) (2048 * accumulatedWheelPeriod.doubleValue());
		if (lastPluginTorqueEventCount > 0) {
			sendSpeed = true;
		} else {
			lastPluginTorqueEventCount = wheelTorqueUpdateEventCount;
			lastPluginWheelTicks = accumulatedWheelTicks;
			lastPluginWheelPeriod = wheelPeriod;
		}

		if (sendSpeed) {
			countDiff = (int) (wheelTorqueUpdateEventCount - lastPluginTorqueEventCount);
			revsDiff = (int) (accumulatedWheelTicks - lastPluginWheelTicks);
			periodDiff = (int) (wheelPeriod - lastPluginWheelPeriod);
			if ((revsDiff > 0) && (countDiff > 0) && (periodDiff > 0)) {
				Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
				intent.putExtra("count", revsDiff);
				intent.putExtra("time", periodDiff * revsDiff / (countDiff * 2));
				intent.putExtra("bd_id", mDbId);
				mContext.sendBroadcast(intent);
			}
			// Baselines advance even when the deltas were rejected.
			lastPluginTorqueEventCount = wheelTorqueUpdateEventCount;
			lastPluginWheelTicks = accumulatedWheelTicks;
			lastPluginWheelPeriod = wheelPeriod;

			if (debugWriter != null) {
				debugWriter.format("BPOWER_PLUGIN_SPEED,%s,%s,%s,%s", estTimestamp, lastPluginTorqueEventCount, lastPluginWheelTicks, lastPluginWheelPeriod);
				debugWriter.println();
			}

		}
	}

	@Override
	public void onNewRequestFinished(RequestStatus requestStatus) {
		LOG.info("onNewRequestFinished got :{}", requestStatus);
		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_onNewRequestFinished,%s", requestStatus);
			debugWriter.println();
		}

	}

	@Override
	public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness,
			BigDecimal rightTorqueEffectiveness) {
		AntPluginsEvent();
		int left, right;
		// Torque effectiveness in half-percent units with negatives as 0xff, packed into the low
		// 16 bits, left in the low byte and right above it, while the smoothness bytes are kept.
		left = (int) ((leftTorqueEffectiveness.floatValue() / 0.5f));
		right = (int) ((rightTorqueEffectiveness.floatValue() / 0.5f));
		if (left < 0) {
			left = 0xff;
		}
		if (right < 0) {
			right = 0xff;
		}
		pluginEffectiveness = (pluginEffectiveness & 0xffff0000) | (left & 0xff) | ((right & 0xff) << 8);
		if (debugWriter != null) {
			debugWriter.format("BPOWER_PLUGIN_EFFECTIVNESS,%s,%s,%s,%x", estTimestamp, left, right, pluginEffectiveness);
			debugWriter.println();
		}

	}

	/**
	 * Resets plugin baselines to their -1 sentinels and balance and effectiveness to their none
	 * values, so the next callbacks start fresh.
	 */
	protected void pluginsInit() {
		pluginCadenceSeen = false;
		pluginPowerSeen = false;
		pluginBalance = 0xff;
		pluginEffectiveness = -1;
		lastPluginPowerTime = -1;
		lastPluginCadenceTime = -1;

		lastPluginTorqueEventCount = -1;
		lastPluginWheelTicks = -1;
		lastPluginWheelPeriod = -1;

		lastPluginCtfEventCount = -1;
		lastPluginCtfTorqueTicks = -1;
		lastPluginCtfPeriod = -1;
		lastPluginCtfTimestamp = -1;
	}

	@Override
	public void preCloseChannel() {
		// Before an 8 Hz channel closes, asks the sensor to return to 4 Hz and sets closing so the
		// capabilities reply cannot request 8 Hz again.
		if ( (period == 4091) && (in8HzMode) ) {
			closing = true;
			request4HzMode();
		}
	}

	/**
	 * Queues the 4 Hz set request only when calibration is idle; unlike the other request helpers
	 * it has no retry limit.
	 */
	protected void request4HzMode() {
		synchronized (this) {
			if ( calibrationState == 0 ) {
				LOG.info("Setting sensor into 4Hz mode");
	            in8HzMode = false;
	            postAlternativeCalibration(6, 0xfffefffc, false);
			} else {
				LOG.warn("request4HzMode mCalibrationState not idle but {}", calibrationState);
			}
		}
	}

	/**
	 * Queues the 8 Hz set request while calibration is idle, at most retries8Hz times; in8HzMode
	 * is set before the write is sent, and txCompleteHandler's type 6 case checks for this same
	 * value to reopen the channel.
	 */
	protected void request8HzMode() {
		synchronized (this) {
			if ( calibrationState == 0 ) {
				if (retries8Hz > 0) {
	                LOG.info("Setting sensor into 8Hz mode retry count {}",retries8Hz);
	                retries8Hz--;
	                in8HzMode = true;
	                postAlternativeCalibration(6, 0xfffdfffc, false);
				}
			} else {
				LOG.warn("request8HzMode mCalibrationState not idle but {}", calibrationState);
			}
		}
	}

    /**
     * Without a device number the plugin scans asynchronously and doScanCtrlOpenPcc picks the
     * device; with one, access is requested for that device directly. Both paths report to
     * onResultReceived.
     */
    @Override
    protected void requestAccessToPcc() {
        if (mDevId == 0) {
            LOG.info("requestAccessToPcc starting requestAsyncScanController for BikePower");
            scanController = AntPlusBikePowerPcc.requestAsyncScanController(mContext, 0, this );
        } else {
            LOG.info("requestAccessToPcc starting requestAccess for BikePower devId :{}", getIntDevId());
            AntPlusBikePowerPcc.requestAccess(mContext, getIntDevId(), 0, this, this);
        }
    }

	/**
	 * Queues request type 3 with a fixed word while idle, at most advancedCaps1Retries times; page
	 * 16 calls it until advancedCapsSeen is set.
	 */
	protected void requestAdvancedCaps1() {
		synchronized (this) {
			if ( calibrationState == 0 ) {
				if (advancedCaps1Retries > 0) {
					LOG.info("Getting advanced caps 1 retry count {}",advancedCaps1Retries);
					advancedCaps1Retries--;
					postAlternativeCalibration(3, 0xff02fffd, false);
				}
			} else {
				LOG.warn("requestAdvancedCaps1 mCalibrationState not idle but {}", calibrationState);
			}
		}
	}

	/**
	 * Same as requestAdvancedCaps1 for the second capabilities; page 16 calls it at periods other
	 * than 8182 until advancedCaps2Seen is set.
	 */
	protected void requestAdvancedCaps2() {
		synchronized (this) {
			if ( calibrationState == 0 ) {
				if (advancedCaps2Retries > 0) {
					LOG.info("Getting advanced caps 2 retry count {}",advancedCaps2Retries);
					advancedCaps2Retries--;
					postAlternativeCalibration(3, 0xff02fffe, false);
				}
			} else {
				LOG.warn("requestAdvancedCaps2 mCalibrationState not idle but {}", calibrationState);
			}
		}
	}

	/**
	 * Builds the CD mode word: the low byte and bits 16 to 23 both hold cdModeValue with its low
	 * eight bits inverted, the rest filled from 0xff00ff00. E.g. mode 0x08 gives 0xF7 and a word
	 * of 0xFFF7FFF7; sendCalibrationRequest type 7 copies those two bytes into bytes 4 and 6 of
	 * its page.
	 */
	protected void requestCdMode() {
		synchronized (this) {
			if ( calibrationState == 0 ) {
				if (cdModeRetries > 0) {
					LOG.info("Setting sensor into CD mode {} retry count {}",cdModeValue,cdModeRetries);
					cdModeRetries--;
					int idata0 = cdModeValue ^ 0xff;
					int idata2 = idata0 << 16;
					int idata3 = 0xff00ff00;
					int data = idata3 | idata2 | idata0;
					postAlternativeCalibration(7, data, false);
				}
			} else {
				LOG.warn("requestCdMode mCalibrationState not idle but {}", calibrationState);
			}
		}
	}

	@Override
	protected boolean sendCalibrationRequest() {
		// Lays out the page for the current calibrationType and sends it through sendCalReq; types
		// without a case here go to the base class. The 1234 shift lets a reply equal to the last
		// broadcast result be reported again.
		boolean result = false;

		calibrationResult += 1234;
		switch (calibrationType) {
		case 0 : { // manual zero
			// In raw mode a manual zero page is sent and the CTF sample accumulators cleared; with
			// the plugin, its manual calibration is requested and state set to 1 here.
			if (bikePowerPcc == null) {
				byte[] manualCalData = { 0x01, (byte) 0xaa, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
				LOG.info("sendCalibrationRequest channel :" + channelNumber + " retry count :" + calibrationRetries);
				ctfSum = 0;
				ctfCount = 0;
				result = true;
				sendCalReq(manualCalData,"STANDARD_CALIBRATION");
			} else {
				LOG.info("sendCalibrationRequest requestManualCalibration");
				if ( bikePowerPcc.requestManualCalibration(this, this, this) ) {
					result = true;
					calibrationState = 1;
				} else {
					LOG.error("sendCalibrationRequest requestManualCalibration failed.");
					result = false;
				}
			}
			break;
		}
		case 1 : { // auto zero
			// The low byte of calibrationValue goes into byte 2, the byte page 1 reads the auto
			// zero status from.
			byte[] resetData = { 0x1, (byte) 0xab, (byte) (calibrationValue & 0xff), (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
			LOG.info("sendCalibrationRequest channel(av) :" + channelNumber + " retry count :" + calibrationRetries);
			result = true;
			sendCalReq(resetData,"SET_AUTO_ZERO");
			break;
		}
		// Slope goes big-endian into bytes 6 and 7, the order page 1 reads CTF values in.
		case 2 : { // SetSlope
			byte[] setSlopeData = { 0x01,
					                0x10, // slope page number
		                            0x02,
		                            (byte) 0xff, // Res
		                            (byte) 0xff, // Res
		                            (byte) 0xff, // Res
		                            (byte)((calibrationValue >>8) & 0xff), // Slope
		                            (byte) (calibrationValue & 0xff) };
			LOG.info("sendCalibrationRequest(slope) channel :" + channelNumber + " retry count :" + calibrationRetries);
			result = true;
			sendCalReq(setSlopeData,"SET_SLOPE");
			break;
		}
		// The crank length byte uses page 2's encoding, so 175 mm is sent as 130.
		case 4 : { // SetCrankLength
			byte[] setCrankData = { 0x02, 0x01, (byte) 0xff, (byte) 0xff, (byte) (calibrationValue & 0xff), 0, 0,
					(byte) 0xff };
			LOG.info("sendCalibrationRequest(set crank length) channel :" + channelNumber + " retry count :" + calibrationRetries);
			result = true;
			sendCalReq(setCrankData,"SET_CRANK_LENGTH");
			break;
		}
		// calibrationValue is split little-endian over bytes 4 to 7, e.g. 0x11223344 gives 44 33
		// 22 11.
		case 6 : { // set advanced capabilities
			byte[] setCapsData = { 0x02,
					                (byte) 0xfd,
					                (byte) 0xff, // Res
					                (byte) 0xff, // Res
					                (byte) (calibrationValue & 0xff),
					                (byte) ((calibrationValue >> 8) & 0xff),
					                (byte) ((calibrationValue >> 16) & 0xff),
					                (byte) ((calibrationValue >> 24) & 0xff) };
			LOG.info("sendCalibrationRequest(Advanced caps) channel :{} retry count :{} raw :{}", channelNumber, calibrationRetries,
					SensorBaseChannel.getRawString(setCapsData));
			result = true;
			sendCalReq(setCapsData,"SET_ADVANCED_CAPS");
			break;
		}
		case 7 : { // setCdMode
			byte[] setCdModeData = { 2, (byte) 0xfe,
					                (byte) 0xff, // Res
					                (byte) 0xff, // Res
					                (byte) (calibrationValue & 0xff), // local mask
					                (byte) 0xff,
					                (byte) ((calibrationValue >>16) & 0xff),
					                (byte) 0xff };

			LOG.info("sendCalibrationRequest(Advanced caps2) channel :{} retry count :{} raw :{}", channelNumber, calibrationRetries,
					SensorBaseChannel.getRawString(setCdModeData));
			result = true;
			sendCalReq(setCdModeData,"SET_ADVANCED_CAPS2");
			break;
		}
		default: {
			result =  super.sendCalibrationRequest();
		}
		}


		return result;
	}

	@Override
	protected void txCompleteHandler() {
		// Runs after a request's transmission completes and picks the next state by
		// calibrationType; nothing happens while calibration is idle.
		boolean reSend = false;
		synchronized (this) {

			if ( calibrationState != 0 ) {
				switch (calibrationType) {
				case 2: { // slope set, report success
					calibrationState = 0;
					Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
					intent.putExtra("result", true);
					// A slope write is reported as a success as soon as it is sent, with the slope
					// as result code.
					intent.putExtra("result_code",(short)calibrationValue);
					intent.putExtra("bd_id", mDbId);
					mContext.sendBroadcast(intent);

					break;
				}
				case 3: { // Get Page sent
					calibrationState = 0;
					LOG.trace("txCompleteHandler GET_PAGE");
					break;
				}
				// A crank length write is followed by a read: the type becomes 3 with a fixed
				// request word, and the request is sent again after the lock is released.
				case 4: { // Set crank length, read it back
					calibrationType = 3;
					calibrationValue = 0xff02ff01;
					calibrationState = 0;
					reSend = true;
					break;
				}
				case 6: {
					calibrationState = 0;
					// Only the 8 Hz request value reopens the channel; any type 6 write then
					// forces the second capabilities to be read again with fresh retries.
					if (calibrationValue == 0xfffdfffc) {
						// 8Hz mode was requested, reopen the channel at 8Hz
						LOG.trace("txCompleteHandler setting 8Hz mode");
						Recive8HzMode();
					}
					calibrationState = 0;
					advancedCaps2Seen = false; // to prompt a read of Advanced caps 2
					advancedCaps2Retries = 10; // reset read retries
					LOG.info("txCompleteHandler SET_ADVANCED_CAPS2.  Re_requesting to check change.");
					break;
				}
				// After a CD mode write the second capabilities are read again to confirm the
				// change.
				case 7: {
					calibrationState = 0;
					advancedCaps2Seen = false; // to prompt a read of Advanced caps 2
					advancedCaps2Retries = 10; // reset read retries
					LOG.info("txCompleteHandler SET_ADVANCED_CAPS2.  Re_requesting to check change.");
					break;
				}
				// Any other type ends in state 2.
				default: {
					calibrationState = 2;
					break;
				}
				}
			}
		}
		if (reSend) {
			sendCalibrationRequest();
		}

	}

	@Override
	public void onResultReceived( AntPlusBikePowerPcc pcc, RequestAccessResult resultCode, DeviceState initialDeviceState) {
		// A null pcc is logged as device -1; the pcc is stored as both the generic plugin handle
		// and the typed one before the base class handles the result.
		int devNum = -1;
		if ( pcc != null ) {
			devNum = pcc.getAntDeviceNumber();
		}
		LOG.debug("BPOW onResultReceived resultCode :{} initialDeviceState :{} DevId :{}", resultCode.name(), initialDeviceState.name(), devNum);
		pluginPcc = pcc;
		bikePowerPcc = pcc;
		doResultReceived(resultCode,initialDeviceState,devNum);
	}
	protected AntPlusBikePowerPcc bikePowerPcc = null;

	@Override
	protected void doSubscribe() {
		// Registers this object for every event it implements; bikePowerPcc must already have been
		// set by onResultReceived.
		LOG.debug("ch({}) BPOW doSubscribe for PowerEvent", channelNumber);

		bikePowerPcc.subscribeBatteryStatusEvent(this);
		bikePowerPcc.subscribeManufacturerIdentificationEvent(this);
		bikePowerPcc.subscribeProductInformationEvent(this);

		bikePowerPcc.subscribeCalculatedPowerEvent(this);
		bikePowerPcc.subscribeCalculatedCrankCadenceEvent(this);

		bikePowerPcc.subscribePedalPowerBalanceEvent(this);
		bikePowerPcc.subscribePedalSmoothnessEvent(this);

		bikePowerPcc.subscribeTorqueEffectivenessEvent(this);
		bikePowerPcc.subscribeRawWheelTorqueDataEvent(this);

		bikePowerPcc.subscribeInstantaneousCadenceEvent(this);
		bikePowerPcc.subscribeRawCtfDataEvent(this);

	}
	@Override
	protected void doPluginClose() {
		// Closes any scan, unsubscribes each event by passing null and releases access before
		// dropping both handles and marking the channel CLOSED; works with either handle absent.
		if ( scanController != null ) {
			LOG.trace("Ch({}) closeScanController", channelNumber);
			scanController.closeScanController();
		}
		scanController = null;
		if ( bikePowerPcc != null ) {
			LOG.trace("Ch({}) releaseAccess", channelNumber);
			bikePowerPcc.subscribeBatteryStatusEvent(null);
			bikePowerPcc.subscribeManufacturerIdentificationEvent(null);
			bikePowerPcc.subscribeProductInformationEvent(null);

			bikePowerPcc.subscribeCalculatedPowerEvent(null);
			bikePowerPcc.subscribeCalculatedCrankCadenceEvent(null);

			bikePowerPcc.subscribePedalPowerBalanceEvent(null);
			bikePowerPcc.subscribePedalSmoothnessEvent(null);

			bikePowerPcc.subscribeTorqueEffectivenessEvent(null);
			bikePowerPcc.subscribeRawWheelTorqueDataEvent(null);

			bikePowerPcc.subscribeInstantaneousCadenceEvent(null);
			bikePowerPcc.subscribeRawCtfDataEvent(null);

			bikePowerPcc.releaseAccess();
		}
		setmChannelState(SensorBase.ChannelStates.CLOSED);
		bikePowerPcc = null;
		pluginPcc = null;
	}

	@Override
	protected void doScanCtrlOpenPcc( AsyncScanController.AsyncScanResultDeviceInfo info ) {
		LOG.info("doScanCtrlOpenPcc {}"
				, dumpDeviceInfo(info));
		// Requests access to the scanned device; runtime failures are reported through antError
		// instead of propagating.
		try {
			scanController.requestDeviceAccess(info,this,this);
		} catch ( RuntimeException e ) {
			antError("BPOW doScanCtrlOpenPcc RuntimeException", e );
		}
	}
}
