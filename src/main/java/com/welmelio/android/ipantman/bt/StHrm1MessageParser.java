/*
 * Parses fixed 17-byte heart-rate frames marked by 0xfa and 0x81 in the header, and broadcasts an
 * HR intent for frames that carry at least one non-zero beat field. parseBuffer checks the header
 * at offset 0, then decodes the stored value, the amount and three 24-bit fields. It measures the
 * time between reporting frames with elapsed realtime. The last report time, the start flag and
 * the AmountGenerator persist between frames. init resets them and picks up the shared log writer
 * only when HR logging is enabled.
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

public class StHrm1MessageParser extends BtSensorBase {
    private static final Logger LOG = LoggerFactory.getLogger(StHrm1MessageParser.class);

    protected long lastTime;

    protected boolean started;

    private PrintWriter logWriter;
    private MesgHolder msgHolder;

    protected AmountGenerator amountGenerator = null;

    public StHrm1MessageParser(Context context, Uri deviceUri) {
        super(context, deviceUri);
        init();
    }

    /**
     * Byte 0 must be 0xfa, bytes 1 and 2 must add up to 0xff (e.g. 0x11 and 0xee), and byte 3 must
     * be 0x81. Only these four bytes are read.
     */
    private boolean packetValid(byte[] msg, int offset) {
        boolean retValue = true;

        // [00] 0xfa
        if ((msg[offset + 0] & 0xff) != 0xfa) {
            retValue = false;
        }
        // [1] + [2] 0xff
        if (((msg[offset + 2] & 0xff) + (msg[offset + 1] & 0xff)) != 0xff) {
            retValue = false;
        }
        // [03] 0x81
        if ((msg[offset + 3] & 0xff) != 0x81) {
            retValue = false;
        }
        return retValue;
    }

    @Override
    public int findNextAlignment(byte[] buffer) {
        // Stopping four bytes short of the end keeps the four-byte header check inside the array.
        // The method returns -1 when no header is found.
        for (int i = 0; i < buffer.length - 4; i++) {
            if (packetValid(buffer, i)) {
                return i;
            }
        }
        return -1;
    }

    public void init() {
        lastTime = 0;
        started = false;
        msgHolder = new MesgHolder();
        amountGenerator = new AmountGenerator();
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtHr)) {
            logWriter = AntPlusMan.logWriter;
        } else {
            logWriter = null;
        }
    }

    @Override
    public void parseBuffer(byte[] buffer) {

        int timeDiff;
        boolean valid = true;

        boolean validPacket = packetValid(buffer, 0);

        long time = SystemClock.elapsedRealtime();

        if (validPacket) {
            int amount = buffer[5] & 0xff;

            // Only the low seven bits of byte 4 are kept as the stored value.
            float hbn = ( buffer[4] & 0x7f );

            // Each field is a 24-bit big-endian number, so 0x00, 0x03, 0x20 gives 800. A zero
            // field is counted as absent.
            int val1 = ((buffer[6] & 0xff) << 16) + ((buffer[7] & 0xff) << 8) + (buffer[8] & 0xff);
            int val2 = ((buffer[9] & 0xff) << 16) + ((buffer[10] & 0xff) << 8) + (buffer[11] & 0xff);
            int val3 = ((buffer[12] & 0xff) << 16) + ((buffer[13] & 0xff) << 8) + (buffer[14] & 0xff);

            int rrCount = 0;
            if (val1 != 0) {
                rrCount++;
            }
            if (val2 != 0) {
                rrCount++;
            }
            if (val3 != 0) {
                rrCount++;
            }

            // The first valid frame sets lastTime to now. If it carries beat fields, its timeDiff
            // is 0 and valid is already false, so it sends no event.
            if (!started) {
                valid = false;
                lastTime = time;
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
            if (logWriter != null) {
                msgHolder.setMsg(buffer);
                logWriter.format("HRM,%s,%s,%s,%s,%s,%s,%s", time, msgHolder.toStringPartial(0x11), rrCount, amount, val1, val2, val3);
            }

            // Frames with no non-zero field leave lastTime unchanged, so the next timeDiff also
            // spans them.
            if (rrCount > 0) {

                timeDiff = (int) (time - lastTime);
                lastTime = time;

                // The generator is updated on every reporting frame, whatever the value of valid,
                // because & evaluates both sides.
                int count = amountGenerator.update(amount);
                if (count > 0 & valid) {
                    valid = true;
                } else {
                    valid = false;
                }
                if (timeDiff == 0) {
                    LOG.warn("HR input TimeDiff 0");
                    valid = false;
                }
                if (valid) {
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.event.HR");
                    intent.putExtra("count", count);
                    intent.putExtra("time", timeDiff);
                    intent.putExtra("amount", amount);
                    intent.putExtra("bd_id", mDbId);
                    mContext.sendBroadcast(intent);
                    LOG.trace("ST_HRM1 :{} {}", amount, rrCount);
                }
                if (logWriter != null) {
                    logWriter.format(",%s,%s,%s", timeDiff, count, valid);
                }
            }
        } else {
            // Frames that fail the header check still get a log record, tagged HRM_BAD, and change
            // no state.
            if (logWriter != null) {
                msgHolder.setMsg(buffer);
                logWriter.format("HRM_BAD,%s,%s", time, msgHolder.toStringPartial(buffer[1] & 0xff));
            }
        }
        if (logWriter != null) {
            logWriter.println();
        }
    }

    @Override
    public int getFrameSize() {
        return (0x11);
    }

    @Override
    public int getMinFrameSize() {
        return 0x11;
    }

    @Override
    public boolean isValid(byte[] buffer) {
        return packetValid(buffer, 0);
    }

}
