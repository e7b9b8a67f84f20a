/*
 * Decodes an ANT+ heart rate monitor, either from raw channel pages (antDecodePage0/4/5/6/7) or
 * through the ANT+ plugin (onNewHeartRateData), and rebroadcasts beat counts, beat times in 1/1024
 * s and RR intervals as HR intents. Page 5 gives swim intervals, page 6 gives the supported and
 * enabled sport modes, and page 7 gives battery data. Battery, caps, sports mode and running
 * dynamics requests share one slot: calibrationState, calibrationType and calibrationValue. A zero
 * calibrationState means the slot is free. A request claims the slot and posts
 * delayedCalibrationRunnable; sendCalibrationRequest builds the message for the type, and
 * txCompleteHandler frees the slot. Each page 0 moves the handshake on: battery first, then caps,
 * then caps resends and the running dynamics test.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler for the hrm.
 *
 */
public class SensorHrm extends SensorOld implements AntPlusHeartRatePcc.IHeartRateDataReceiver, AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> {
	private static final Logger logger = LoggerFactory.getLogger(SensorHrm.class);

	/**
	 * Event time of the last counted beat as sent on page 0, a 16-bit value in 1/1024 s, kept as
	 * the base for the next difference.
	 */
	protected int lastEventTime;
	protected short lastEventCount;
	protected boolean hasFirstPage;
	protected AmountGenerator amountGenerator = null;
	/**
	 * Buffers reused for every HR broadcast that carries one RR interval or, on page 4 with two
	 * new beats, a pair.
	 */
	protected int[] rrIntervals = new int[1];
	protected int[] rrIntervalPair = new int[2];

	// Running dynamics frequencies indexed by the page 4 value, 0 = none
	static final int rdFrequencies[] = {
		0,
		3,
		39,
		75,
		61
	};

    /**
     * Set once a battery request has claimed the calibration slot, so page 0 goes on to caps
     * requests.
     */
    protected boolean batteryInfoRequested;
    protected boolean batteryStatusReceived;

    /**
     * Limits how many caps (page 6) requests page 0 sends before any caps arrive; Init resets it
     * to 10.
     */
    protected int capsRequestCountdown = 10;
    /**
     * Counted down on each page 0 after caps arrive; sendCaps sets it to 100, so caps are
     * rebroadcast about every 100 pages.
     */
    protected int capsResendCountdown;
    protected boolean capsRequested;
    protected boolean capsReceived;
    protected int supportedModes;  // Bit mapped, see getFeaturesString
    protected int enabledModes;    // Bit mapped, see getFeaturesString

    // Support Running dynamic data
    protected int rdFrequency; // our rd frequency 0 = not supporting RD 3=ch1 39=ch2 75=ch3 61=ch4
    /**
     * When true, the next page 4 with a non-zero frequency starts the running dynamics channel.
     */
    protected boolean rdSetPending; // set running dynamics was requested
    /**
     * Passed to startRDChannel; set by txCompleteHandler when a set or test is acknowledged before
     * the channel has started.
     */
    protected boolean rdSessionLeader;
    protected boolean rdChannelStarted;
    /**
     * Counts page 4 reports of index 0 while the RD channel is started; at 4 the set request is
     * sent again.
     */
    protected int rdDroppingCount;
    /**
     * Throttles the "RD capable" caps broadcast from page 4 to once per 100 pages.
     */
    protected int capsIndicateCountdown;
	/**
	 * rdTestDone becomes true once sendCaps gets a test request into the slot; rdTestCountdown
	 * bounds the retries from page 0 while no frequency is known.
	 */
	protected boolean rdTestDone = false;
	protected int rdTestCountdown = 10;

	/**
	 * A sports mode request made before caps are known is saved in savedSportsMode and marked
	 * pending. Page 6 replays it with sportsModeInProgress set.
	 */
	protected boolean sportsModePending;
	protected boolean sportsModeInProgress;
	protected int savedSportsMode;

	/**
	 * Plugin handles: scanController is set only when scanning for any device; hrPcc is set by
	 * onResultReceived.
	 */
	protected AsyncScanController<AntPlusHeartRatePcc> scanController;
	protected AntPlusHeartRatePcc hrPcc = null;

    /**
     * Constructor.
     * @param aService
     */
    public SensorHrm(Context aService) {
    	super(aService);
		// Puts every decoding and handshake field in its start state.
		Init();
    }

