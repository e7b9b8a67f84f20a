/*
 * Parses heart-rate frames whose header starts with 0xfe, and broadcasts an HR intent each time
 * the 4-bit sequence number in byte 3 changes. findNextAlignment, isValid and the frame sizes
 * describe the framing, and parseBuffer decodes one frame. Between frames the parser keeps the
 * last sequence and arrival time, an AmountGenerator that yields the count, and reusable RR
 * arrays. init resets this state and is run by the constructor.
 */
package com.welmelio.android.ipantman.bt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.sensors.MesgHolder;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarMessageParser extends BtSensorBase {
    private static final Logger LOG = LoggerFactory.getLogger(PolarMessageParser.class);

	protected long lastTime;
	protected int lastSequence;
	protected boolean started;

    private PrintWriter logWriter;
    private MesgHolder msgHolder;

	protected AmountGenerator amountGenerator = null;
    /**
     * There is one array for each RR count from one to four, so parseBuffer fills an existing
     * array instead of allocating a new one.
     */
    protected int[] rrOne = new int[] { 0 };
    protected int[] rrTwo = new int[] { 0, 0 };
    protected int[] rrThree = new int[] { 0, 0, 0 };
    protected int[] rrFour = new int[] { 0, 0, 0, 0 };

    public PolarMessageParser(Context context, Uri deviceUri) {
        super(context,deviceUri);
		init();
	}

	/**
	 * A header at offset passes only if byte 0 is 0xfe, bytes 1 and 2 add up to 0xff (e.g. 0x0e
	 * and 0xf1), and byte 3 is below 16. Only bytes offset to offset+3 are read.
	 */
	private boolean packetValid(byte[] msg,int offset) {
		boolean retValue = true;
		
		// [00] 0xfe
		if (( msg[offset + 0] & 0xff ) != 0xfe) {
			retValue = false;
		}
		// [02] 0xff - [01]
		if (( msg[offset + 2] & 0xff ) != (0xff - ( msg[offset + 1] & 0xff ))) {
			retValue = false;
		}
		// [03] NN
		int NN = msg[offset + 3] & 0xff;
		if ( NN >= 16 ) {
			retValue = false;
		}
		return retValue;
	}

	@Override
	public int findNextAlignment( byte[] buffer) {
		// The bound stops eight bytes before the end, so a match leaves room for a minimum 8-byte
		// frame. The method returns -1 when no header is found.
		for( int i = 0; i < buffer.length - 8; i++) {
			if( packetValid( buffer, i)) {
				return i;
			}
		}
		return -1;
	}

	public void init() {
		lastSequence = 0;
		lastTime = 0;
		started = false;
		msgHolder = new MesgHolder();
		amountGenerator = new AmountGenerator();
        if ( (AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtHr) ) {
            logWriter = AntPlusMan.logWriter;
        } else {
            logWriter = null;
        }
	}

	@Override
	public void parseBuffer( byte[] buffer) {
		int offset = 0;
		// If no header matches, offset is left at buffer.length - 8 and decoding goes on from
		// there.
		for( ; offset < buffer.length - 8; offset++) {
			if( packetValid( buffer, offset)) {
				break;
			}
		}

		int timeDiff;
		boolean valid = true;

        long time = SystemClock.elapsedRealtime();

        int sequence = buffer[offset + 3] & 0x0f;

        int amount = buffer[offset + 5] & 0xff;

        float hbn = ( buffer[offset + 4] & 0xf0 ) >> 4;
        // Each RR value takes two bytes after the six header bytes. A 10-byte frame gives
        // (10-6)>>1 = 2. A 16-byte frame gives 5, which, like any count above four, falls into the
        // default branch and is treated as zero.
        int rrCount = (( buffer.length - offset ) -6) >> 1;
        int[] rr = null;
        switch( rrCount) {
        default :
        case 0 :
            rrCount = 0 ;
            break;
        case 1 :
            rr = rrOne;
            break;
        case 2 :
            rr = rrTwo;
            break;
        case 3 :
            rr = rrThree;
            break;
        case 4 :
            rr = rrFour;
            break;
        }

        for(  int i = 0; i< rrCount; i++ ) {
            // RR values are big-endian 16-bit numbers, so bytes 0x03 and 0x20 give 800.
            rr[i] =  ( (buffer[offset + 6 +(i * 2)] & 0xff)  <<  8 | (buffer[offset + 7 + (i * 2)] & 0xff) );
        }
        LOG.trace( "P_HRM :{}", amount);

		// The first frame only seeds the sequence, time and stored value. Because lastSequence now
		// equals sequence, no event is sent for it.
		if( !started) {
			valid = false;
			lastTime = time;
			lastSequence = sequence;
			started = true;
            lastValue = hbn;
            SaveStateToUri();
		}
		// store the new value if it changed.
        if( hbn != lastValue) {
    	    lastValue = hbn;
            SaveStateToUri();
        }

		// write out a debug hex log.
		if( logWriter != null ) {
			msgHolder.setMsg( buffer);
			logWriter.format( "HRM,%s,%s,%s,%s,%s", time,msgHolder.toStringPartial(buffer[offset + 1] & 0xff ),time, sequence,amount);
		}
		
		if( lastSequence != sequence) {
			timeDiff = (int) (time -lastTime);
			lastSequence = sequence;
			lastTime = time;

			if( timeDiff == 0) {
				LOG.warn( "HR input TimeDiff 0");
				valid = false;
			}
			// update runs even when valid is already false, because & does not short-circuit. An
			// event goes out only when count is positive and the time gap, in milliseconds of
			// elapsed realtime, is non-zero.
			int count = amountGenerator.update( amount);
			if( count > 0 &valid) {
				valid = true;
			} else {
				valid = false;
			}
			if( valid) {
				Intent intent = new Intent( "com.welmelio.android.IpAntMan.event.HR");
				intent.putExtra("count", count);
				intent.putExtra("time", timeDiff);
				intent.putExtra("amount",amount);
                intent.putExtra("bd_id",mDbId);
                if( rrCount > 0) {
                    intent.putExtra("rr",rr);
                }
                mContext.sendBroadcast(intent);
			}
			if( logWriter != null ) {
				logWriter.format(",%s,%s,%s", timeDiff, count, valid);
			}
		}
		if( logWriter != null) {
			logWriter.println();
		}
	}

	@Override
	public int getFrameSize() {
		return (16); // could be as small as 8
	}

	@Override
	public int getMinFrameSize() {
		return 8;
	}

	@Override
	public boolean isValid(byte[] buffer) {
		return packetValid(buffer,0);
	}

}
