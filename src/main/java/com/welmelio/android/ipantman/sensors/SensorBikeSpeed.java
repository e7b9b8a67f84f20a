/*
 * Turns wheel speed sensor data into BIKE_SPEED broadcasts that carry a revolution count and an
 * elapsed time in 1/1024-second ticks, by the same raw-page and plugin routes as the cadence
 * sensor. Both routes compare successive readings. When sMageneGeminiSpeedWorkaround is set, they
 * pass the average time per revolution to amountGenerator.update_ms, and the count it returns
 * replaces the measured one. Page 5 adds a single broadcast with count 0 when its flag bit turns
 * on. The plugin session is opened by requestAccessToPcc, completed in onResultReceived,
 * subscribed in doSubscribe and closed in doPluginClose.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorBikeSpeed extends SensorOld implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>, AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver {
	final private static Logger log = LoggerFactory.getLogger(SensorBikeSpeed.class);
    // Plugin stuff
    protected AntPlusBikeSpeedDistancePcc pcc = null;

    protected long lastRevolutions = -1;
    protected BigDecimal lastEventTime = null;
    protected int lastTime;
    protected int lastCount;

    protected boolean hasLastReading;
    protected boolean bit0Set;
    protected AsyncScanController<AntPlusBikeSpeedDistancePcc> scanController;

    /**
     * Each Init call creates a new instance, and both routes feed it through update_ms when the
     * workaround flag is set.
     */
    protected AmountGenerator amountGenerator;
	
	public SensorBikeSpeed(Context context) {
		super(context);
		Init();
	}

	public void Init() {
		setmWantPlugin(AntPlusManApplication.pluginsEnabled&&AntPlusManApplication.sUseSpeedPlugin);
		if(ismUseingPlugin()) {
			initPlugin();
		}
		amountGenerator = new AmountGenerator();
        setmPeriod((short) 8118);
        setmType((short)123);
        lastTime = 0;
        lastCount = 0;
        hasLastReading = false;
        bit0Set = false;
        // Debug lines are written only when speed logging is on and the shared log writer exists,
        // and a null debugWriter skips every write below.
        if ((AntPlusMan.logWriter != null)&&(AntPlusManApplication.sLogSpeed)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

	@Override
	public void antDecodePage0(byte[] input) {		
		int eventTime, cumulativeRevs;
		boolean error_free = true;
		
		eventTime = (input[4]&0xff) | ((input[5]&0xff)<<8);
		cumulativeRevs = (input[6]&0xff) | ((input[7]&0xff)<<8);
		
		// The first page only seeds the history and never broadcasts, because its count equals the
		// seeded lastCount.
		if(!hasLastReading) {
        	lastTime = eventTime;
        	lastCount = cumulativeRevs;
        	hasLastReading = true;
        	error_free = false;
        }
		if (debugWriter != null) {
			debugWriter.format("SPD,%s,%s,%s,%s", SystemClock.elapsedRealtime(), SensorBaseChannel.getRawString(input),eventTime,cumulativeRevs);
		}
		// Pages with an unchanged count leave lastTime alone, so the next time difference spans
		// back to the last change in count.
		if((lastCount != cumulativeRevs))  {
			int timeDiff, countDiff;
			// The 16-bit counter wrapped when the new value is smaller. For example, 200 after
			// 65300 gives 200-65300+65536=436.
			if (lastTime > eventTime) {
				timeDiff = eventTime - lastTime + 65536;
			} else {
				timeDiff = eventTime - lastTime;
			}
			lastTime = eventTime;
			if (lastCount > cumulativeRevs) {
				countDiff = cumulativeRevs - lastCount + 65536;
			} else {
				countDiff = cumulativeRevs - lastCount;
			}
			// update record
			lastCount = cumulativeRevs;
			if (countDiff > 512) {
				error_free = false;
				log.warn( "Bike Speed input count discontinuity" + " got :" + countDiff);
			}
			if (timeDiff == 0) {
				error_free = false;
				log.warn( "Bike Speed input TimeDiff 0");
			}

			// The division is safe because countDiff is at least 1 once the count has changed. The
			// average truncates: 2049 ticks over 2 revolutions give 1024, and if update_ms returns
			// 1, timeDiff becomes 1024. A zero result suppresses the broadcast, and this step also
			// runs for pages already marked bad.
			if (AntPlusManApplication.sMageneGeminiSpeedWorkaround) {
				int avg_rev_time = timeDiff/countDiff;
				countDiff = amountGenerator.update_ms(avg_rev_time);
				timeDiff = avg_rev_time*countDiff;
				error_free = error_free && (countDiff>0)&&(timeDiff >0);
			}
			
			if (error_free) {	    				

				Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
				
				i.putExtra("count",countDiff);
				i.putExtra("time", timeDiff);
				i.putExtra("bd_id", this.mDbId);

				mContext.sendBroadcast(i);
			}
				// The logged value is 2.07*1024 divided by the integer ticks per revolution, so
				// 1024 ticks per revolution give 2.07.
				if(debugWriter != null) {
				    float spd;
				    if (countDiff != 0) {
				        spd = timeDiff/countDiff;
				    } else {
				        spd = 0;
				    }
					if (spd != 0) {
						spd = (float)2.07*1024/spd;
					}
					debugWriter.format(",%s,%s,%s,%s", spd, timeDiff, countDiff, error_free);
				}
			
		} // else have no new revolution to report
		if(debugWriter != null) {
		    debugWriter.println();
		}
	}

	@Override
	public void antDecodePage4(byte[] input) {
		int statusByte = input[3]&0xff;
		int fractionalVoltage = (input[2]&0xff);
		doBatteryInfo( statusByte, -1, fractionalVoltage);
	}

	@Override
	public void antDecodePage5(byte[] input) {
		// Broadcasts only on the false-to-true edge of bit 0 of byte 1, with count 0 and time
		// 99999. While the bit stays set nothing more is sent, and clearing the bit allows the
		// next edge to broadcast again.
		final boolean b = (input[1]&0x1) != 0;
		if (!bit0Set && b) {
            Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
 
            i.putExtra("count",0);
            i.putExtra("time", 99999);
            i.putExtra("bd_id", this.mDbId);
            mContext.sendBroadcast(i);
        }
        bit0Set = b;
	}
	
	@Override
	protected void doPluginClose() {
        // Closes the scan controller and releases the plugin before the channel is marked CLOSED,
        // then clears both PCC references.
        if(scanController != null) {
            log.trace("Ch({}) closeScanController",this.channelNumber);
            scanController.closeScanController();
        }
        scanController = null;
        if(pcc != null) {
            log.trace( "Ch({}) releaseAccess",this.channelNumber);
            pcc.releaseAccess();
        }
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        pcc = null;
        pluginPcc = null;
	}

	@Override
	protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
        log.info( "doScanCtrlOpenPcc {}",dumpDeviceInfo(deviceInfo));
        try {
            // This object is passed as both callbacks, and a RuntimeException is reported through
            // antError instead of propagating.
            scanController.requestDeviceAccess(deviceInfo, this,this );
        } catch (RuntimeException e) {
            antError("B_SPD doScanCtrlOpenPcc RuntimeException", e);
        }	
	}

	@Override
	protected void doSubscribe() {
        log.info( "ch({}) B_SPD doSubscribe for RawSpeedAndDistanceDataEvent" , this.channelNumber);
        // Uses pcc without a null check, so this must run only after onResultReceived has stored a
        // non-null result.
        pcc.subscribeCumulativeOperatingTimeEvent(this);
        pcc.subscribeManufacturerAndSerialEvent(this);
        pcc.subscribeVersionAndModelEvent(this);
        pcc.subscribeBatteryStatusEvent(this);
        pcc.subscribeRawSpeedAndDistanceDataEvent(this);
	}

	@Override
	public void onNewRawSpeedAndDistanceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal eventTime, final long cumulativeRevolutions) {
	    // Runs for every plugin event, including the first event, which only seeds the history.
	    AntPluginsEvent();
        boolean active = false;
        
        if ( this.lastRevolutions != -1) {
            int revsDiff = (int) (cumulativeRevolutions - lastRevolutions);
            if ( revsDiff > 0){
                // wheel_revs starts as the revolution difference. It is positive here, so the
                // division in the workaround cannot divide by zero.
                int wheel_revs = revsDiff;
                int timeDiff = 0;
                // The seconds are scaled by 1024 and truncated, so 0.75 s gives 768 ticks.
                float secondsDiff = eventTime.subtract(lastEventTime).floatValue();
                timeDiff = (int) (secondsDiff*1024f); 
                if( (revsDiff > 0) && (timeDiff > 0) ) {
                    active = true;
                }
                // one_rev_time truncates, and active is then decided only by the adjusted values.
                // For example, 2048 ticks over 2 revolutions give 1024 ticks per revolution, and a
                // count of 0 from update_ms suppresses the broadcast.
                if (AntPlusManApplication.sMageneGeminiSpeedWorkaround) {
                    int one_rev_time = timeDiff/wheel_revs;
                    wheel_revs = amountGenerator.update_ms(one_rev_time);
                    timeDiff = wheel_revs*one_rev_time;
                    log.trace("sMageneGeminiSpeedWorkaround timeDiff :{} wheel_revs :{} one_rev_time :{}",timeDiff,wheel_revs,one_rev_time);
                    active = (wheel_revs>0) && (timeDiff >0);
                }
                if (active) {
                    
                    log.trace("BIKE_SPEED_EVENT wr :{} ft :{} td {}",wheel_revs,secondsDiff,timeDiff );

                    Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");

                    i.putExtra("count",wheel_revs);
                    i.putExtra("time", timeDiff);
                    i.putExtra("bd_id", this.mDbId);
                    mContext.sendBroadcast(i);
                }
                // Logs the count and time after any workaround adjustment, whether or not a
                // broadcast was sent.
                if (debugWriter != null) {
                    debugWriter.format("BIKE_SPD_PLUGIN,%s,%s,%s",estTimestamp,wheel_revs,timeDiff);
                    debugWriter.println();
                }
            }
        }
        // The history moves on with every event, even one that reported no new revolution.
        this.lastEventTime = eventTime;
        this.lastRevolutions = cumulativeRevolutions;
        
	}
	
	@Override
	protected void requestAccessToPcc() {
		
        // A device id of 0 starts an asynchronous scan, and doScanCtrlOpenPcc uses the controller
        // stored here. Any other id requests that device directly.
        if (this.mDevId == 0) {
            log.info( "requestAccessToPcc starting requestAsyncScanController for BikeSpeed"	);
            scanController = AntPlusBikeSpeedDistancePcc.requestAsyncScanController(mContext, 0, this);
        } else {
            log.info( "requestAccessToPcc starting requestAccess for BikeSpeed devId :{}",getIntDevId()	);
            AntPlusBikeSpeedDistancePcc.requestAccess(mContext, getIntDevId(), 0, false, this, this);
        }		
	}

	@Override
	public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode,
			DeviceState initialDeviceState) {
		// A null result leaves the device number at -1. The result is stored in both the
		// base-class field and the typed field before the base class handles the outcome.
		int antDeviceNumber = -1;
		if(result != null) {
			antDeviceNumber = result.getAntDeviceNumber();
		}
		log.info( "B_SPD onResultReceived resultCode :{} initialDeviceState :{} DevId :{}" , resultCode.name(),initialDeviceState.name(), antDeviceNumber); 
		pluginPcc = result;
		pcc = result;
		doResultReceived(resultCode, initialDeviceState, antDeviceNumber);
	}

}