    /**
     * Initialize the members of this sensor.
     */
    public void Init() {
		// OK if plugin is enabled and installed
		setmWantPlugin( AntPlusManApplication.pluginsInstalled && AntPlusManApplication.pluginsEnabled);
        // Plugin setup runs only when the plugins are installed and enabled.
        if (ismUseingPlugin()) {
            initPlugin();
        }
		setmPeriod((short) 8070);
		setmType((short) 120);
		lastEventTime = 0;
		lastEventCount = 0;
		// With no first page, the next page 0 only seeds the base values and broadcasts nothing.
		hasFirstPage = false;

		// When enabled, the generator's counts replace the measured beat counts in both decode
		// paths.
		if (AntPlusManApplication.amountGenEnabled) {
			amountGenerator = new AmountGenerator();
		} else {
			amountGenerator = null;
		}

		// Logs raw HRM pages only when a shared log writer exists and HRM logging is on.
		if ((AntPlusMan.logWriter != null) && AntPlusManApplication.logHrm){
			debugWriter = AntPlusMan.logWriter;
		} else {
			debugWriter = null;
		}

        // Resetting these restarts the page 0 handshake from the battery request.
        capsRequestCountdown = 10;
		batteryInfoRequested = false;
		batteryStatusReceived = false;
        capsRequested = false;
        capsReceived = false;
        capsResendCountdown = 0;
        supportedModes = 0;
        enabledModes = 0;
        rdFrequency = 0;
        rdSetPending = false;
        rdChannelStarted = false;
        rdSessionLeader = false;
        rdDroppingCount = 0;
        capsIndicateCountdown = 0;
		rdTestCountdown = 10;
		rdTestDone = false;

		sportsModePending = false;
		sportsModeInProgress = false;
		savedSportsMode = 0;
	}

