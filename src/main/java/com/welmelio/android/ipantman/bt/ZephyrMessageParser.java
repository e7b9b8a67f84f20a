/*
 * Decodes 60-byte frames that start with 0x02, end with 0x03 and carry a CRC8, and broadcasts an
 * HR intent whenever the frame's 8-bit beat counter changes. parseBuffer compares the frame's
 * 16-bit clock and the counter with the previous frame, handling wrap-around, and turns the listed
 * beat timestamps into RR intervals. Frames whose bytes 3 to 10 match a fixed signature also feed
 * stride times into StrideReadings. init, called by the constructor, resets the counters and
 * creates the helpers.
 */
package com.welmelio.android.ipantman.bt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.sensors.MesgHolder;

import java.io.PrintWriter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZephyrMessageParser extends BtSensorBase {

    private static final Logger LOG = LoggerFactory.getLogger(ZephyrMessageParser.class);
    private static final byte[] cadenceSignature = { 0x1A, 0x00, 0x31, 0x65, 0x50, 0x00, 0x31, 0x62 };

    protected int lastTime;
    protected int lastCount;
    protected boolean started;
    protected StrideReadings strideReadings = null;

    private PrintWriter logWriter;
    private MesgHolder msgHolder;

    protected int[] rrOne = new int[] { 0 };
    protected int[] rrTwo = new int[] { 0, 0 };
    protected int[] rrThree = new int[] { 0, 0, 0 };
    protected int[] rrFour = new int[] { 0, 0, 0, 0 };

    public ZephyrMessageParser(Context context, Uri uri) {
        super(context, uri);
        init();
    }

    public void init() {
        lastCount = 0;
        lastTime = 0;
        started = false;
        strideReadings = new StrideReadings();
        msgHolder = new MesgHolder();
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtHr)) {
            logWriter = AntPlusMan.logWriter;
        } else {
            logWriter = null;
        }
    }

    @Override
    public void parseBuffer(byte[] buffer) {

        boolean valid = true;

        // TOTAL_SIZE = 60

        int time = (buffer[14] & 0xff) | ((buffer[15] & 0xff) << 8); // least significant.
        // Byte 13 is the beat counter, byte 12 the amount and byte 11 the stored value. The clock
        // above is little-endian, so 0x88 and 0x13 give 5000.
        int count = (buffer[13] & 0xff); // least significant.

        int amount = buffer[12] & 0xff;

        float hbn = ( buffer[11] & 0xff );

        LOG.debug("Z_HRM :" + amount);

        // The first frame seeds the clock and the counter, so it produces no event.
        if (!started) {
            valid = false;
            lastTime = time;
            lastCount = count;
            started = true;
            lastValue = hbn;
            SaveStateToUri();
        }
        // store the new value if it changed.
        if( hbn != lastValue) {
            lastValue = hbn;
            SaveStateToUri();
        }

        setCadence(buffer);

        // write out a debug hex log.
        if (logWriter != null) {
            msgHolder.setMsg(buffer);
            logWriter.format("HRM,%s,%s,%s,%s,%s", SystemClock.elapsedRealtime(), msgHolder.toString(), time, count, amount);
        }

        // Wrap examples: lastTime 65500 and time 100 give 100 - 65500 + 0x10000 = 136. lastCount
        // 254 and count 1 give 1 - 254 + 0x100 = 3.
        if (lastCount != count) {
            int timeDiff = time - lastTime;
            if (lastTime > time) { // wrap
                timeDiff += 0x10000;
            }
            lastTime = time;

            int countDiff = (count - lastCount);
            if (lastCount > count) { // wrap
                countDiff += 0x100;
            }
            lastCount = count;

            if (countDiff > 8*64) {
                LOG.warn("HR input count discontinuity got :" + countDiff);
                valid = false;
            }

            if (timeDiff == 0) {
                LOG.warn("HR input TimeDiff 0");
                valid = false;
            }

            int[] rr = null;
            if (valid) {
                int n = 0;
                // A countDiff above four falls through default into case 4, so at most four
                // intervals are read.
                switch (countDiff) {
                    default :
                    case 4 :
                        rr = rrFour;
                        n = 4;
                        break;
                    case 3 :
                        rr = rrThree;
                        n = 3;
                        break;
                    case 2 :
                        rr = rrTwo;
                        n = 2;
                        break;
                    case 1 :
                        rr = rrOne;
                        n = 1;
                        break;
                }
                int timeNow = time;
                // Beat timestamps from byte 16 onward are little-endian pairs, each older than the
                // one before. Each interval is the gap to the newer time, wrapped at 65536 and
                // scaled by 1024/1000. For example, time 5000 and a first beat at 4200 give 800,
                // which scales to 819.
                for (int i = 0; i < n; i++) {

                    int beatTime = (buffer[16 + (i * 2)] & 0xff) | ((buffer[17 + (i * 2)] & 0xff) << 8);
                    int interval = timeNow - beatTime;
                    if (interval < 0) {
                        interval += 65536;
                    }
                    rr[i] = (interval * 1024) / 1000;
                    timeNow = beatTime;
                }

                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.HR");
                intent.putExtra("count", countDiff);
                // time is measured on the frame's own clock, not on elapsed realtime.
                intent.putExtra("time", timeDiff);
                intent.putExtra("amount", amount);
                intent.putExtra("bd_id", mDbId);
                if( n > 0) {
                    intent.putExtra("rr", rr);
                }
                mContext.sendBroadcast(intent);
            }
            if (logWriter != null) {
                logWriter.format(",%s,%s,%s", timeDiff, countDiff, valid);
            }

        }

        if (logWriter != null) {
            logWriter.println();
        }
    }

    // This method determines if the cadence data is being sent from a Zephyr speed sensor
    // or a stride sensor and calculates the cadence value accordingly
    private int setCadence(byte[] buffer) {
        int cadence = 0;
        // check the part of the packet that will differ depending on the source
        if (Arrays.equals(copyByteArray(buffer, 3, 11), cadenceSignature)) {
            if (strideReadings == null) {
                strideReadings = new StrideReadings();
            }

            // Byte 54 holds the stride time. StrideReadings returns -1 until five times are
            // stored, and in that case cadence stays 0.
            strideReadings.updateStrideReading(buffer[54] & 0xFF);

            if (strideReadings.getCadence() != -1) {
                cadence = strideReadings.getCadence();
            }
        } else {
            // Otherwise bytes 56 and 57 form a little-endian value that is divided by 16, so 0x40
            // and 0x01 give 320 / 16 = 20.
            cadence = ((buffer[56] & 0xFF) | ((buffer[57] & 0xFF) << 8)) / 16;
        }

        return cadence;
    }

    /**
     * Returns a new array with srcArray[startIndex] up to, but not including, srcArray[endIndex].
     * It throws if the range falls outside srcArray.
     */
    public byte[] copyByteArray(byte[] srcArray, int startIndex, int endIndex) {
        int length = endIndex - startIndex;
        byte[] destArray = new byte[length];
        System.arraycopy(srcArray, startIndex, destArray, 0, length);
        return destArray;
    }

    @Override
    public int findNextAlignment(byte[] buffer) {
        // Looks for a 0x03 end byte followed by a 0x02 start byte and returns the index of the
        // 0x03, or -1 if there is none.
        for (int i = 0; i < buffer.length - 1; i++) {
            if (buffer[i] == 0x03 && buffer[i + 1] == 0x02) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isValid(byte[] msg) {

        boolean retValue = true;

        if (msg.length <= 59) {
            retValue = false;

        } else {
            // [00] 0x02
            if (msg[0] != 2) {
                retValue = false;
            } else {
                // [59] 0x03
                if (msg[59] != 3) {
                    retValue = false;
                } else {

                    // [58] 8bit CRC
                    byte crc8_val = SensorUtils.getCrc8(msg, 3, 0x37);
                    if (crc8_val != msg[58]) {
                        retValue = false;
                    }
                }
            }
        }
        return retValue;
    }

    @Override
    public int getFrameSize() {
        return (60);
    }

    @Override
    public int getMinFrameSize() {
        return 60;
    }

}
