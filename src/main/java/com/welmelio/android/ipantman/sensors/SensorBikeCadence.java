/*
 * Turns cadence sensor data into BIKE_CADENCE broadcasts that carry a revolution count and an
 * elapsed time in 1/1024-second ticks, by one of two routes. On the raw route, antDecodePage0
 * compares the 16-bit event time and revolution counter with the last values, while pages 4 and 5
 * supply battery status and a flag bit. On the plugin route, requestAccessToPcc either starts a
 * scan or asks for a known device, and onResultReceived keeps the returned PCC and passes the
 * outcome to the base class. doSubscribe then registers this object for the plugin's events, and
 * onNewRawCadenceData compares each event with the previous one. doPluginClose tears the plugin
 * session down.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorBikeCadence extends SensorOld implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>, AntPlusBikeCadencePcc.IRawCadenceDataReceiver {
	final private static Logger log = LoggerFactory.getLogger(SensorBikeCadence.class);
    // Plugin stuff
    protected AntPlusBikeCadencePcc pcc = null; 

    /**
     * A value of -1 means no plugin event has been seen yet, so the first event only seeds this
     * field and lastEventTime.
     */
    protected long lastRevolutions = -1;
    protected BigDecimal lastEventTime = null;
    /**
     * Raw-route history holding the event time and count from the first page or the last page that
     * changed the count. It is meaningful only once hasLastReading is set.
     */
    protected int lastTime;
    protected int lastCount;

    protected boolean hasLastReading;
    protected boolean bit0Set;
    
    protected AsyncScanController<AntPlusBikeCadencePcc> scanController;
    
    // Csv stuff
    private PrintWriter writer;
    
	public SensorBikeCadence(Context context) {
		super(context);
		Init();
	}
	
	public void Init() {
		setmWantPlugin(AntPlusManApplication.pluginsEnabled&&AntPlusManApplication.sUseCadencePlugin);
		if(ismUseingPlugin()) {
			initPlugin();
		}
        setmPeriod((short) 8102);
        setmType((short)122);
        lastTime = 0;
        lastCount = 0;
        hasLastReading = false;
        bit0Set = false;
        // CSV lines go to the shared log writer only when cadence logging is on, and a null writer
        // skips every log write below.
        if ((AntPlusMan.logWriter != null)&&(AntPlusManApplication.sLogCadence)) {
            writer = AntPlusMan.logWriter;
        } else {
            writer = null;
        }
    }

	@Override
	public void antDecodePage0(byte[] input) {
		int eventTime, cumulativeRevs;
		boolean error_free = true;
		
		// Both fields are little-endian 16-bit values that roll over: the event time is in bytes
		// 4-5 and the cumulative count in bytes 6-7.
		eventTime = (input[4]&0xff) | ((input[5]&0xff)<<8);
		cumulativeRevs = (input[6]&0xff) | ((input[7]&0xff)<<8);
		
		// The first page only seeds the history. It cannot broadcast, because lastCount then
		// equals cumulativeRevs.
		if(!hasLastReading) {
			lastTime = eventTime;
			lastCount = cumulativeRevs;
			hasLastReading = true;
			error_free = false;
		}
		if (writer != null) {
		    writer.format("CAD,%s,%s,%s,%s", SystemClock.elapsedRealtime(), SensorBaseChannel.getRawString(input), eventTime,cumulativeRevs);
		}
		// Pages that repeat the last count are skipped without moving lastTime, so the next
		// timeDiff reaches back to the page where the count last changed.
		if((lastCount != cumulativeRevs)) {
			int timeDiff, countDiff;
			// A smaller new value means the counter wrapped. For example, lastTime 65000 and
			// eventTime 500 give 500-65000+65536=1036 ticks.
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
			// A jump of more than 512 revolutions or a zero time is logged and not broadcast. The
			// history has already been updated, so the next page is compared with this one.
			if (countDiff > 512) {
				error_free = false;
				log.warn( "Cadence input count discontinuity" + " got :" + countDiff);
			}
			if (timeDiff == 0) {
				error_free = false;
				log.warn( "Cadence input TimeDiff 0");
			}
			
			if (error_free) {	    				

				Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");

				i.putExtra("count",countDiff);
				i.putExtra("time", timeDiff);
				i.putExtra("bd_id", this.mDbId);

				mContext.sendBroadcast(i);
			}

			if(writer != null) {
			    int rpm;
			    // The logged rpm uses integer ticks per revolution. For example, 2048 ticks over 2
			    // revolutions give 1024 ticks, and 61440/1024 gives 60 rpm.
			    if (countDiff != 0) {
			        rpm = timeDiff/countDiff;
			    } else {
			        rpm = 0;
			    }
				if (rpm != 0) {
					rpm = 61440/rpm;
				}
				writer.format(",%s,%s,%s,%s", rpm, timeDiff, countDiff, error_free);
			}
		} // else have no new revolution to report
		if(writer != null) {
		    writer.println();
		}
	}

	@Override
	public void antDecodePage4(byte[] input) {
		// The status comes from byte 3 and the fractional voltage from byte 2, and -1 is passed as
		// the middle argument.
		int statusByte = input[3]&0xff;
		int fractionalVoltage = (input[2]&0xff);
		doBatteryInfo( statusByte, -1,fractionalVoltage);
	}

	@Override
	public void antDecodePage5(byte[] input) {
	    // Only the low four bits of byte 1 are kept, and of those only bit 0 is stored in bit0Set.
	    final int flags = (input[1]&0x0f);
	    boolean b = false;
	    if ((flags & 0x01) != 0) {
	        b = true;
	    }
	    bit0Set = b;
	}

	@Override
	protected void doPluginClose() {
        // Closes the scan controller and releases plugin access before the channel is marked
        // CLOSED. Both the typed reference and the base-class reference are then cleared.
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
            // This object is passed as both callbacks, and a RuntimeException from the request
            // goes to antError instead of propagating.
            scanController.requestDeviceAccess(deviceInfo, this,this );
        } catch (RuntimeException e) {
            antError("B_CAD doScanCtrlOpenPcc RuntimeException", e);
        }		
	}

	@Override
	protected void doSubscribe() {
        log.info( "ch({}) B_CAD doSubscribe for RawCadenceDataEvent" , this.channelNumber);
        // Uses pcc without a null check, so this must run only after onResultReceived has stored a
        // non-null result.
        pcc.subscribeCumulativeOperatingTimeEvent(this);
        pcc.subscribeManufacturerAndSerialEvent(this);
        pcc.subscribeVersionAndModelEvent(this);
        pcc.subscribeBatteryStatusEvent(this);
        pcc.subscribeRawCadenceDataEvent(this);
	}

    @Override
    public void onNewRawCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal eventTime, final long cumulativeRevolutions) {
        // AntPluginsEvent runs for every plugin event, before any filtering.
        AntPluginsEvent();
        boolean active = false;
        if ( this.lastRevolutions != -1) {
            int revsDiff = (int) (cumulativeRevolutions - lastRevolutions);
            if ( revsDiff > 0){
                int timeDiff = 0;
                float secondsDiff = 0;
                // The event-time difference in seconds is scaled by 1024 into the same tick units
                // as the page-0 path. Here "count" carries the revolution difference and "time"
                // carries the scaled value.
                secondsDiff = eventTime.subtract(lastEventTime).floatValue();
                // The cast truncates: 0.5 s gives 512 ticks, while anything under 1/1024 s gives 0
                // and suppresses the broadcast.
                timeDiff = (int) (secondsDiff*1024f);
                if( (revsDiff > 0) && (timeDiff > 0) ) {
                    active = true;
                }
                if (active) {
                    log.trace("BIKE_CADENCE_EVENT cr :{} ft :{} td {}",revsDiff,secondsDiff,timeDiff );

                    Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");

                    i.putExtra("count",revsDiff);
                    i.putExtra("time", timeDiff);
                    i.putExtra("bd_id", this.mDbId);
                    mContext.sendBroadcast(i);
                }
                if (writer != null) {
                    writer.format("BIKE_CAD_PLUGIN,%s,%s,%s",estTimestamp,revsDiff,timeDiff);
                    writer.println();
                }

            }
        }
        // Unlike the raw route, the history here is updated on every event, including events with
        // no new revolution, so timeDiff covers only the time since the previous event.
        this.lastEventTime = eventTime;
        this.lastRevolutions = cumulativeRevolutions;
        
   }
	
	@Override
	protected void requestAccessToPcc() {
		
        // A device id of 0 starts an asynchronous scan, and doScanCtrlOpenPcc later relies on the
        // controller stored here. Any other id requests that device number directly.
        if (this.mDevId == 0) {
            log.info( "requestAccessToPcc starting requestAsyncScanController for BikeCadence"	);
            scanController = AntPlusBikeCadencePcc.requestAsyncScanController(mContext, 0, this);
        } else {
            log.info( "requestAccessToPcc starting requestAccess for BikeCadence devId :{}",getIntDevId());
            AntPlusBikeCadencePcc.requestAccess(mContext, getIntDevId(), 0, false, this, this);
        }		
	}

	@Override
	public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
			DeviceState initialDeviceState) {
		// A null result leaves the device number at -1. The result is stored in both the
		// base-class field and the typed field before the base class handles the outcome.
		int antDeviceNumber = -1;
		if(result != null) {
			antDeviceNumber = result.getAntDeviceNumber();
		}
		log.info( "B_CAD onResultReceived resultCode :{} initialDeviceState :{} devId :{}" , resultCode.name(),initialDeviceState.name(),antDeviceNumber); 
		pluginPcc = result;
		pcc = result;
		doResultReceived(resultCode, initialDeviceState, antDeviceNumber);
	}
	
}
