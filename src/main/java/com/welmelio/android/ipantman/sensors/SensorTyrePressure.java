/*
 * Decodes ANT+ tyre pressure page 1 into a pressure value and broadcasts it with the tyre index
 * and database id. DecodeDeviceDatePage routes page 1, ignoring the top bit, to antDecodePage1 and
 * marks the channel TRACKING. InitTyrePressure sets the channel period and device type and resets
 * the readings.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorTyrePressure extends SensorBaseChannel {

    private static final Logger log = LoggerFactory.getLogger(SensorTyrePressure.class);

    public float pressure = 0.0f;
    /**
     * -1 until the first page 1 arrives.
     */
    public int rawPressure = -1;
    /**
     * Set to 0 in InitTyrePressure and not changed in this class, so every broadcast carries index
     * 0.
     */
    public int tyreIndex = 0;


    public SensorTyrePressure(Context con) {
        super(con);
        InitTyrePressure();
    }

        /*
         * Should be a TP_1,rx time,rawstring,rawPressure,pressure,index
         */
    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        // Returns false for every page except 1, and then leaves the channel state unchanged.
        switch (data[0] & 0x7f) {
        case 0x01:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage1(data);
            break;

        default:
            return false;
        }
        return true;
    }


    public void InitTyrePressure() {
        setmPeriod((short) 0x2000);
        setmType((short) 48);

        rawPressure = -1;
        pressure = 0.0f;
        tyreIndex = 0;

        if (( AntPlusMan.logWriter !=  null) && (AntPlusManApplication.logTyrePressure)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }

    }
    
    /**
     * antDecodePage1 TP_1
     *  
     * 
     * @param data
     */
    public void antDecodePage1(byte[] data) {
        
        // Bytes 6-7 are little-endian, in tenths. For example, 0x5E, 0x01 gives 350 raw and 35.0
        // after division.
        rawPressure = ((data[6] & 0xff) <<0) | ((data[7] & 0xff) << 8);
        pressure = (float)rawPressure / 10.0f;
        long now = SystemClock.elapsedRealtime( );

        if (debugWriter != null) {
            debugWriter.format("TP_1,%s,%s,%s,%s,%s",now,getRawString(data),rawPressure,pressure,tyreIndex);
        }
        // A raw value of 0 is logged but not broadcast.
        if (rawPressure > 0) {
            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.TP_EVENT");
            intent.putExtra("amount", pressure);
            intent.putExtra("index", tyreIndex);
            intent.putExtra("bd_id", mDbId);
            mContext.sendBroadcast(intent);
        }
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

}
