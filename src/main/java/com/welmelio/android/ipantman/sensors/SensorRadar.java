/*
 * Drives a bike radar channel: InitRadar sets the channel period and type and resets the radar
 * flags, pages 87, 48 and 49 go to a RadarDecoder, and page 1 reports the radar's on/off state.
 * Switching the radar on or off uses the base class calibration fields. A caller sets
 * calibrationType 0x1E and a value and posts delayedCalibrationRunnable; sendCalibrationRequest
 * then builds the set-state command, and txCompleteHandler re-posts it while retries remain.
 * wantRadarOn and seenShutdown link these paths: the first records the last requested state, and
 * the second stops further commands once a requested off state is seen.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Bike radar sensor handling.
 *
 */
public class SensorRadar extends SensorBaseChannel {
	private final static Logger logger = LoggerFactory.getLogger(SensorRadar.class);

	protected RadarDecoder decoder = null;

    /**
     * Last radar state read from page 1; -1 until the first page 1 is decoded.
     */
    public int radarState = -1;
    /**
     * Set by each set-state command; page 1 compares it with the reported state to spot the radar
     * switching off on its own.
     */
    public boolean wantRadarOn = true;
    /**
     * Set when page 1 reports state 1 while off was requested. While it is true,
     * sendCalibrationRequest sends nothing for type 0x1E and txCompleteHandler stops retrying.
     */
    public boolean seenShutdown = false;

    public SensorRadar(Context context) {
        super(context);
        // Must be created before InitRadar runs, because InitRadar calls decoder.InitRadar.
        decoder = new RadarDecoder();
	    InitRadar();
	}

