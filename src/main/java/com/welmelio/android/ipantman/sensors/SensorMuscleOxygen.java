/*
 * Decodes ANT+ muscle oxygen data page 1 into a scaled concentration and percentage and broadcasts
 * them. DecodeDeviceDatePage accepts only page 1, marks the channel as tracking and passes the
 * page to antDecodePage1. That method acts only when the sequence byte changes, decodes the
 * capability bits again when the status byte changes, and unpacks packed 12-bit and 10-bit fields.
 * The public fields hold the latest decoded state between pages, and InitMuscleOxygen resets them
 * to their starting values.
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

/**
 * 
 * This class implements the ANT+ MuscleOxygen sensor.
 * 
 * 
 *
 */
public class SensorMuscleOxygen extends SensorBaseChannel {

    private static final Logger log = LoggerFactory.getLogger(SensorMuscleOxygen.class);

    /**
     * The last received sequence number.
     */
    public int lastSequence = -1;

    /**
     * The last received status byte.
     */
    public int lastStatusByte = 0;

    /**
     * A value of -1 in updateRate means no known rate; the raw fields hold unscaled page values,
     * and ambientLightError holds the last reported error state.
     */
    public boolean antFsEnabled = false;
    public float updateRate = -1;
    public int rawConcentration = 0;
    public int rawPercentage = 0;
    public int rawSignal = 0;
    public float concentration = 0;
    public float percentage = 0;
    public boolean ambientLightError = false;

    /**
     * Class constructor.
     */
    public SensorMuscleOxygen(final Context context) {
        super(context);
        InitMuscleOxygen();
    }

    /**
     * Decode the page to record.
     * 
     * @return true if the page was handled.
     */
    @Override
    public boolean DecodeDeviceDatePage(byte[] dpage) {
        // The mask ignores the top bit, so page byte 0x81 is handled as page 1 as well.
        if ((dpage[0] & 0x7F) != 1) {
            return false;
        }

        setmChannelState(SensorBase.ChannelStates.TRACKING);
        antDecodePage1(dpage);
        return true;
    }

    /**
     * Initialise the sensor specific fields and the debug writer.
     */
    public void InitMuscleOxygen() {
        setmPeriod((short) 0x2000);
        setmType((short) 0x1F);
        // Starting at -1 means the first page always counts as new, because sequence bytes range
        // from 0 to 255.
        lastSequence = -1;
        lastStatusByte = 0;
        antFsEnabled = false;
        updateRate = -1;
        rawConcentration = 0;
        rawPercentage = 0;
        rawSignal = 0;
        concentration = 0;
        percentage = 0;
        ambientLightError = false;
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.muscleOxygenDebug)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    /**
     * got a muscle oxygen page 1.
     * 
     * @param dpage
     *            the page.
     */
    public void antDecodePage1(final byte[] dpage) {

        // Byte 2 of the page is not read.
        final int sequence = 0xff & dpage[1];
        final int status = 0xff & dpage[3];
        int concLo = 0xff & dpage[4];
        int concHi = 0xff & dpage[5];
        int percLo = 0xff & dpage[6];
        int percHi = 0xff & dpage[7];

        final long timeNow = SystemClock.elapsedRealtime();
        if (debugWriter != null) {
            debugWriter.format("MO_1,%s,%s,%s,%s", timeNow, getRawString(dpage), Integer.valueOf(sequence), Integer.valueOf(status));
        }
        // A page repeating the last sequence number is ignored apart from its debug line.
        if (sequence != lastSequence) {
            lastSequence = sequence;
            // Because lastStatusByte starts at 0, a first status of 0 skips this block; the
            // defaults already match what 0 decodes to, which is ANT-FS off and rate -1.
            if (lastStatusByte != status) {
                lastStatusByte = status;
                antFsEnabled = (status & 1) == 1;
                // Bit 0 is the ANT-FS flag and bits 1 to 3 a rate code, so status 0x07 gives
                // ANT-FS on and code 3, which is rate 1; codes 5 to 7 give -1.
                switch ((status >> 1) & 7) {
                case 0:
                    updateRate = -1;
                    break;
                case 1:
                    updateRate = 0.25f;
                    break;
                case 2:
                    updateRate = 0.5f;
                    break;
                case 3:
                    updateRate = 1;
                    break;
                case 4:
                    updateRate = 2;
                    break;
                default:
                    updateRate = -1;
                }
                log.info("Muscle Oxygen Caps.  AntFS :{} UpdateRate :{}", antFsEnabled, updateRate);
                if (debugWriter != null) {
                    debugWriter.format(",%s,%s", antFsEnabled, updateRate);
                }
            }
            boolean error = false;
            // Concentration is 12 bits, percentage and signal 10 bits each. For example, byte 5 =
            // 0x12 and byte 4 = 0x34 give concentration 0x234 = 564, which scales to 5.64. Byte 7
            // = 2 and byte 6 = 0xC0 give percentage 8 + 3 = 11, which scales to 1.1.
            rawConcentration = ((concHi & 0xf) << 8) | concLo;
            rawPercentage = ((percHi & 0xff) << 2) | ((percLo & 0xc0) >> 6);
            rawSignal = ((percLo & 0x3f) << 4) | ((concHi & 0xf0) >> 4);
            // 4094 and 1022 flag an ambient light error, 4095 and 1023 leave the last value.
            switch (rawConcentration) {
            // On either flag code the scaled value is left unchanged, so the broadcast repeats the
            // previous reading.
            case 4094:
                error = true;
                break;
            case 4095:
                break;
            default:
                concentration = rawConcentration * 0.01f;
            }
            switch (rawPercentage) {
            case 1022:
                error = true;
                break;
            case 1023:
                break;
            default:
                percentage = rawPercentage * 0.1f;
            }
            // Only changes of the error state are logged, not every page.
            if (error != ambientLightError) {
                ambientLightError = error;
                log.info("Muscle Oxygen Ambient Light error changed to :{}", Boolean.valueOf(error));
            }
            if (debugWriter != null) {
                debugWriter.format(",%s,%s,%s,%s,%s,%s", Integer.valueOf(rawConcentration), Integer.valueOf(rawSignal),
                        Integer.valueOf(rawPercentage), Float.valueOf(concentration), Float.valueOf(percentage), Boolean.valueOf(error));
            }
            log.trace("Muscle Oxygen Concentratio :{} Percentage :{} Error :{}", Float.valueOf(concentration), Float.valueOf(percentage), Boolean.valueOf(error));
            // Sent once per new sequence number, with the error flag of this page alone.
            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.MUSCLE_OXYGEN");
            intent.putExtra("amount", concentration);
            intent.putExtra("percent", percentage);
            intent.putExtra("error", error);
            intent.putExtra("bd_id", this.mDbId);
            mContext.sendBroadcast(intent);
        }
        // Ends the debug line begun for every page, including ignored repeats.
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

}
