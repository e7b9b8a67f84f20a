/*
 * Decodes running-dynamics pages 0 and 1 into cadence, oscillation, contact, balance, ratio and
 * step-length fields, broadcasting an event per page 0 that also carries the latest page-1 values.
 * Each decoded page then runs checkSessionLeader, which either asks the device to join the
 * app-wide session id through a 0x28 calibration request or posts the current rdSpeed to the
 * device through the service handler. txCompleteHandler clears the pending 0x28 request once it is
 * acknowledged. setHrSetRf must precede openChannel for the RF value and 0x1F86 period to be used.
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

public class SensorRunningDynamics extends SensorBaseChannel {
    private static final Logger LOG = LoggerFactory.getLogger(SensorRunningDynamics.class);

    /**
     * Zero means openChannel uses the base channel setup; any other value is passed as the RF byte
     * to antChannelSetup.
     */
    protected int hrSetRfValue;
    protected float cadence;
    protected boolean walking;
    protected boolean calibrationAllowed;
    protected float verticalOscillation;
    protected int groundContactTime;
    protected float stanceTime;
    /**
     * -1 marks that no step count has been seen yet; otherwise it holds the last 7-bit count
     * (0..127).
     */
    protected int lastCount;
    protected int totalCount;
    /**
     * Zero means no page 0 has been handled yet, so no event is sent; afterwards it is the
     * elapsedRealtime of the last page 0.
     */
    protected long lastTime;
    protected float groundContactBalance;
    protected float verticalRatio;
    protected int stepLength;
    protected boolean stepLengthValid;
    protected int sessionId;
    protected int reserved;
    protected float rdSpeed;
    /**
     * When true, checkSessionLeader skips the session-id check and goes straight to sending speed.
     */
    protected boolean amSessionLeader;

    public SensorRunningDynamics(Context context) {
        super( context );
        InitRunningDynamics();
    }

    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        // The top bit of byte 0 is masked off so pages 0x80 and 0x81 decode as pages 0 and 1.
        int page = data[0] & 0x7f;
        switch(page) {
            case 0:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage0(data);
                // Runs after both page types so the session check sees the newest sessionId (page
                // 1) or calibrationAllowed (page 0).
                checkSessionLeader();
                return true;
            case 1:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage1(data);
                checkSessionLeader();
                return true;
        }
        return false;
    }

    protected void InitRunningDynamics() {
        setmPeriod((short) 0x1000);
        setmType((short) 0x1e); // Device Type is RunningDynamics
        hrSetRfValue = 0;
        cadence = 0;
        walking = true;
        calibrationAllowed = true;
        verticalOscillation = 0;
        groundContactTime = 0;
        stanceTime = 0;
        // Resetting to -1 makes the next page 0 take its count as the reference instead of
        // producing a large delta.
        lastCount = -1;
        totalCount = 0;
        lastTime = 0;
        groundContactBalance = 0;
        verticalRatio = 0;
        stepLength = 0;
        stepLengthValid = false;
        sessionId = 0;
        rdSpeed = 0;
        amSessionLeader = false;
        reserved = 0;
        if ((AntPlusMan.logWriter!=null) && (AntPlusManApplication.logRunningDynamics)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    protected void antDecodePage0(byte[] data) {
        int whole;
        int fraction;
        int pagePeriod;
        int count;

        whole = data[1] & 0xff;
        fraction = data[2] & 0x1f;
        if(whole != 0) {
            // Cadence is whole steps plus a 5-bit fraction in 1/32 units, e.g. whole 90 and
            // fraction 16 give 90.5; a zero whole forces 0 even when the fraction is set.
            cadence = whole + ((float)fraction)/32.0f;
        } else {
            cadence = 0;
        }
        walking = (data[2] & 0x20) != 0;
        calibrationAllowed = (data[2] & 0x40) != 0;
        // Vertical oscillation is 11 bits of whole units (byte 3 plus the low 3 bits of byte 4)
        // with a 2-bit quarter fraction from bits 3-4 of byte 4.
        whole = (data[3] & 0xff) + (data[4] & 0x07)*0x100;
        fraction = ((data[4] >> 3) & 0x03);
        if(whole != 0) {
            verticalOscillation = whole + ((float)fraction)/4.0f;
        } else {
            verticalOscillation = 0;
        }
        // Ground contact time takes its low 3 bits from bits 5-7 of byte 4 and its high 8 bits
        // from byte 5, e.g. byte 4 top bits 0b101 and byte 5 = 30 give 5 + 240 = 245.
        groundContactTime = ((data[4] >> 5) & 0x07) + (data[5] & 0xff)*8;
        whole = data[6] & 0x7f;
        int stanceFraction = 0;
        // The stance fraction is split: bit 7 of byte 6 is its low bit and bit 0 of byte 7 its
        // high bit, e.g. byte 6 = 0xA3 and byte 7 bit 0 set give 35 + 3/4 = 35.75.
        stanceFraction |= (data[6] >> 7)&0x01;
        stanceFraction |= (data[7] & 0x01) << 1;
        stanceTime = whole + ((float)stanceFraction)/4.0f;
        // A whole part of 0 or above 100 is treated as no value, and such a 0 also keeps
        // stance_time out of the event.
        if((whole == 0) || (whole > 100)) {
            stanceTime = 0.0f;
        }
        // The step count is the 7-bit value in bits 1-7 of byte 7, so it wraps after 127.
        count = (data[7] >> 1) & 0x7f;

        long timeNow = SystemClock.elapsedRealtime();

        if(lastCount < 0) { // First count received so just store it
            lastCount = count;
            totalCount = 0;
        }

        // work out the delta taking into account roll over.
        if(count < lastCount) { // Assume roll over
            // Example: lastCount 120 and count 5 become 133, giving a delta of 13; masking with
            // 0x7f later stores 5 again as lastCount.
            count += 128;
        }

        if(debugWriter!=null) {
            debugWriter.format("RD_0,%s,%s,%s,%s,%s,%s,%s,%s,%s", timeNow,
                    getRawString(data),cadence,walking,calibrationAllowed,verticalOscillation,groundContactTime,stanceTime,count);
        }

        int delta = 0;
        if(count != lastCount) {
            delta = count - lastCount;
            totalCount += delta;
            lastCount = count&0x7f;
            if(debugWriter!=null) {
                debugWriter.format(",%s,%s", delta, totalCount);
            }
        }
        // The first page only sets the reference time
        if (lastTime != 0) {
            // Elapsed seconds since the previous page 0, e.g. 250 ms gives 0.25; every extra below
            // is only added when its value is above zero, except time, count, walking and bd_id.
            float deltaf = (timeNow - lastTime) / 1000f;
            Intent anIntent = new Intent("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS");
            anIntent.putExtra("time", deltaf);// seconds
            anIntent.putExtra("count", delta);
            if(cadence>0) {
                anIntent.putExtra("cadance", cadence);
            }
            if(verticalOscillation>0) {
                anIntent.putExtra("vertical_oscillation", verticalOscillation);
            }
            if(groundContactTime>0) {
                anIntent.putExtra("ground_contact_time", groundContactTime);
            }
            if(stanceTime>0) {
                anIntent.putExtra("stance_time", stanceTime);
            }
            anIntent.putExtra("walking", walking);
            if(groundContactBalance>0) {
                anIntent.putExtra("ground_contact_balance", groundContactBalance);
            }
            if(verticalRatio>0) {
                anIntent.putExtra("vertical_ratio", verticalRatio);
            }
            if(stepLength>0) {
                anIntent.putExtra("step_length", stepLength);
            }
            anIntent.putExtra("bd_id", mDbId);
            mContext.sendBroadcast(anIntent);
        }
        lastTime = timeNow;
        if(debugWriter!=null) {
            debugWriter.println();
        }
    }

    protected void antDecodePage1(byte[] data) {
        int temp;
        int temp2 = 0;
        // Ground contact balance is 7 whole bits from byte 1 plus a 5-bit 1/32 fraction whose low
        // bit is bit 7 of byte 1 and whose upper 4 bits are the low nibble of byte 2; a whole of 0
        // or above 100 gives 0.
        temp = data[1] & 0x7f;
        temp2 |= (data[1] >> 7) & 0x01;
        temp2 |= (data[2] & 0x0f) << 1;
        groundContactBalance = temp + ((float)temp2/32.0f);
        if((temp==0) || (temp>100)) {
            groundContactBalance = 0f;
        }
        // The vertical ratio whole part is 7 bits: the high nibble of byte 2 is the low 4 bits and
        // the low 3 bits of byte 3 the high bits, with bits 3-7 of byte 3 as a 1/32 fraction.
        temp2 = (data[3] & 0x07)*0x10 + ((data[2] >> 4) & 0x0f);
        verticalRatio = temp2 + (((float)((data[3] >> 3) & 0x1f)) / 32f);
        if(temp2>100) {
            verticalRatio = 0f;
        }
        // Step length is 13 bits (byte 4 plus the low 5 bits of byte 5); bit 5 of byte 5 flags it
        // as valid, though the broadcast uses it whenever it is above zero.
        stepLength = (data[4] & 0xff) + (data[5] & 0x1f)*0x100;
        stepLengthValid = (data[5] & 0x20) != 0;
        // Session id is a 16-bit little-endian value in bytes 6-7, compared against the app-wide
        // rdSessionId in checkSessionLeader.
        sessionId =  (data[6] & 0xff) + (data[7] & 0xff)*0x100;
        long timeNow = SystemClock.elapsedRealtime();

        if(debugWriter!=null) {
            debugWriter.format("RD_1,%s,%s,%s,%s,%s,%s,%s", timeNow,
                    getRawString(data),groundContactBalance,verticalRatio,stepLength,stepLengthValid,sessionId);
            debugWriter.println();
        }
    }

    protected void checkSessionLeader() {
        // A session request is only started when the device reports session 0, allows calibration
        // and no request is pending; calibrationState 4 marks the request pending until
        // txCompleteHandler clears it. A matching session or being leader instead queues a speed
        // send on the service handler with no delay.
        if((AntPlusManApplication.rdSessionId != sessionId) && !amSessionLeader) {
            if(calibrationAllowed && (sessionId == 0)) {
                LOG.info("mCalibrationState {}",calibrationState);
                if(calibrationState == 0) {
                    synchronized (this) {
                        calibrationState = 4;
                    }
                    postAlternativeCalibration(0x28, AntPlusManApplication.rdSessionId,false);
                }
            }
        } else {
            // Same session or I am the leader: send my current speed
            antPlusMan.service.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSpeedData(rdSpeed);
                }
            },0);
        }
    }

    @Override
    public void openChannel() {
        if(hrSetRfValue==0) {
            super.openChannel();
        } else {
            setmChannelState(SensorBase.ChannelStates.SEARCHING);
            LOG.info("RD_HR openChannel :{} SEARCHING", channelNumber);
            ClearQuality();
            // Configures the channel with the stored period, which setHrSetRf changes to 0x1F86,
            // and the RF value from setHrSetRf; a failed setup marks the channel CLOSED.
            if (!antChannelSetup((byte) 1, channelNumber, mDevId, (byte) mType, mTransType, period, (byte) hrSetRfValue, (byte) 0)) {
                LOG.warn("openChannel: failed to configure and open channel " + channelNumber + ".");
                setmChannelState(SensorBase.ChannelStates.CLOSED);
            }
        }
    }

    @Override
    protected boolean sendCalibrationRequest() {
        LOG.trace("RunningDynamics sendCalibrationRequest mCalibrationType :{} mCalibrationExtra {}", calibrationType, calibrationValue);
        byte txData[];
        switch (calibrationType) {
            case 0x28:
                txData = new byte[8];
                txData[0] = (byte) 0x20; // Command id. Set session leader
                // calibrationValue carries the session id posted by checkSessionLeader, sent
                // little-endian.
                txData[1] = (byte) (calibrationValue & 0xff); // session leader low byte
                txData[2] = (byte) ((calibrationValue >> 8) & 0xff); // session leader High byte
                txData[3] = (byte) 0xff; // rd_speed low byte Optional
                txData[4] = (byte) 0xff; // rd_speed high byte Optional
                txData[5] = (byte) 0xff; // rd_distance accumulation low byte Optional
                txData[6] = (byte) 0xff; // rd_distance accumulation high byte Optional
                txData[7] = (byte) 0xff; // Reserved
                LOG.info("sendCalibrationRequest SET_SESSION_LEADER channel :{} retry count :{}", channelNumber, calibrationRetries);
                sendCalReq(txData, "SET_SESSION_LEADER");
                return true;

            default:
                LOG.trace("sendCalibrationRequest type not recognised :{}", calibrationType);
                break;
        }
        // Calibration types other than 0x28 fall through to the base implementation.
        return super.sendCalibrationRequest();
    }


    /*
     * Encode and send speed data
     */
    protected void sendSpeedData(float speedBd) {
        int iSpeed = (int)speedBd;
        // The fraction is in 1/256 units split across two nibbles, e.g. 3.5 gives iSpeed 3 and
        // fSpeed 128, so byte 1 = 0x03 and byte 2 = 0xF8; only the low 4 bits of the integer part
        // are sent.
        int fSpeed = (int)((1.0 * 256.0)*(speedBd - iSpeed));
        byte[] txBuffer = new byte[8];
        txBuffer[0] = 0x10; // Command id. Send speed and distance accumulation
        txBuffer[1] = (byte)(iSpeed & 0x0f);
        txBuffer[1] |= (byte)((fSpeed & 0x0f)<<4);
        txBuffer[2] = (byte)((fSpeed >> 4) & 0x0f);
        txBuffer[2] |= (byte)0xf0; // no distance
        txBuffer[3] = (byte)0xff; // Distance low bytes
        txBuffer[4] = (byte)0xff; // Distance High byte
        txBuffer[5] = (byte)0xff; // Reserved
        txBuffer[6] = (byte)0xff; // Reserved
        txBuffer[7] = (byte)0xff; // Reserved
        LOG.trace("RD sendSpeedData channel :{} speed :{}", channelNumber, speedBd);
        sendDataReq(txBuffer,"RD_SPEED",0);
    }

    public void setHrSetRf(int hrSetRf) {
        hrSetRfValue = hrSetRf;
        // The period is changed together with the RF value so openChannel's RF branch opens with
        // 0x1F86 rather than the 0x1000 set in InitRunningDynamics.
        setmPeriod((short) 0x1F86);
    }

    @Override
    protected void txCompleteHandler() {
        synchronized (this) {
            if(calibrationState != 0) {
                // An acknowledged 0x28 request ends the pending state so checkSessionLeader may
                // issue another; any other type moves calibrationState to 2.
                switch (calibrationType) {

                    case 0x28:
                        calibrationState = 0;
                        LOG.info("sendCalibrationRequest SET_SESSION_LEADER channel :{} good :{}", channelNumber, calibrationRetries);
                        if(debugWriter!=null) {
                            long timeNow = SystemClock.elapsedRealtime();
                            debugWriter.format("SET_SESSION_LEADER Acked,%s,%s,%s,%s", timeNow, channelNumber, calibrationType, calibrationValue);
                            debugWriter.println();
                            debugWriter.flush();
                        }
                        break;

                    default:
                        calibrationState = 2;
                        break;
                }
            }
        }
    }

    public void setAmSessionLeader(boolean b) {
        amSessionLeader = b;
    }

    /**
     * Only stores the speed; it is sent the next time checkSessionLeader reaches the speed branch,
     * and the result is always true.
     */
    public boolean setRdSpeed(float newSpeed) {
        rdSpeed = newSpeed;
        return true;
    }
}
