/*
 * Decodes radar data pages into eight target slots (threat level, speed and range) and broadcasts
 * the result. Pages 48 and 49 each refresh four slots. All eight slots are then counted and sent
 * in one BIKE_RADAR intent. Page 87 carries an error level and code, which go out as
 * BIKE_RADAR_STATE only when either value changes. The fields persist between calls, so each
 * broadcast combines the half just decoded with the half last written by the other page.
 * InitRadar, which the constructor also calls, allocates the arrays that the decoders index.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadarDecoder {
	final private static Logger log = LoggerFactory.getLogger(RadarDecoder.class);

	public int threatCount = 0;
	/**
	 * Each array has eight slots. Indexes 0-3 come from page 48 and 4-7 from page 49, and a slot
	 * keeps its values until its own page arrives again.
	 */
	public int threatLevels[] = null;
	public float speeds[] = null;
	public float ranges[] = null;

    public int errorLevel = -1;
    public int errorCode = -1;

    public int idleCount = 32;

	public RadarDecoder() {
	    InitRadar();
	}

	public void InitRadar() {
	    errorLevel = -1;
	    errorCode = 1;
	    threatCount = 0;
	    idleCount = 32;
	    threatLevels = new int[8];
	    speeds = new float[8];
	    ranges = new float[8];
	    for (int i = 0; i < 8; i++) {
	        threatLevels[i] = 0;
	        speeds[i] = 0f;
	        ranges[i] = 0f;
	    }

	}
	public void antDecodePage48_49(byte[] data, PrintWriter writer, int dbId, Context context, boolean mageneGeminiWorkaround) {

	    // Page 49 fills slots 4-7, and any other page number fills slots 0-3. The top bit of byte
	    // 0 is masked off before the compare.
	    int start_track = 0;

	    if ((data[0]&0x7f) == 49) {
	        start_track = 4;
	    }

	    int rawTL0 = data[1]&0xff;
	    int rawTL1 = data[2]&0xff;
	    int distances;
	    int rawSpeeds;

	    // In the normal layout, speeds sit in bytes 3-4 with one 4-bit field per target, and
	    // distances sit in bytes 5-7 with one 6-bit field per target.
	    if (!mageneGeminiWorkaround) {
    	    distances = (data[5]&0xff) | (data[6]&0xff)<<8 | (data[7]&0xff)<<16;
    	    rawSpeeds = (data[3]&0xff) | (data[4]&0xff)<<8;
	    } else {
	        // distances in bytes 3-5, speeds in bytes 6-7
	        rawSpeeds = ( (data[6]&0xff) | (data[7]&0xff)<<8 );
	        distances = ( (data[3]&0xff) | (data[4]&0xff)<<8  | (data[5]&0xff)<<16 );
	    }

	    long changeTime = SystemClock.elapsedRealtime();
	    for (int i = 0; i < 4; i++) {
	        // Target i uses bits 2i and 2i+1 of bytes 1 and 2, and a zero field from byte 1
	        // empties the slot. For i=1, rawTL0=0x04 and rawTL1=0x08 give a level of 1|(2<<2)=9. A
	        // speed nibble of 5 gives 15.2, and a range field of 10 gives 31.25.
	        int temp = ((rawTL0 >> (i*2))&0x03);
	        if(temp != 0) {
	            threatLevels[start_track+i] = temp | ((rawTL1 >> (i*2))&0x03)<<2;
	            this.speeds[start_track+i] = ((rawSpeeds >> (i*4))&0x0f)*3.04f;
	            ranges[start_track+i] = ((distances >> (i*6))&0x3f)*3.125f;
	        } else {
	            threatLevels[start_track+i] = 0;
	            this.speeds[start_track+i] = 0f;
	            ranges[start_track+i] = 0f;
	        }
	    }
	    if (writer != null) {
	        writer.format("RADAR,%s,%s,%s,",changeTime,SensorBaseChannel.getRawString(data),start_track);
	    }
	    // The count covers all eight slots, not only the four just decoded, and only the low two
	    // bits of each level decide whether a slot is occupied.
	    int count = 0;
	    for (int i = 0; i < 8; i++) {
	        if (writer != null) {
	            writer.format("%s,%s,%s,%s,",(threatLevels[i])&0x3, (threatLevels[i] >>2)&0x3, this.speeds[i], ranges[i]);
	        }
	        if ((threatLevels[i]&0x3)!= 0) {
	            count++;
	        }
	    }
	    if (writer != null) {
	        writer.format("%s",count);
	    }

        // Because of short-circuiting, idleCount is decremented, after being tested, only when no
        // target is present and the count is unchanged. After a broadcast, 33 quiet pages
        // therefore pass silently, and the 34th page sends a count of 0 and resets the countdown.
        if ((count != threatCount) || (count > 0) || ((idleCount--) < 0)) {
            threatCount = count;
            idleCount = 32;

            log.trace("BIKE_RADAR_EVENT mDbId {} count {}",dbId,count);

            Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_RADAR");

            i.putExtra("count",threatCount);
            i.putExtra("threat", threatLevels);
            i.putExtra("range", ranges);
            i.putExtra("speed", this.speeds);
            i.putExtra("bd_id", dbId);

            context.sendBroadcast(i);
        }
        if (writer != null) {
            writer.println();
        }

	}

	public void antDecodePage87(byte[] data, PrintWriter writer, int dbId, Context context) {
	    int temp = data[2]&0xff;
	    // The level is the top two bits of byte 2, so it is 0-3. Since InitRadar sets errorLevel
	    // to -1, the first page 87 always broadcasts.
	    int level = temp >> 6;
	    int code = data[3]&0xff;

	    long changeTime = SystemClock.elapsedRealtime();
	    log.info("RADAR_ERROR level :{} code :{}",level, code );
	    if (writer != null) {
	        writer.format("RADAR_ERROR,%s,%s,%s,%s",changeTime,SensorBaseChannel.getRawString(data),level,code);
	    }

	    if ((errorLevel != level)||(errorCode != code)) {

	    errorLevel = level;

	    errorCode = code;

	        Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_RADAR_STATE");

	        i.putExtra("error_level",errorLevel);
	        i.putExtra("error_code",errorCode);
	        i.putExtra("bd_id", dbId);

	        context.sendBroadcast(i);
	    }
	    if (writer != null) {
	        writer.println();
	    }

	}
}