	@SuppressWarnings("resource")
	public boolean RdTest() {
		boolean tDidSend = false;
		// Locked so two requesters can't both see the slot free and claim it.
		synchronized (this) {
			if (calibrationState == 0) {
				logger.info("ch({}) HRM testing RD capable countdown {}", channelNumber, rdTestCountdown);
				calibrationRetries = 4;
				calibrationType = 52;
				calibrationValue = 0;
				calibrationBroadcast = false;
				// A non-zero state marks the slot busy until txCompleteHandler or
				// sendCalibrationRequest sets it back to 0.
				calibrationState = 4;
				antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 0l);
				tDidSend = true;
			} else {
				logger.warn("ch({}) HRM test RD capable already busy. state {}", channelNumber, calibrationState);
			}
		}
		return tDidSend;
	}
	
	/**
	 * Sends a battery get status request to the HRM channel.
	 * @return true on succes false on fail.
	 */
	@SuppressWarnings("resource")
	public boolean RequestBatInfo() {
		boolean tDidSend = false;
		synchronized (this) {
			if (calibrationState == 0) {
				logger.info("ch({}) HRM requesting battery info.", channelNumber);
				calibrationRetries = 4;
            	calibrationType = 3;
				calibrationValue = 0xFF07FFFF;
        		calibrationBroadcast = false;
        		calibrationState = 4;
        		antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 10l);
				tDidSend = true;
			} else {
				logger.warn("ch({}) HRM requesting battery info already busy.", channelNumber);
			}
		}
		// Returns false when there is no channel, even if the request was posted above. Page 0
		// then sees false and asks again.
		if (antChannel == null) {
			logger.warn("ch({}) HRM mAntChannel null.",channelNumber);
			tDidSend = false;
		}
		return tDidSend;
	}
	
	/**
	 * Sends a caps get status request to the HRM channel.
	 * @return true on success. false on fail.
	 */
	@SuppressWarnings("resource")
	public boolean RequestCaps() {
		boolean tDidSend = false;
		synchronized (this) {
			if (calibrationState == 0) {
				logger.info("ch({}) HRM requesting caps countdown {}", channelNumber, capsRequestCountdown);
				calibrationRetries = 4;
            	calibrationType = 3;
				calibrationValue = 0xFF06FFFF;
        		calibrationBroadcast = false;
        		calibrationState = 4;
        		antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 0l);
				tDidSend = true;
			} else {
				logger.warn("ch({}) HRM requesting caps already busy. state {}", channelNumber, calibrationState);
			}
		}
		return tDidSend;
	}

	@Override
    public void antDecodePage0(byte[] msg) {
		int tPage = msg[0] & 0x7F;
    	int tPreviousEventTime = (msg[2] & 0xff) | ((msg[3] & 0xff) << 8);
    	int tCurrentEventTime =  (msg[4] & 0xff) | ((msg[5] & 0xff) << 8);
    	short tNewCount = (short)(msg[6] & 0xff);
		short tHr = (short)(msg[7] & 0xff);
		boolean tGood = true;
		// On the first page this sets the base values. The count then matches, so the difference
		// block below is skipped.
		if (!hasFirstPage) {
			lastEventTime = tCurrentEventTime;
			lastEventCount = tNewCount;
			hasFirstPage = true;
			tGood = false;
		}
    	
		if (debugWriter != null) {
			debugWriter.format("HRM,%s,%s,%s,%s,%s",SystemClock.elapsedRealtime(),SensorBaseChannel.getRawString(msg),
					
					tCurrentEventTime,tNewCount,tHr);
		}

    	// A repeated count means no new beat, so nothing is broadcast and the base values stay as
    	// they are.
    	if (lastEventCount != tNewCount) {
    		
			int tEventTime = tCurrentEventTime - lastEventTime;
			
			/* time has wrapped around */
			if (lastEventTime > tCurrentEventTime) {
				tEventTime = (tEventTime+0x10000);
			}
			
			int tEventCount = tNewCount - lastEventCount;
			// The count is one byte. Last 250 and new 2 gives -248 + 256 = 8 beats.
			if (lastEventCount > tNewCount) {
				tEventCount = (tEventCount+0x100);
			}

			// The generator's count replaces the measured one, and the time follows from the rate.
			// Count 1 at 60 bpm gives 60*1024/60 = 1024. A generator count of 0 gives time 0,
			// which the check below rejects.
			if ((amountGenerator != null) && (tHr != 0)) {
				tEventCount = amountGenerator.update(tHr);
				tEventTime = (60*1024*tEventCount)/tHr;
			}
			
			if (tEventCount > 512) {
				tGood = false;  
    			logger.warn("HR input count discontinuity got :{}", tEventCount);
    		}
    		if (tEventTime == 0) {
				tGood = false;  
    			logger.warn("HR input TimeDiff 0");
    		}
			if (tGood) {
				Intent tIntent = new Intent("com.welmelio.android.IpAntMan.event.HR");
				tIntent.putExtra("count", tEventCount);
				tIntent.putExtra("time", tEventTime);
				tIntent.putExtra("amount", (int)tHr);
				tIntent.putExtra("bd_id", mDbId);
				// One beat: the whole difference is the RR interval. Two beats on page 4: the
				// previous event time splits it into prev - last and current - prev, each
				// wrap-corrected. More beats on page 4: only the newest interval. Otherwise no rr
				// extra.
				if (tEventCount == 1) {
					rrIntervals[0] = tEventTime;
					tIntent.putExtra("rr", rrIntervals);
				} else if ((tEventCount == 2) && (tPage == 4)) {
					int tTemp = tCurrentEventTime - tPreviousEventTime;
					if (tPreviousEventTime > tCurrentEventTime) {
						tTemp += 65536;
					}
					rrIntervalPair[1] = tTemp;
					tTemp = tPreviousEventTime - lastEventTime;
					if (lastEventTime > tPreviousEventTime) {
						tTemp += 65536;
					}
					rrIntervalPair[0] = tTemp;
					tIntent.putExtra("rr", rrIntervalPair);
				} else if (tPage == 4) {
					int tTemp = tCurrentEventTime - tPreviousEventTime;
					if (tPreviousEventTime > tCurrentEventTime) {
						tTemp += 65536;
					}
					rrIntervals[0] = tTemp;
					tIntent.putExtra("rr", rrIntervals);
				}
				mContext.sendBroadcast(tIntent);
			}
    		// The base values move forward even for rejected data, so the next difference starts
    		// from this page.
    		lastEventTime = tCurrentEventTime;
    		lastEventCount = tNewCount;
			if (debugWriter != null) {
				debugWriter.format(",%s,%s,%s",tEventTime,tEventCount,tGood);
			}
    	}
		if (debugWriter != null) {
			debugWriter.println();
		}
		// The handshake runs only in the EXT page state with the slot free. Each page 0 makes at
		// most one request.
		if ( (pageState == OldStatePage.EXT) && (calibrationState == 0) ) {
			// The battery request comes first. If it fails (slot busy or no channel), it is tried
			// again on the next page 0.
			if (!batteryInfoRequested) {
				batteryInfoRequested = RequestBatInfo();
			} else {
				if (!capsReceived) {
					// The countdown drops on every try, whether or not RequestCaps got the slot.
					if (capsRequestCountdown > 0) {
						capsRequested = RequestCaps();
						capsRequestCountdown--;
					}
				} else {
					capsResendCountdown--;
					if (capsResendCountdown<=0) {
						sendCaps();
					}
					if (rdFrequency == 0) { // retry the rd test a few times.
						if (rdTestCountdown>0) {
							rdTestCountdown--;
							RdTest();
						}
					}
				}
			}
		}
	}
	
	@Override
    public void antDecodePage4(byte msg[]) {
    	int tIndex = msg[1] & 0xff;
		if (tIndex < 5) { 
	        if ((rdFrequency != rdFrequencies[tIndex])) {
	        	logger.info("Decode page 4 setting new RD Freq was {} now {} index {} mRdDroppingCount {}", rdFrequency, rdFrequencies[tIndex],tIndex,rdDroppingCount);
	        	// While the channel runs, index 0 counts as a drop. After 4 drops with the slot
	        	// free, set running dynamics is sent again at the current frequency; it passes
	        	// sendCalibrationRequest's frequency check because the value equals rdFrequency.
	        	if (rdChannelStarted && (tIndex == 0)) { // we need to redo the channel just incase
        			rdDroppingCount++;
	        		if ((rdDroppingCount >= 4) && (calibrationState == 0)) {
						calibrationRetries = 4;
						calibrationType = 51;
						calibrationValue = rdFrequency;
						calibrationBroadcast = false;
						synchronized (this) {
							calibrationState = 4;
						}
						antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 10l);
						rdDroppingCount = 0;
	        		}
	        		// Points tIndex back at the current frequency so the assignment below keeps
	        		// it. Example: rdFrequency 39 finds index 2, so 39 is kept.
	        		for (int i = 0;i < rdFrequencies.length;i++) {
	        			if (rdFrequencies[i] == rdFrequency) {
	        				tIndex = i;
	        			}
	        		}
	        	} else {
	        		rdDroppingCount = 0;
	        	}
	        } else {
	        	if (rdDroppingCount >0) {
	        		logger.info("Decode page 4 setting new RD Freq was {} now {} index {} mRdDroppingCount {}", rdFrequency, rdFrequencies[tIndex],tIndex,rdDroppingCount);
	        		rdDroppingCount = 0;
	        	}
	        }
	        rdFrequency = rdFrequencies[tIndex];
	        if (rdFrequency != 0) {
		        if (rdSetPending) {
		        	// Starts the channel if it was never started, or if the manager has neither
		        	// requested nor activated a type 30 device with this id and frequency.
		        	if ( (!rdChannelStarted) || ( (!antPlusMan.isDeviceRequested(mDevId,30,rdFrequency))
		        			&& (!antPlusMan.isDeviceActive(mDevId,30,rdFrequency)) ) ) {
		            	startRDChannel(rdSessionLeader);
		            	rdChannelStarted = true;
		        	}
		        } else {
			        // With no set pending, a non-zero frequency only tells listeners, through
			        // sendCaps, that the sensor can do running dynamics.
			        capsIndicateCountdown--;
			        if (capsIndicateCountdown <= 0) {
			        	capsIndicateCountdown = 100;
			        	logger.info("Sending caps indicating RD Capable.");
			        	sendCaps();
			        }
		        }
	        }
		} else {
        	rdFrequency = 0; 
		}
    }

	@Override
    public void antDecodePage5(byte msg[]) {
		short ai = (short)(msg[1] & 0xff);
		short am = (short)(msg[2] & 0xff);
		short as = (short)(msg[3] & 0xff);
		boolean tGood = ((ai!=0)||(am!=0)||(as!=0));
		if (tGood) {
			Intent tIntent = new Intent("com.welmelio.android.IpAntMan.event.SWIM_INTERVAL");
			if (ai!=0) {
				tIntent.putExtra("i_average",(int)ai);
			}
			if (am!=0) {
				tIntent.putExtra("i_max",(int)am);
			}
			if (as!=0) {
				tIntent.putExtra("s_average",(int)as);
			}
			tIntent.putExtra("bd_id", mDbId);
			mContext.sendBroadcast(tIntent);
		}
		if (debugWriter != null) {
		    debugWriter.format("HRM_SI,%s,%s,%s,%s,%s",SystemClock.elapsedRealtime(),SensorBaseChannel.getRawString(msg),ai,am,as);
		    debugWriter.println();
		}
    }

	@Override
    public void antDecodePage6(byte msg[]) {
		// Byte 2 holds the supported modes and byte 3 the enabled modes, as the bit maps that
		// getFeaturesString names. Both are stored as sensor parameters and saved.
		supportedModes = 0;
		enabledModes = 0;
		supportedModes = msg[2] & 0xff;
    	enabledModes = msg[3] & 0xff;
    	setExtraStringParam("HRM_features_supported", getFeaturesString(supportedModes));
    	setExtraStringParam("HRM_mode_enabled", getFeaturesString(enabledModes));
    	doSave();
    	// capsReceived is still false on the first page 6, so caps are broadcast at once. It is
    	// set afterwards, which switches page 0 from requesting caps to resending them.
    	if (!capsReceived) {
    		logger.info("HRM_CAPS supported: {} enabled: {}", getFeaturesString(supportedModes), getFeaturesString(enabledModes));
    		sendCaps();
    	} 
    	if (debugWriter != null) {
		    debugWriter.format("HRM_CAPS,%s,%s,%s,%s,'%s','%s'",SystemClock.elapsedRealtime(),SensorBaseChannel.getRawString(msg),supportedModes,enabledModes,getFeaturesString(supportedModes),getFeaturesString(enabledModes));
		    debugWriter.println();
		}
    	capsReceived = true;
		// Replays a sports mode request that waited for caps. sportsModeInProgress makes
		// sendCalibrationRequest check and send it this time instead of asking for caps again.
		if (sportsModePending) {
			logger.info("HRM_CAPS Going to do pending SET_SPORTS_MODE");
			sportsModePending = false;
			sportsModeInProgress = true;
			calibrationValue = savedSportsMode;
            calibrationType = 50;
            antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 0l);
		}
    }

	@Override
    public void antDecodePage7(byte msg[]) {
		// Byte 1 is the battery level, byte 2 the fractional voltage and byte 3 the status byte;
		// doBatteryInfo interprets them.
		int batteryLevel = msg[1] & 0xff;
		int fractionalVoltage = msg[2] & 0xff;
    	int statusByte = msg[3] & 0xff;
		doBatteryInfo(statusByte, batteryLevel, fractionalVoltage);
		batteryStatusReceived = true;
    }
    
    // Close plugin
	@Override
	protected void doPluginClose() {
		// The scan is stopped before access is released. All plugin references are cleared
		// afterwards, so a later open starts from requestAccessToPcc.
		if (scanController!=null) {
			logger.trace("Ch({}) closeScanController",channelNumber);
			scanController.closeScanController();
		}
		scanController = null;
		if (hrPcc != null) {
			logger.trace("Ch({}) releaseAccess",channelNumber);
			hrPcc.releaseAccess();
		}
		setmChannelState(SensorBase.ChannelStates.CLOSED);
		hrPcc = null;
    	pluginPcc = null;
	}

	@Override
	protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo device) {
		logger.info("doScanCtrlOpenPcc {}", dumpDeviceInfo(device));
		try {
			// This object receives the access result in onResultReceived. A RuntimeException from
			// the plugin is reported through antError instead of being thrown.
			scanController.requestDeviceAccess(device, this, this);
		} catch (RuntimeException e) {
			antError("HRM doScanCtrlOpenPcc RuntimeException", e);
		}		
	}

	@Override
	protected void doSubscribe() {
		logger.debug("ch({}) HRM doSubscribe for HeartRateDataEvent and HeartRateDataTimestampEvent",channelNumber);
		hrPcc.subscribeCumulativeOperatingTimeEvent(this);
		hrPcc.subscribeManufacturerAndSerialEvent(this);
		hrPcc.subscribeVersionAndModelEvent(this);
		hrPcc.subscribeHeartRateDataEvent(this);
		
	}

    /**
     * Names bits 0-2 as running, cycling and swimming, and any of bits 3-7 as bit_N, separated by
     * commas. Example: 0x05 gives "running,swimming", 0x0A gives "cycling,bit_3", and 0 gives an
     * empty string.
     */
    String getFeaturesString(int aFeatures){
        StringBuilder tFeatureS = new StringBuilder();
        boolean tComma = false;
        if ((aFeatures&0x01) != 0) {
	    	tFeatureS.append("running");
	    	tComma = true;
        }
        if ((aFeatures&0x02) != 0) {
        	if (tComma) {
            	tFeatureS.append(",");
        	}
	    	tFeatureS.append("cycling");
	    	tComma = true;
        }
        if ((aFeatures&0x04) != 0) {
        	if (tComma) {
            	tFeatureS.append(",");
        	}
	    	tFeatureS.append("swimming");
	    	tComma = true;
        }
        for (int tBit = 3;tBit<8;tBit++) {
        	if ((aFeatures&(1<<tBit)) != 0) {
            	if (tComma) {
                	tFeatureS.append(",");
            	}
            	tFeatureS.append("bit_");
            	tFeatureS.append(tBit);
    	    	tComma = true;
	        }
        }
        return tFeatureS.toString();
    }

	/**
	 * -1 means no plugin data yet. mHRLastDataValue holds the last beat event time in seconds and
	 * stays null until the first event.
	 */
	protected long mLastHeartBeatCount = -1L;
	protected int mCountDiff = 0;
	protected int mLastAmount = 0;
	protected BigDecimal mHRLastDataValue = null;
	
	@Override
	public void onNewHeartRateData(long aEstTimestamp,
			EnumSet<EventFlag> aEventFlags, int aComputedHeartRate,
			long aHeartBeatCount, BigDecimal aHeartBeatEventTime, AntPlusHeartRatePcc.DataState aDataState) {
	    AntPluginsEvent();
		// The seeded first call gives a difference of 0, and the null previous time means nothing
		// is broadcast.
		if (mLastHeartBeatCount == -1L) {
			mLastHeartBeatCount = aHeartBeatCount;
		}
		mLastAmount = aComputedHeartRate;
		mCountDiff = (int)(aHeartBeatCount - mLastHeartBeatCount);
		mLastHeartBeatCount = aHeartBeatCount;
		if ( (mHRLastDataValue != null)) {
			if (amountGenerator != null) {
				mCountDiff = amountGenerator.update(aComputedHeartRate);
			}
			if (mCountDiff > 0) {
				BigDecimal tDif = aHeartBeatEventTime.subtract(mHRLastDataValue);
				float tFtDiff = tDif.floatValue();
				// Example: 0.85 s gives 870.4, truncated to 870.
				int timeDiff = (int)(tFtDiff*1024.0f);
				if (amountGenerator != null) {
					// mLastAmount is not 0 here: the generator gives no count for a rate of 0.
					timeDiff = (60*1024*mCountDiff)/mLastAmount;
					logger.trace("mHrAmountGen mCountDiff :{} mComputedHr :{} timeDiff :{}", mCountDiff,mLastAmount,timeDiff);
				}
				if ((mCountDiff>0)&&(timeDiff>0)) {
            		logger.trace("HR_EVENT c :{} ft :{} td {} HR :{}", mCountDiff, tFtDiff, timeDiff, mLastAmount);
					Intent tIntent = new Intent("com.welmelio.android.IpAntMan.event.HR");
					tIntent.putExtra("count", mCountDiff);
					tIntent.putExtra("time", timeDiff);
					tIntent.putExtra("amount", mLastAmount);
					tIntent.putExtra("bd_id", mDbId);
					// Only single-beat events carry an RR interval here; multi-beat events are
					// sent without one.
					if (mCountDiff == 1) {
						rrIntervals[0] = timeDiff;
						tIntent.putExtra("rr", rrIntervals);
					}
					mContext.sendBroadcast(tIntent);
				}
				if (debugWriter != null) {
				    debugWriter.format("HR_PLUGIN,%s,%s,%s,%s",aEstTimestamp,mCountDiff,timeDiff,mLastAmount);
				    debugWriter.println();
				}
			}
		}
		mHRLastDataValue = aHeartBeatEventTime; 
	}
	
	@Override
	protected void requestAccessToPcc() {
		if (mDevId == 0) {
			logger.info("requestAccessToPcc starting requestAsyncScanController for HR ch({})",channelNumber);
			scanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, this);
		} else {
			logger.info("requestAccessToPcc starting requestAccess for HR devId :{}",getIntDevId());
		    AntPlusHeartRatePcc.requestAccess(mContext, getIntDevId(), 0, this, this);
		}		
	}

	@Override
	protected boolean sendCalibrationRequest() {
		logger.trace("RunningDynamics sendCalibrationRequest mCalibrationType :{} mCalibrationExtra {}",calibrationType,calibrationValue);
		switch(calibrationType) {
		case 3:
			// Standard get page
			return super.sendCalibrationRequest();
		case 50: // set sports mode
			// Without fresh caps the request can't be checked, so the else branch turns it into a
			// page 6 request and antDecodePage6 replays it.
			if (sportsModeInProgress) {
				boolean tSupported = false;
				boolean tStateGood= false;
				// Mode 0 (none) is always supported and counts as done when nothing is enabled.
				// Modes 1, 2 and 5 check their own bit. Any other value stays unsupported and goes
				// to the else branch below.
				if (calibrationValue==0) {
					// none
					tStateGood = ((enabledModes&0xff) == 0);
					tSupported = true;
				}
				if (calibrationValue== 1) {
					// Running
					tStateGood = ((enabledModes&0x01) != 0);
					tSupported = ((supportedModes&0x01) != 0);
				}
				if (calibrationValue== 2) {
					// Cycling
					tStateGood = ((enabledModes&0x02) != 0);
					tSupported = ((supportedModes&0x02) != 0);
				}
				if (calibrationValue== 5) {
					// Swimming
					tStateGood = ((enabledModes&0x04) != 0);
					tSupported = ((supportedModes&0x04) != 0);
				}
				if ( tSupported && !tStateGood ){
					byte[] txbuffer = new byte[8];
	
					txbuffer[0] = (byte) 0x4C;
	
					txbuffer[1] = (byte) 0xff;
					txbuffer[2] = (byte) 0xff;
					txbuffer[3] = (byte) 0xff;
					txbuffer[4] = (byte) 0xff;
					txbuffer[5] = (byte) 0xff;
					txbuffer[6] = (byte) 0xff;
	
					txbuffer[7] = (byte) (calibrationValue&0xff);
	
					logger.info("sendCalibrationRequest SET_SPORTS_MODE channel :{} retry count :{}", channelNumber, calibrationRetries);
					sendCalReq(txbuffer,"SET_SPORTS_MODE");
				} else {
					// Clearing capsReceived sends page 0 back to asking for caps, which refreshes
					// the stored modes.
					capsReceived = false;
					sportsModeInProgress = false;
					logger.warn("SET_SPORTS_MODE but not supported or already enabled. supported: {} Enabled: {}", supportedModes, enabledModes);
	
				}
				return true;
			} else {
				logger.info("SET_SPORTS_MODE called but need to get caps first posting this.");
				sportsModePending = true;
				sportsModeInProgress = false;
				savedSportsMode = calibrationValue;
	            calibrationValue = 0xFF06FFFF;
	            calibrationType = 3;
	    		return super.sendCalibrationRequest();
			}
		case 51: // set running dynamics
		case 52: // test running dynamics
	        String tName;
	        if (calibrationType == 51){
	        	tName = "SET_RUNNING_DYNAMICS";
	        } else {
	        	tName = "TEST_RUNNING_DYNAMICS";
	        }
	        // Sends only when the requested frequency, the low byte of calibrationValue, equals
	        // the one the sensor reports. A test posted by RdTest, with value 0, is therefore sent
	        // only while no frequency is known.
	        if (rdFrequency == (calibrationValue&0xff)) {
	        	int tFreq = calibrationValue&0xff;
	        	if (tFreq == 0) {
	        		// Simple auto channel pick.
	        		int tPref = ((AntPlusManApplication.runningDynamicsSetting&0x03) + 1);
	        		tFreq = rdFrequencies[tPref];
	        	}
	        	byte tTxbuffer[] = new byte[8];

	        	tTxbuffer[0] = (byte) 0x4A;

	        	// 16 bit config field
	        	tTxbuffer[1] = (byte) (AntPlusManApplication.runningDynamicsSetting&0xff);
				tTxbuffer[2] = (byte) ((AntPlusManApplication.runningDynamicsSetting>>8)&0xff);

				int burstEnable = 0x36;

				tTxbuffer[3] = (byte) (burstEnable);
				tTxbuffer[4] = 0x1e;
				tTxbuffer[5] = (byte) (tFreq&0xff);

	        	tTxbuffer[6] = (byte) 0x86;
	        	tTxbuffer[7] = (byte) 0x1f;
				logger.info("sendCalibrationRequest {} channel :{} retry count :{} freq :{}", tName, channelNumber, calibrationRetries,tFreq);
	            sendCalReq(tTxbuffer,tName);
	            return true;
	        } else {
	        	logger.info("sendCalibrationRequest {} channel :{} already transmitting on freq {}", tName, channelNumber, rdFrequency);
	        	// The sensor already uses another frequency, so nothing is sent. The slot is
	        	// freed, and page 4 starts the channel if this was a set request.
	        	rdSetPending = (calibrationType == 51);
	        	rdChannelStarted = false;
				synchronized (this) {
					calibrationState = 0;
				}
	        	return true;
	        }
		default:
			logger.trace("sendCalibrationRequest type not recognised :{}",calibrationType);
		}
		return super.sendCalibrationRequest();
	}
	
	/**
	 * Rebroadcasts the mode bit maps and whether a running dynamics frequency is known, and resets
	 * the resend countdown. The first call also tries the RD test unless a sports mode change is
	 * waiting; rdTestDone stays false if the slot was busy, so a later call tries again.
	 */
	void sendCaps() {
		capsResendCountdown = 100;
		Intent tIntent = new Intent("com.welmelio.android.IpAntMan.event.HRM_CAPS");
		tIntent.putExtra("modes", supportedModes);
		tIntent.putExtra("state", enabledModes);
		tIntent.putExtra("rd_capable", (rdFrequency != 0));
		tIntent.putExtra("bd_id", mDbId);
		mContext.sendBroadcast(tIntent);
		if (!rdTestDone && !sportsModePending) {
			rdTestDone = RdTest();
		}
	}

	void startRDChannel(boolean leader) {
    	logger.info("startRDChannel id: {} freq: {} leader: {}", mDevId, rdFrequency, leader);
		Intent intent = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");

		// Packs frequency, type and leader flag into one int. Example: frequency 39 as leader
		// gives 0x2700 | 0x1E | 0x8000 = 0xA71E.
		intent.putExtra("device_type", (rdFrequency<<8) | 0x1e | (leader?0x8000:0));
		// Marks the id with 0x4000000 and keeps only the low 16 bits of the device number.
		intent.putExtra("device_id",  0x4000000 | (mDevId&0xffff));
		intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
		antPlusMan.service.startService(intent);
	}

	@Override
	protected void txCompleteHandler() {
		synchronized(this) {
			if (calibrationState!=0) {
				switch(calibrationType) {
				case 3:{ // get page
					calibrationState = 0;
					int tCalRequestedPage = (calibrationValue>>16)&0xff;
					logger.info("txCompleteHandler GET_PAGE channel :{} page {} good :{}", channelNumber,tCalRequestedPage, calibrationRetries);
					if (debugWriter != null) {
						long timestamp = SystemClock.elapsedRealtime();
						debugWriter.format("GET_PAGE Acked,%s,%s,%s,%s,%s", timestamp, channelNumber, calibrationType, calibrationValue,tCalRequestedPage);
						debugWriter.println();
						debugWriter.flush();
					}
					break;
				}
				case 50: { // set sports mode
					calibrationState = 0;
					logger.info("txCompleteHandler SET_SPORTS_MODE channel :{} mode :{}", channelNumber, calibrationValue);
					if (debugWriter != null) {
						long timestamp = SystemClock.elapsedRealtime();
						debugWriter.format("SET_SPORTS_MODE Acked,%s,%s,%s,%s", timestamp, channelNumber, calibrationType, calibrationValue);
						debugWriter.println();
						debugWriter.flush();
					}
					sportsModePending = false;
					sportsModeInProgress = false;
					break;
				}
				case 52: // test running dynamics
				case 51: { // set running dynamics
			        String tName;
			        calibrationState = 0;
			        if (calibrationType == 51){
			        	tName = "SET_RUNNING_DYNAMICS";
			        } else {
			        	tName = "TEST_RUNNING_DYNAMICS";
			        }
					logger.info("txCompleteHandler {} channel :{} good :{}", tName, channelNumber, calibrationRetries);
					// A channel not yet started gets the pending flag (only for a set) and the
					// leader role, so the next page 4 with a frequency starts it as leader. A
					// channel already running is instead marked session leader through the
					// manager.
					if (!rdChannelStarted) {
			            rdSetPending = (calibrationType == 51);
						rdSessionLeader = true;
						rdChannelStarted = false;
					} else {
						logger.info("Already started presumably taking session lead");
						antPlusMan.setSessionLeader(mDevId, 30, true);
					}
					if (debugWriter != null) {
						long timestamp = SystemClock.elapsedRealtime();
						debugWriter.format("%s Acked,%s,%s,%s,%s", tName,timestamp, channelNumber, calibrationType, calibrationValue);
						debugWriter.println();
						debugWriter.flush();
					}
					break;
				}
				default:
					calibrationState = 2;
					logger.info("txCompleteHandler unknown mCalibrationType {}", calibrationType);
				}
			} else {
				logger.info("txCompleteHandler but mCalibrationState IDLE");
			}
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode,
			DeviceState initialDeviceState) {
		// -1 is reported as the device number when the plugin returned no handle.
		int tDevId = -1;
		if (result != null) {
			tDevId = result.getAntDeviceNumber();
		}
		logger.debug("HRM onResultReceived resultCode :{} initialDeviceState :{} devId :{}", resultCode.name(),
				initialDeviceState.name(),tDevId);
		// Both references must be set before doResultReceived, because doSubscribe and
		// doPluginClose use hrPcc.
		pluginPcc = hrPcc = result;
		doResultReceived(resultCode, initialDeviceState, tDevId);
	}

}
