/*
 * Decodes ANT+ suspension data pages into broadcasts and stored device parameters, and sends page
 * 0x20 requests that change fork and shock damping and auto mode. DecodeDeviceDatePage routes each
 * page by number. Page 0x10 goes through updateOne, which tracks each channel's value and decides
 * when to broadcast; pages 0x30 to 0x33 store counters as extra string parameters. mExtraInt holds
 * the packed state shared by decoding and calibration: byte 0 is the fork setting, byte 1 the
 * shock setting, and bytes 2 and 3 become 0xff once that position has reported.
 * sendCalibrationRequest compares calibrationValue with that state and sends at most one change
 * per call, and txCompleteHandler posts a delayed runnable for calibration type 10 after each
 * transmit completes.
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

public class SensorSuspension extends SensorBaseChannel {

    private static final Logger log = LoggerFactory.getLogger(SensorSuspension.class);

    /**
     * The number of identical page 16 readings on a channel after which updateOne reports the
     * value anyway. The countdown goes 8, 7, … 0, so an unchanged setting is broadcast again on
     * every eighth repeat.
     */
    private final int repeatLimit = 2 * 4;

    /**
     * The last raw byte seen per channel: index 0 for position 0 and index 1 for position 1.
     * InitSuspension sets it to -1, so the first reading always counts as a change, because a
     * masked byte is 0 to 255.
     */
    public int[] lastValues;
    /**
     * The countdown per channel toward the forced repeat report.
     */
    public int[] repeatCounts;

    /**
     * A working copy of the packed layout kept in mExtraInt. antDecodePage16 rebuilds it from
     * mExtraInt on each page and writes it back only when it changed.
     */
    public int packedState;

    /**
     * The counter written into byte 3 of each calibration request and incremented on each send.
     * Only its low 8 bits are sent, so it wraps after 255.
     */
    public int sequence = 0;

    public SensorSuspension(Context con) {
        super(con);
        InitSuspension();
    }

    /**
     * Returns true when the channel's value changed or has repeated repeatLimit times since it was
     * last reported, and restarts the countdown in either case. A changed value with bit 7 set is
     * stored in packedState as 0x80 alone: 0x9e becomes 0x80, while 0x1e is kept. lastValues keeps
     * the full byte, so a damping change under auto still counts as a change.
     */
    private boolean updateOne(int channel, int value) {
        boolean ret = false;
        if (value != lastValues[channel]) {
            ret = true;

            lastValues[channel] = value;
            repeatCounts[channel] = repeatLimit;
            if((value&0x80)!=0) {
                value = 0x80;
            }
            // Keep the damping value, or only the auto flag when auto is set.
            packedState = (packedState & ~(0xff << (channel * 8))) | ((value & 0xff) << (channel * 8));
        } else {
            repeatCounts[channel]--;
            if (repeatCounts[channel] <= 0) {
                ret = true;
                repeatCounts[channel] = repeatLimit;
            }
        }
        return ret;
    }

    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        // Returns false only for page numbers it does not handle, and then leaves the channel
        // state unchanged. Each handled page marks the channel TRACKING before decoding.
        boolean ret = true;
        // The top bit of the page number is ignored.
        int page = (data[0] & 0x7f);
        switch (page) {
        case 0x10:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage16(data);
            break;
        case 0x30:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage48_49(data,false);
            break;
        case 0x31:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage48_49(data,true);
            break;
        case 0x32:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage50(data);
            break;
        case 0x33:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage51(data);
            break;

        default:
            ret = false;
            break;
        }
        return ret;
    }

    /**
     * Resets the tracking for both channels and sets period 8192 and device type 116. Debug lines
     * go to the shared log writer only when suspension logging is enabled.
     */
    public void InitSuspension() {
        setmPeriod((short) 8192);
        setmType((short) 116);

        sequence = 0;
        lastValues = new int[2];
        repeatCounts = new int[2];
        packedState = 0;
        for (int i = 0; i < 2; i++) {
            lastValues[i] = -1;
            repeatCounts[i] = repeatLimit;
        }

        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logSuspension)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    /**
     * antDecodePage16 SUSP_16
     * 
     * @param data
     */
    public void antDecodePage16(byte[] data) {
        // The low 3 bits of byte 1 select the position. 0 updates channel 0, 1 updates channel 1,
        // and 2 updates both with the same value. Any other value touches nothing, so dirty stays
        // false and nothing is broadcast.
        int position = data[1] & 0x07;

        // Byte 7 carries the setting: bit 7 is the auto flag and bits 0 to 6 are the amount sent
        // as percent.
        int value = (data[7] & 0xff);

        long now = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("SUSP_16,%s,%s,%s,%s", now, getRawString(data), position, value);
        }
        boolean dirty = false;
        // Mark the reported positions as present.
        packedState = mExtraInt;
        if ((position == 0) || (position == 2)) {
            dirty = dirty | updateOne(0, value);
            packedState = packedState | 0x00ff0000;
        }
        if ((position == 1) || (position == 2)) {
            // The non-short-circuit | makes updateOne run for channel 1 even when channel 0
            // already set dirty, so both values and both countdowns stay current.
            dirty = dirty | updateOne(1, value);
            packedState = packedState | 0xff000000;
        }
        if (dirty) {
            float amount = (value & 0x7f);
            boolean auto = ((value & 0x80) != 0);
            // Persists only when the packed state actually moved. A forced repeat report, for
            // example, broadcasts again without saving.
            if (packedState != mExtraInt) {
                mExtraInt = packedState;
                SaveStateToUri();
            }
            // The broadcast carries the raw position, so position 2 reports one value that covers
            // both channels.
            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.SUSPENSION");
            intent.putExtra("position", position);
            intent.putExtra("percent", amount);
            intent.putExtra("auto", auto);
            intent.putExtra("bd_id", mDbId);
            mContext.sendBroadcast(intent);
            if (debugWriter != null) {
                debugWriter.format(",%s,%s", amount, auto);
            }
        }
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    /**
     * antDecodePage48_49 SUSP_48_49
     * @param data
     * @param auto
     */
    public void antDecodePage48_49(byte[] data, boolean auto) {
        String key;
        String stringVal;
        String prefix;
        int position = data[1] & 0x07;
        // Little-endian counts: a 16-bit lock/unlock count from bytes 2-3 and 24-bit operating
        // minutes from bytes 4-6. For example, bytes 4..6 = 0x10, 0x27, 0x00 give 10000 minutes.
        int lock_unlock_count = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
        int operating_time_mins = (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16);

        long now = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("SUSP_48_49,%s,%s,%s,%s,%s,%s", auto, now, getRawString(data), position, lock_unlock_count, operating_time_mins);
        }
        // Page 0x31 stores its values under Auto_ keys and page 0x30 under Manual_ keys, so the
        // two pages never overwrite each other.
        if (auto) {
            prefix = "Auto_";
        } else {
            prefix = "Manual_";
        }

        key = prefix + "lock_unlock_count";
        stringVal = "" + lock_unlock_count;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage48_49 : {}: {}", key, lock_unlock_count);

        key = prefix + "operating_time_mins";
        stringVal = "" + operating_time_mins;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage48_49 : {}: {}", key, operating_time_mins);

        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    /**
     * antDecodePage50 SUSP_50
     * 
     * @param data
     */
    public void antDecodePage50(byte[] data) {
        String key = null;
        String stringVal;
        int position = data[1] & 0x07;
        // Bytes 2 and 3 are not read. Both counts are little-endian 16-bit, up to 65535.
        int freefall_count = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
        int longest_fall_ms = (data[6] & 0xff) | ((data[7] & 0xff) << 8);

        long now = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("SUSP_50,%s,%s,%s,%s,%s", now, getRawString(data), position, freefall_count, longest_fall_ms);
        }

        key = "freefall_count";
        stringVal = "" + freefall_count;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage50 : {}: {}", key, freefall_count);

        key = "longest_fall_ms";
        stringVal = "" + longest_fall_ms;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage50 : {}: {}", key, longest_fall_ms);

        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    /**
     * antDecodePage51 SUSP_51
     * @param data
     */
    public void antDecodePage51(byte[] data) {
        String key = null;
        String stringVal;
 
        int position = data[1] & 0x07;
        int charge_cycles = (data[4] & 0xff)| ((data[5] & 0xff) << 8);
        // The temperatures are taken without masking, so each byte is sign-extended: 0xF6 gives
        // -10, and the range is -128 to 127. charge_cycles, by contrast, is unsigned.
        int min_temp = data[6];
        int max_temp = data[7];

        long now = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("SUSP_51,%s,%s,%s,%s,%s,%s", now, getRawString(data), position, charge_cycles, min_temp,max_temp);
        }

        key = "charge_cycles";
        stringVal = "" + charge_cycles;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage51 : {}: {}", key, charge_cycles);

        key = "min_temp";
        stringVal = "" + min_temp;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage51 : {}: {}", key, min_temp);

        key = "max_temp";
        stringVal = "" + max_temp;
        setExtraStringParam(key, stringVal);
        log.info("antDecodePage51 : {}: {}", key, max_temp);

        if (debugWriter != null) {
            debugWriter.println();
        }

    }

    @Override
    protected boolean sendCalibrationRequest() {
        // calibrationValue holds the requested fork setting in its low byte and the shock setting
        // in the next byte, in the same layout as mExtraInt's low bytes (bit 7 auto, bits 0-6
        // damping). For type 10, each call sends at most one page 0x20 message and returns true
        // whether or not a message was sent.
        byte[] calData = new byte[8];

        log.trace("Suspension sendCalibrationRequest mCalibrationType :{} mCalibrationExtra {} {} mExtraInt :{} {} caps :{} {}", calibrationType, (calibrationValue >> 8) & 0xff, (calibrationValue & 0xff),
                (mExtraInt >> 8) & 0xff, (mExtraInt & 0xff), (mExtraInt >> 24 & 0xff), (mExtraInt>> 16 & 0xff));

        if (calibrationType != 10) {
            log.trace("sendCalibrationRequest type not recognised :{}", calibrationType);
            return super.sendCalibrationRequest();
        }

        // Shifting mExtraInt right by 16 lines up the fork and shock capability bytes with the
        // fork and shock setting bytes, so only positions that have reported are compared. For
        // example, with no shock seen yet, a different shock request on its own leaves this false
        // and nothing is sent.
        if (((mExtraInt >> 16) & calibrationValue) != ((mExtraInt >> 16) & mExtraInt)) {
            if ((calibrationValue & 0xff) != ((calibrationValue >> 8) & 0xff)) {
                // Fork and shock settings differ, so set them one at a time.
                int forkCaps = (mExtraInt >> 16) & 0xff;
                int shockCaps = (mExtraInt >> 24) & 0xff;
                int wanted;
                int current;
                String name;
                int calState;
                // The fork counts as matching when its auto flags agree and either auto is wanted
                // or the damping also agrees; damping is ignored under auto.
                if (((calibrationValue & 0x80 & forkCaps) == (mExtraInt & 0x80 & forkCaps))
                        && (((calibrationValue & 0x80 & forkCaps) != 0) || ((calibrationValue & 0x7f & forkCaps) == (mExtraInt & 0x7f & forkCaps)))) {
                    // Fork already matches, so do the shock.
                    wanted = (calibrationValue >> 8) & 0xff & shockCaps;
                    current = (mExtraInt >> 8) & 0xff & shockCaps;
                    name = "shock";
                    calState = 1;
                } else {
                    wanted = calibrationValue & 0xff & forkCaps;
                    current = mExtraInt & 0xff & forkCaps;
                    name = "Fork";
                    calState = 0;
                }

                // An auto change is sent before any damping change. Byte 4 is 0x08 plus the
                // position (0 fork, 1 shock), and byte 7 is 1 for on or 0 for off.
                int auto = wanted & 0x80;
                if (auto != (current & 0x80)) {
                    calData[0] = 0x20;
                    calData[1] = (byte) 0xff;
                    calData[2] = (byte) 0xff;
                    calData[3] = (byte) (sequence++ & 0xff);
                    calData[4] = (byte) (0x08 | calState);
                    calData[5] = (byte) 0xff;
                    calData[6] = (byte) 0xff;
                    calData[7] = (byte) (auto >> 7);
                    log.info("sendCalibrationRequest SUSPENSION_{}_AUTO channel :{} retry count :{}", name, channelNumber, calibrationRetries);
                    sendCalReq(calData, "SUSPENSION_" + name + "_AUTO");
                    return true;
                }

                // Damping is set only when the target is not in auto. Byte 4 is the position alone
                // and byte 7 is the damping, 0-127.
                if (auto == 0) {
                    int damping = wanted & 0x7f;
                    if (damping != (current & 0x7f)) {
                        calData[0] = 0x20;
                        calData[1] = (byte) 0xff;
                        calData[2] = (byte) 0xff;
                        calData[3] = (byte) (sequence++ & 0xff);
                        calData[4] = (byte) (0x00 | calState);
                        calData[5] = (byte) 0xff;
                        calData[6] = (byte) 0xff;
                        calData[7] = (byte) damping;
                        log.info("sendCalibrationRequest SUSPENSION_{}_DAMPING channel :{} retry count :{}", name, channelNumber, calibrationRetries);
                        sendCalReq(calData, "SUSPENSION_" + name + "_DAMPING");
                        return true;
                    }
                }
                log.warn("sendCalibrationRequest no support for none both yet mCalibrationExtra :{}", calibrationValue);
                return true;
            }

            // Both positions want the same setting, so one message first brings both auto flags
            // into line. Byte 4 is 0x0a and byte 7 is taken from bit 7 of the fork byte.
            if (((calibrationValue & 0x8080) != (mExtraInt & 0x8080))) {
                calData[0] = 0x20;
                calData[1] = (byte) 0xff;
                calData[2] = (byte) 0xff;
                calData[3] = (byte) (sequence++ & 0xff);
                calData[4] = (byte) 0x0a;
                calData[5] = (byte) 0xff;
                calData[6] = (byte) 0xff;
                calData[7] = (byte) ((calibrationValue & 0x80) >> 7);
                log.info("sendCalibrationRequest SUSPENSION_BOTH_AUTO channel :{} retry count :{}", channelNumber, calibrationRetries);
                sendCalReq(calData, "SUSPENSION_BOTH_AUTO");
                return true;
            }

            // Then, with auto off for both, the fork byte's damping is sent for both with byte 4 =
            // 0x02. Unlike the split path, these comparisons use no capability masks.
            if (((calibrationValue & 0x8080) == 0) && ((calibrationValue & 0x7f7f) != (mExtraInt & 0x7f7f))) {
                calData[0] = 0x20;
                calData[1] = (byte) 0xff;
                calData[2] = (byte) 0xff;
                calData[3] = (byte) (sequence++ & 0xff);
                calData[4] = (byte) 0x02;
                calData[5] = (byte) 0xff;
                calData[6] = (byte) 0xff;
                calData[7] = (byte) (calibrationValue & 0x7f);

                log.info("sendCalibrationRequest SUSPENSION_BOTH_DAMPING channel :{} retry count :{}", channelNumber, calibrationRetries);
                sendCalReq(calData, "SUSPENSION_BOTH_DAMPING");
                return true;
            }
        } else {
            log.trace("sendCalibrationRequest look ok mCalibrationExtra :{}", calibrationValue);
        }

        return true;
    }

    @Override
    protected void txCompleteHandler() {
        // Runs under the object lock while it changes calibrationState. For type 10 the state
        // returns to 0 instead of 2. sendCalibrationRequest sends only one change per call, so a
        // request that touches both auto and damping, or both fork and shock, needs further calls.
        synchronized (this) {
            if (calibrationState != 0) {
                if (calibrationType != 10) {
                    calibrationState = 2;

                } else {
                    // Reset before requesting the next update.
                    calibrationState = 0;
                    // Slight delay
                    antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 300);
                }
            }
        }
    }

}
