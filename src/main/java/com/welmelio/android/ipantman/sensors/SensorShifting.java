/*
 * Decodes page 1 of a gear-shifting sensor into sequence, gear position, range and a 24-bit error
 * value. A broadcast carrying position, range, error and bd_id goes out only when the sequence
 * byte changes, so repeated pages stay silent. doStandardPage nudges the stored sequence so the
 * next page 1 is reported even when its sequence is unchanged.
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

public class SensorShifting extends SensorBaseChannel {
    private static final Logger LOG = LoggerFactory.getLogger(SensorShifting.class);
    
    /**
     * -1 is outside the 0..255 sequence range, so the first page 1 always counts as new.
     */
    public int lastSequence = -1;
    public int position = -1;
    public int range = -1;
    public int error = -1;

    
    
    public SensorShifting(Context context) {
        super(context);
        InitShifting();
    }

    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        // Only page 1 is decoded here; the page number ignores the top bit of byte 0.
        int page = data[0] & 0x7f;
        switch(page) {
            case 1:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage1(data);
                return true;
        }
        return false;
    }
    
    public void InitShifting() {
        setmPeriod((short) 0x2000);
        setmType((short) 0x22); // Device Type is Shifting
        lastSequence = -1;
        position = -1;
        range = -1;
        error = -1;
        if ((AntPlusMan.logWriter!=null) && (AntPlusManApplication.logShifting)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    public void antDecodePage1(byte[] data) {
        int sequence;
        int newPosition;
        int newRange;
        int newError;

        sequence = data[1] & 0xff;
        newPosition = data[3] & 0xff;
        newRange = data[4] & 0xff;
        // The error is three little-endian bytes, e.g. bytes 5-7 = 0x01, 0x02, 0x03 give 0x030201.
        newError = (data[5] & 0xff) | ((data[6] & 0xff) << 8)  | ((data[7] & 0xff) << 16) ;

        long timeNow = SystemClock.elapsedRealtime();

        if(debugWriter!=null) {
            debugWriter.format("SH_1,%s,%s,%s,%s,%s,%06x", timeNow,
                    getRawString(data),sequence,newPosition,newRange,newError);
        }
        // Unchanged sequence numbers leave position, range and error untouched and send no
        // broadcast.
        if(sequence != lastSequence) {
            int frontRing;
            int rearCog;
            lastSequence = sequence;
            // Position packs the front ring in bits 5-7 and the rear cog in bits 0-4, e.g. 0x43
            // gives front 2 and rear 3; only the packed byte is broadcast.
            frontRing = (newPosition >> 5) & 7;
            rearCog = newPosition & 0x1f;


            if(debugWriter!=null) {
                debugWriter.format(",%s,%s", frontRing, rearCog);
            }
            LOG.trace("Shifting front :{} rear :{}",frontRing,rearCog);

            position = newPosition;
            range=newRange;
            error=newError;
            Intent anIntent = new Intent("com.welmelio.android.IpAntMan.event.SHIFTING");
            anIntent.putExtra("position", position);
            anIntent.putExtra("range", range);
            anIntent.putExtra("error", error);
            anIntent.putExtra("bd_id", mDbId);
            mContext.sendBroadcast(anIntent);
        }
        if(debugWriter!=null) {
            debugWriter.println();
        }
    }

    @Override
    protected void doStandardPage() {
        // Decrementing makes the stored value differ from the last sequence seen, e.g. 5 becomes
        // 4, so a following page with sequence 5 is broadcast again.
        lastSequence--;
    }
}
