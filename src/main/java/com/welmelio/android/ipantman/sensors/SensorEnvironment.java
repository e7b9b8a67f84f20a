/*
 * Reads an ANT environment sensor in one of two ways: by decoding raw data pages, or through the
 * ANT+ plugin library. Either way it broadcasts a TEMPERATURE event with the current, low and high
 * values. InitEnvironment picks the path from two application plugin flags. On the raw path,
 * DecodeDeviceDatePage dispatches page 0, which holds a transInfo byte and a 32-bit word, and page
 * 1, which holds the temperatures. On the plugin path, requestAccessToPcc either starts an async
 * scan or asks for a known device. onResultReceived then stores the connection, doSubscribe
 * registers this object for events, onNewTemperatureData converts and broadcasts, and
 * doPluginClose unsubscribes and releases everything.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorEnvironment extends SensorBaseChannel implements AntPlusEnvironmentPcc.ITemperatureDataReceiver, AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> {

	private static final Logger logger = LoggerFactory.getLogger(SensorEnvironment.class);

    /**
     * temperature starts at -999, lowTemp at 999 and highTemp at -999, and they keep these values
     * until the first page or plugin event arrives.
     */
    float temperature;
    float lowTemp;
    float highTemp;

    int lastPages;
    int transInfo;
    int eventCount;
    /**
     * Holds transInfo in the upper 32 bits and the page word, read as unsigned, in the lower 32
     * bits. It is updated only when the page word changes.
     */
    long transPages;

    @Override
    public boolean DecodeDeviceDatePage(byte[] abPayload){
        // The top bit of the page byte is masked off before dispatch. Unhandled pages return false
        // and leave the channel state alone.
        switch( abPayload[0] & 0x7f) {

            case 0:
	            setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage0( abPayload);
                break;
            case 1:
	            setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage1( abPayload);
                break;
            default:
                // should not happen or new page
                return false;
        }
        return true;
    }

    public void InitEnvironment() {
    	// The plugin is wanted only when plugins are enabled both globally and for this sensor.
    	// initPlugin runs only when ismUseingPlugin reports that the plugin path is in use.
    	setmWantPlugin( (AntPlusManApplication.pluginsEnabled) && ( AntPlusManApplication.useEnvironmentPlugin));
    	if (ismUseingPlugin()) initPlugin();
        setmPeriod((short) -1);
        setmType((short) 25);
        lastPages = -1;
        transInfo = -1;
	    retryCount = 4;
        eventCount = -1;
        temperature = -999f;
        lowTemp = 999f;
        highTemp = -999f;
        if ( ( AntPlusMan.logWriter != null ) && ( AntPlusManApplication.logEnvironment ) ) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }

    }

    public SensorEnvironment( Context c) {
            super( c );
            InitEnvironment();
    }

    public void antDecodePage0(byte[] abPayload) {
        int pages = 0;

        // Bytes 4..7 form a little-endian 32-bit word; when byte 7 is 0x80 or above, the int is
        // negative.
        pages = ( abPayload[4] & 0xFF );
        pages |= ( abPayload[5] & 0xFF ) << 8;
        pages |= ( abPayload[6] & 0xFF ) << 16;
        pages |= ( abPayload[7] & 0xFF ) << 24;
        transInfo = ( abPayload[3] & 0xFF );

		    long now = SystemClock.elapsedRealtime();
		    if ( debugWriter != null ) {
			    debugWriter.format("ENV_0,%s,%s,%s,%s", now, getRawString( abPayload), pages,transInfo);
		    }
        if ( lastPages != pages ) {
            logger.info( "Environment antDecodePage0 mTransInfo :" + transInfo + " pages :"  + pages);
            lastPages = pages;
            // Masking with 0xFFFFFFFFL stops a negative int from sign-extending over transInfo.
            // For example, transInfo 5 and pages -1 give 0x5FFFFFFFF.
            transPages = ( (long) transInfo << 32) | (pages & 0xFFFFFFFFL) ;
        }
	    if ( debugWriter != null ) debugWriter.println();
    }

    public void antDecodePage1( byte[] abPayload) {
        int raw = 0;

        int evCount = ( abPayload[2] & 0xFF );
        int low = ( abPayload[3] & 0xFF );
        int high = ( abPayload[4] & 0xFF );
        int hiLow = ( abPayload[5] & 0xFF );
        int temp = ( abPayload[6] & 0xFF );
        temp |= ( abPayload[7] & 0xFF ) << 8;
        temp &= 0xFFFF;

	    long now = SystemClock.elapsedRealtime();
	    if ( debugWriter != null ) {
		    debugWriter.format("ENV_1,%s,%s,%s,%s,%s,%s,%s", now, getRawString( abPayload), evCount,low,high,hiLow,temp);
	    }
        
        // eventCount is stored but, unlike in the core temperature sensor, it does not skip
        // repeats, so every page 1 is converted and broadcast.
        eventCount = evCount;
        // The low value is 12 bits: byte 3, plus the high nibble of byte 4 as bits 8..11. Byte
        // 3=0xC8 with byte 4=0x01 gives 200, which is 20.0; 0xFF6 sign-extends to -10, which is
        // -1.0.
        raw = low;
        raw |= ( ( high & 0xf0) << 4 );
        if ( (raw & 0x800 ) != 0 ) { // Negative flag
            raw |= 0xFFFFF000;
        }
        lowTemp = ((float) raw ) / 10f;

        // The high value is byte 5 shifted up 4 bits plus the low nibble of byte 4. Byte 5=0x0F
        // and byte 4=0x01 give 0xF1 = 241, which is 24.1.
        raw = hiLow << 4;
        raw |= high & 0xf;
        if ( (raw & 0x800 ) != 0 ) { // Negative flag
            raw |= 0xFFFFF000;
        }
        highTemp = ((float) raw ) / 10f;

        // The current value is 16-bit two's complement at 0.01 per count, so 0x0898 = 2200 gives
        // 22.00.
        raw = temp;
        if ( (raw & 0x8000 ) != 0 ) { // Negative flag
            raw |= 0xFFFF0000;
        }
        temperature = ((float) raw ) / 100f;

        if ( debugWriter != null ) {
            debugWriter.format(",%s,%s,%s", lowTemp, highTemp, temperature);
        }

        // Uses the same action and extras as onNewTemperatureData, so receivers get the same event
        // from either path.
        Intent intent = new Intent( "com.welmelio.android.IpAntMan.event.TEMPERATURE" );
        intent.putExtra( "amount", temperature);
        intent.putExtra( "low", lowTemp);
        intent.putExtra( "high", highTemp);
        intent.putExtra("bd_id",mDbId);
        mContext.sendBroadcast( intent  );

		if ( debugWriter != null ) debugWriter.println();
    }


	protected AsyncScanController<AntPlusEnvironmentPcc> scanController;

	protected AntPlusEnvironmentPcc envPcc = null;

	@Override
	protected void doPluginClose() {
		// Closes any scan first, then removes the four event subscriptions by passing null, and
		// only then releases access. Both references are cleared and the channel is set to CLOSED
		// even when nothing was open.
		if(scanController != null) {
			logger.trace("Ch({}) closeScanController", channelNumber);
			scanController.closeScanController();
		}
		scanController = null;

		if(envPcc != null) {
			logger.trace("Ch({}) releaseAccess", channelNumber);
			envPcc.subscribeBatteryStatusEvent(null);
			envPcc.subscribeManufacturerIdentificationEvent(null);
			envPcc.subscribeProductInformationEvent(null);
			envPcc.subscribeTemperatureDataEvent(null);
			envPcc.releaseAccess();
		}
		setmChannelState(SensorBase.ChannelStates.CLOSED);
		envPcc = null;
		pluginPcc = null;

	}

	@Override
	protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		logger.info("doScanCtrlOpenPcc {}",dumpDeviceInfo(deviceInfo));
		try {
			// Needs the scanController set by the scan branch of requestAccessToPcc; the result
			// arrives through onResultReceived. A RuntimeException is reported through antError
			// instead of propagating.
			scanController.requestDeviceAccess(deviceInfo, this,this);
		} catch (RuntimeException e) {
			antError("ENV doScanCtrlOpenPcc RuntimeException", e);
		}

	}

	@Override
	protected void doSubscribe() {
		// Dereferences envPcc, so it must run only after onResultReceived has stored a non-null
		// connection.
		logger.debug("ch({}) ENV doSubscribe for TemperatureDataEvent", channelNumber);
		envPcc.subscribeBatteryStatusEvent(this);
		envPcc.subscribeManufacturerIdentificationEvent(this);
		envPcc.subscribeProductInformationEvent(this);
		envPcc.subscribeTemperatureDataEvent(this);

	}

	@Override
	public void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature, long eventCount, BigDecimal lowTemp, BigDecimal highTemp) {
		// Converts the plugin's BigDecimal values to float. The debug line uses the plugin's
		// estimated timestamp instead of the elapsedRealtime used by the raw pages.
		AntPluginsEvent();
		temperature = currentTemperature.floatValue();
		this.lowTemp = lowTemp.floatValue();
		this.highTemp = highTemp.floatValue();

		Intent intent = new Intent("com.welmelio.android.IpAntMan.event.TEMPERATURE");
		intent.putExtra("amount", temperature);
		intent.putExtra("low", this.lowTemp);
		intent.putExtra("high", this.highTemp);
		intent.putExtra("bd_id", mDbId);
		mContext.sendBroadcast(intent);
		logger.trace("TEMPERATURE_EVENT Te :{} lo :{} hi {}", temperature, this.lowTemp, this.highTemp);

		if (debugWriter != null) {
			debugWriter.format("ENV_PLUGIN,%s,%s,%s,%s", estTimestamp, temperature, this.lowTemp, this.highTemp);
			debugWriter.println();
		}
	}

	@Override
	protected void requestAccessToPcc() {
		// Device id 0 searches asynchronously for any device; other ids ask for the stored
		// device number directly.
		if ( mDevId == 0 ) {
			logger.info("requestAccessToPcc starting requestAsyncScanController for Environment");
			scanController =  AntPlusEnvironmentPcc.requestAsyncScanController(mContext, 0,this);
		} else {
			logger.info("requestAccessToPcc starting requestAccess for Environment devId :{}",getIntDevId() );
			AntPlusEnvironmentPcc.requestAccess(mContext, getIntDevId(), 0, this,this);
		}
	}


	@Override
	public void onResultReceived(AntPlusEnvironmentPcc resultConnection, RequestAccessResult resultCode,
	                             DeviceState initialDeviceState) {
		// On a failed request resultConnection may be null, which leaves mydevid at -1 for the
		// log. Both references are set, possibly to null, before doResultReceived runs, so later
		// doSubscribe and doPluginClose calls act on this connection.
		int mydevid = -1;
		if(  resultConnection != null ) mydevid = resultConnection.getAntDeviceNumber();
		logger.debug("ENV onResultReceived resultCode :{} initialDeviceState :{} DevId :{}", resultCode.name(), initialDeviceState.name(), mydevid);

		pluginPcc = resultConnection;
		envPcc = resultConnection;

		doResultReceived(resultCode, initialDeviceState, mydevid);

	}



}