    @Override
    public boolean DecodeCommonPages(byte[] data) {

        boolean ret = false;

        // data[0] widens as a signed byte, so page numbers from 128 up become negative and fall
        // through to the base class.
        short pageNumber = data[0];

        setmChannelState(SensorBase.ChannelStates.TRACKING);
        switch(pageNumber) {
            case 87: {
                ret = true; // ignore
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                decoder.antDecodePage87(data,debugWriter,this.mDbId,this.mContext);
                break;
            }
            default: {
                ret = super.DecodeCommonPages(data);
            }

        }
        return ret;
    }

    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        boolean ret = false;
        int page = data[0]&0x7f; // bit 7 of the page number is ignored
        switch(page){
            case 1: {
                ret = true;
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage1(data);
                break;
            }
            case 48:
            case 49: {
                ret = true;
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                // Pages 48 and 49 share one decoder call; any page not listed returns false.
                decoder.antDecodePage48_49(data,debugWriter,this.mDbId,this.mContext,true);
                break;
            }
        }
        return ret;

    }

    public void InitRadar() {
	    setmPeriod((short)0x0FF4);  // about 8Hz
        setmType((short)0x28);

        decoder.InitRadar();

        radarState = -1;
        wantRadarOn = true;
        seenShutdown = false;

        // Debug output goes to the shared application log only when a log writer exists and radar
        // logging is enabled; otherwise it is off.
        if( (AntPlusMan.logWriter != null) && (AntPlusManApplication.logRadar)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    public void antDecodePage1(byte[] antMessage) {

        // Only the low two bits of byte 1 are the state; state 1 is treated below as the radar
        // being off.
        int newState = antMessage[1]&3;

        long timeNow = SystemClock.elapsedRealtime();

        logger.info("RADAR_STATE {} we want {}",newState,wantRadarOn);
        if(debugWriter != null) {
            debugWriter.format("RADAR_STATE,%s,%s,%s\n", timeNow,
                    SensorBaseChannel.getRawString(antMessage), newState);
        }
        if (radarState != newState) {
            radarState = newState;
        }
        // If the radar reports off while on is wanted and radarKeepOn is set, a set-state command
        // with value 1 and four sends is posted after 50 ms to switch it back on.
        if((newState == 1) && wantRadarOn)  {
            logger.info("RADAR_STATE turning off but not commanded by us.");
            if (AntPlusManApplication.radarKeepOn) {
                calibrationRetries = 4;
                calibrationType = 0x1E;
                calibrationValue = 1;
                calibrationBroadcast = false;
                calibrationState = 0;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,50);
            }
        } else if((newState == 1) && !wantRadarOn) {
            // Records that the requested shutdown took effect, so no more set-state commands go
            // out.
            seenShutdown = true;
        }
    }

    @Override
    public void preCloseChannel() {
        // Only an active channel with radarOffOnClose set gets an off command: value 0, five
        // sends, the first after 800 ms.
        if( isChannelActive()) {
            if (AntPlusManApplication.radarOffOnClose) {
                logger.info("Radar preCloseChannel switching off.");
                calibrationRetries = 5;
                calibrationType = 0x1E;
                calibrationValue = 0;
                calibrationBroadcast = false;
                calibrationState = 0;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,800);
            } else {
                logger.info("Radar preCloseChannel not switching off.");
            }
        }
    }

    @Override
    protected boolean sendCalibrationRequest() {
        logger.info("Bike_radar sendCalibrationRequest mCalibrationType :{} mCalibrationExtra {}",calibrationType,calibrationValue);
        switch (calibrationType) {
            case 0x1E : { // Set Radar State
                if(!seenShutdown) {
                    byte[] calibrationDataCommand = new byte[8];
                    calibrationDataCommand[0] = 2;

                    // Only the low bit of calibrationValue counts: 1 asks for on, 0 for off.
                    int on = calibrationValue & 1;

                    wantRadarOn = on==1;
                    seenShutdown = false;
                    logger.info("Bike_radar sendCalibrationRequest SET_RADAR_STATE channel :{} retry count :{} command :{}", channelNumber, calibrationRetries, (byte) (0xFC | on ^ 1));

                    // The ^ binds before |, so on=1 gives 0xFC and on=0 gives 0xFD; byte 0 is 2
                    // and the remaining bytes are 0xFF.
                    calibrationDataCommand[1] = (byte) (0xFC | on ^ 1);
                    calibrationDataCommand[2] = (byte) 0xFF;
                    calibrationDataCommand[3] = (byte) 0xFF;
                    calibrationDataCommand[4] = (byte) 0xFF;
                    calibrationDataCommand[5] = (byte) 0xFF;
                    calibrationDataCommand[6] = (byte) 0xFF;
                    calibrationDataCommand[7] = (byte) 0xFF;


                    sendCalReq(calibrationDataCommand,"SET_RADAR_STATE");
                }
                // A request skipped because of seenShutdown still returns true.
                break;
            }
            default : {
                logger.warn("Bike_radar sendCalibrationRequest type not recognised :{}",calibrationType);
                // Other types go to the base class, and its result is returned.
                return super.sendCalibrationRequest();
            }
        }
        return true;
    }

    @Override
    protected void txCompleteHandler() {
        synchronized (this) {
            // Acts only while calibrationState is nonzero; set-state commands reset it to 0 here.
            if (calibrationState != 0) {
                switch (calibrationType) {
                    case 0x1E : { // Set Radar State
                        calibrationState = 0;

                        logger.info("Bike_radar sendCalibrationRequest SET_RADAR_STATE OK mSeenShutdown :{}",seenShutdown );
                        if(!seenShutdown) {
                            // Each completion uses one retry until an off state is seen; retries
                            // ask again for the state last requested.
                            if (--calibrationRetries > 0) {
                                logger.info("re-request radar state {} mCalibrationRetries :{}", wantRadarOn, calibrationRetries );
                                calibrationType = 0x1E;
                                calibrationValue = wantRadarOn ? 1 : 0;
                                calibrationBroadcast = false;
                                // Worked example: preCloseChannel starts with 5 retries, so
                                // completions count down 4, 3, 2, 1 with a re-post each and stop
                                // at 0. That gives five sends in all unless an off state is seen
                                // first.
                                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 50);
                            }
                        }

                        break;
                    }
                    default : {
                        // For other calibration types the state is set to 2 rather than cleared.
                        calibrationState = 2;
                    }
                }
            }
        }
    }


}
