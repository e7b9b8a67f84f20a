/*
 * Decodes data pages from older sensors that mark a page change only by flipping bit 7 of the
 * first byte, and reports their battery state. antDecodeDataPage first waits until the toggle bit
 * shows a run of four messages of one value followed by a run of four of the other. From then on
 * pageState stays EXT, and the low seven bits of byte 0 select a page: common pages 1–3 are stored
 * in shared sensor fields and pages 4–7 are passed to overridable hooks. Every message, in any
 * state, is also handed to the subclass through antDecodePage0. doBatteryInfo and
 * onNewBatteryStatus both map a battery status to a BatteryState, save it with SaveStateToUri and
 * broadcast a battery intent.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Base for legacy sensors whose data pages are detected by a toggle bit.
 *
 */
public abstract class SensorOld extends SensorBaseChannel implements AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver {

    private final static Logger logger = LoggerFactory.getLogger(SensorOld.class);
    /**
     * INIT waits for the first message, TOGGLE0 and TOGGLE1 count a run of messages with bit 7
     * clear or set, and EXT means the toggle pattern has been seen, so extended pages are decoded.
     */
    protected enum OldStatePage {
        TOGGLE0, TOGGLE1, INIT,EXT
    }
    /**
     * Protected so subclasses can tell whether extended pages are being decoded; in this class
     * only InitOld moves it back out of EXT.
     */
    protected OldStatePage pageState;
    /**
     * Each count holds the length of the latest run of its bit value. It restarts at 1 when a new
     * run of that value begins and is not cleared when the other value's run starts, so both
     * lengths are known when a run ends.
     */
    private int toggle0Count;
    private int toggle1Count;

    public SensorOld(Context context) {
        super(context);
        InitOld();
    }

    /**
     * Restarts toggle detection from scratch; after a call, no extended pages are decoded until
     * the pattern is seen again.
     */
    public void InitOld() {
        pageState = OldStatePage.INIT;
        toggle0Count = 0;
        toggle1Count = 0;
    }
    
    @Override
    public void antDecodeDataPage(byte[] antMessage) {
        // Called for every message, before toggle detection.
        antDataPageStateMachine(antMessage);
        if(pageState != OldStatePage.EXT) {
            if(pageState == OldStatePage.INIT ) {
                // The first message only fixes which run is being counted. If it arrives mid-run,
                // the first run can be shorter than four, which fails the check and delays
                // detection by one more pair of runs.
                if ((antMessage[0] & 0x80)==0) {
                    pageState =  OldStatePage.TOGGLE0;
                    toggle0Count = 1;
                } else {
                    pageState =  OldStatePage.TOGGLE1;
                    toggle1Count = 1;
                }
            } else if(pageState == OldStatePage.TOGGLE0) {
                if ((antMessage[0] & 0x80)!=0) {
                    // A run ends when the bit flips, and detection needs this run and the previous
                    // one to be exactly four long. Starting with bit clear: toggle0Count goes 1 to
                    // 4, then a set bit gives (4,0), so TOGGLE1 starts at 1. Ones grow to 4, then
                    // the next clear bit gives (4,4) and EXT. A run of three or five restarts the
                    // wait.
                    if ((toggle0Count == 4) && (toggle1Count == 4)) {
                        pageState = OldStatePage.EXT;
                        logger.debug("antDecodeDataPage good toggle pattern ch :"+channelNumber );
                    } else {
                        pageState =  OldStatePage.TOGGLE1;
                        toggle1Count = 1;
                    }
                } else {
                    toggle0Count++;
                }
            } else if(pageState == OldStatePage.TOGGLE1) {
                // Mirror of the TOGGLE0 branch with the bit values swapped.
                if ((antMessage[0] & 0x80)==0) {
                    if ((toggle0Count == 4) && (toggle1Count == 4)) {
                        pageState = OldStatePage.EXT;
                        logger.debug("antDecodeDataPage good toggle pattern ch :"+channelNumber );
                    } else {
                        pageState =  OldStatePage.TOGGLE0;
                        toggle0Count = 1;
                    }
                } else {
                    toggle1Count++;
                }
            }
        }

        // Checked after the detection block, so the message that completes the pattern is also
        // decoded as an extended page in the same call.
        if(pageState == OldStatePage.EXT) {
            // Bit 7 is the toggle, so only the low seven bits give the page number; pages outside
            // 1–7 are ignored here.
            switch (antMessage[0] & 0x7f) {
                case 1:
                    if (!batteryInfoReceived) {
                        // Bytes 1–3 form a little-endian 24-bit count; for bytes 0x10, 0x00, 0x00,
                        // time is 16 and mBatTime becomes 32.
                        int time = antMessage[1]&0xff;
                        time |= (antMessage[2]&0xff) << 8;
                        time |= (antMessage[3]&0xff) << 16;
                        time &= 0xffffff;

                        mBatTime = time << 1;
                        logger.debug("Old Battery Info recived. Age :"+GetBatTimeString());
                        SaveStateToUri();

                        // This page carries only the time, so amount, state and voltage are sent
                        // as -1 and max_sstate as 0.
                        final Intent broadcastIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
                        broadcastIntent.putExtra("index",0);
                        broadcastIntent.putExtra("sub_index",0);
                        broadcastIntent.putExtra("amount",-1);
                        broadcastIntent.putExtra("state",-1);
                        broadcastIntent.putExtra("max_sstate",0);
                        broadcastIntent.putExtra("bd_id",this.mDbId);
                        broadcastIntent.putExtra("time",mBatTime);
                        broadcastIntent.putExtra("voltage",-1f);

                        this.mContext.sendBroadcast(broadcastIntent);
                    }

                    break;
                case 2:
                    if (!manufacturerInfoReceived) {
                        // Bytes 2–3 are a little-endian 16-bit value that becomes the upper half
                        // of mSN, with the low 16 bits of mDevId below it. For bytes 0x34, 0x12
                        // and mDevId 0x5678, the serial is 0x12345678.
                        mManId = (short) (antMessage[1]&0xff);
                        int temp = antMessage[2]&0xff;
                        temp |= (antMessage[3]&0xff) << 8;
                        temp &= 0xffff;

                        mSN = (temp << 16) | (mDevId & 0xffff);
                        // Setting the flag makes later copies of page 2 be skipped, so the first
                        // one received is kept.
                        manufacturerInfoReceived = true;
                        logger.debug("Old Manufacturer Info recived. temp :" + temp + " devId :"+mDevId );
                        SaveStateToUri();
                    }
                    break;
                case 3:
                    if (!productInfoReceived) {
                        // The hardware and software versions keep the signed byte value, while the
                        // model number is read unsigned.
                        mHwVe = antMessage[1];
                        mSwVe = antMessage[2];
                        mModelNo = (short) (antMessage[3]&0xff);
                        productInfoReceived = true;
                        logger.debug("Old Product Info recived. HwVe :" + mHwVe + " SwVe :" + mSwVe + " model no. :" + mModelNo);
                        SaveStateToUri();
                    }
                    break;
                case 4:
                    antDecodePage4(antMessage);
                    break;
                case 5:
                    antDecodePage5(antMessage);
                    break;
                case 6:
                    antDecodePage6(antMessage);
                    break;
                case 7:
                    antDecodePage7(antMessage);
                    break;
            }
        }
        // Reached for every message, whatever the toggle state, so the channel is marked tracking
        // and the subclass decodes its main data from each message.
        setmChannelState(SensorBase.ChannelStates.TRACKING);
        antDecodePage0(antMessage);
    }

    public abstract void antDecodePage0(byte[] antMessage);
    /**
     * Empty hooks for pages 4–7, called only in EXT state; subclasses override the ones their
     * device sends.
     */
    public void antDecodePage4(byte[] antMessage) { }
    public void antDecodePage5(byte[] antMessage) { }
    public void antDecodePage6(byte[] antMessage) { }
    public void antDecodePage7(byte[] antMessage) { }

    public void doBatteryInfo(int statusByte,int batteryLevel,int fractionalVoltage) {

        // Bits 4–6 of the status byte hold the battery state; 0x70 has no case, so it falls to the
        // warning and leaves UNKNOWEN.
        int batBits = statusByte & 0x70;
        SensorBase.BatteryState battery = SensorBase.BatteryState.UNKNOWEN;
        switch (batBits) {
            case 0x60 :
                    battery = SensorBase.BatteryState.CHARGING;
                break;
            case 0x50 :
                    battery = SensorBase.BatteryState.CRITICAL;
                    // A critical battery sends a separate notice broadcast as well as the percent
                    // event sent below; the uri extra is left out when mUri is null.
                    Intent criticalIntent = new Intent("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
                    if(mUri != null) criticalIntent.putExtra("uri",mUri.toString());
                    criticalIntent.putExtra("bd_id",this.mDbId);
                    this.mContext.sendBroadcast(criticalIntent);

                break;
            case 0x40 :
                    battery = SensorBase.BatteryState.LOW;
                break;
            case 0x30 :
                    battery = SensorBase.BatteryState.OK;
                break;
            case 0x20 :
                    battery = SensorBase.BatteryState.GOOD;
                break;
            case 0x10 :
                    battery = SensorBase.BatteryState.NEW;
                break;
            case 0x00 :
                    battery = SensorBase.BatteryState.UNKNOWEN;
                break;
            default: {
                    logger.warn("doBatteryInfo Bat status Invalid " + batBits);
                }
        }

        // The voltage stays -1 when the low nibble is 0xF. Example: statusByte 0x33 with
        // fractionalVoltage 128 gives state OK and 3 + 128/256 = 3.5 V.
        float voltage = -1.0f;
        // check for invalid
        if( (statusByte & 0xf) != 0xf) {
            // low 4 bits are whole volts, the fraction is in 1/256 volt
            voltage = (statusByte & 0xf) + (fractionalVoltage / 256.0f);
        }

        logger.debug("Battery Info received. Ch: {} State:{} Voltage:{}, Percent:{}", channelNumber, battery, voltage, batteryLevel);

        // An invalid voltage keeps the last stored value, while the state is always replaced.
        if(voltage >= 0f) {
            mBatVoltage = voltage;
        }
        mBatState = battery;
        // Levels outside 0–100 leave the stored level unchanged and are sent below as amount -1.
        if((batteryLevel >= 0) && (batteryLevel <= 100)) {
            setExtraStringParam("BATTERY_LEVEL", "" + batteryLevel);
        }

		if (debugWriter != null) {
			debugWriter.format("OLD_BATTERY_INFO,%s,%s,%s,%s,%sv", statusByte,
                                        batteryLevel, fractionalVoltage,battery,voltage);
			debugWriter.println();
		}

        SaveStateToUri();

        final Intent broadcastIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
        broadcastIntent.putExtra("index",0);
        broadcastIntent.putExtra("sub_index",0);
        broadcastIntent.putExtra("amount",((batteryLevel<0)||(batteryLevel>100))?-1:batteryLevel);
        // only the first five battery states are reported with an index
        int stateIndex = battery.ordinal();
        int maxStateIndex = 0;
        // Ordinals 0–4 are sent with max_sstate 5; any higher ordinal sends state -1 with
        // max_sstate 0.
        if (stateIndex > 4) {
            stateIndex = -1;
        } else {
            maxStateIndex = 5;
        }
        broadcastIntent.putExtra("state",stateIndex);
        broadcastIntent.putExtra("max_sstate",maxStateIndex);

        broadcastIntent.putExtra("bd_id",this.mDbId);
        // This message carries no battery age, so time is -1.
        broadcastIntent.putExtra("time",-1);
        broadcastIntent.putExtra("voltage",voltage);

        this.mContext.sendBroadcast(broadcastIntent);

    }

  	/**
	 * Called when a battery message is received
	 *
	 * @param estTimestamp
	 *            The estimated timestamp of when the battery information was
	 *            received.
	 * @param eventFlags
	 *            Flags detailing if this was broadcast, acknowledged, etc.
	 * @param coarseVoltage The battery voltage in volts.
	 * @param status The alerting status associated with the actual battery
	 *            status bits in this message.
	 */
	@Override
	public void onNewBatteryStatus(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal coarseVoltage,
			BatteryStatus status) {
		logger.debug("ch({}) onNewBatteryStatus batteryStatus :{} batteryVoltage :{}", channelNumber,
                status, coarseVoltage);
		SensorBase.BatteryState battery = SensorBase.BatteryState.UNKNOWEN;

		// Status handling is skipped once batteryInfoReceived is set, but doStandardPage below
		// still runs for every callback.
		if (!batteryInfoReceived) {
			switch (status) {
			case NEW:
				battery = SensorBase.BatteryState.NEW;
				break;
			case GOOD:
				battery = SensorBase.BatteryState.GOOD;
				break;
			case OK:
				battery = SensorBase.BatteryState.OK;
				break;
			case LOW:
				battery = SensorBase.BatteryState.LOW;
				break;
			case CRITICAL:
				battery = SensorBase.BatteryState.CRITICAL;
                Intent criticalIntent = new Intent("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
                if(mUri != null) criticalIntent.putExtra("uri",mUri.toString());
                criticalIntent.putExtra("bd_id",this.mDbId);
                this.mContext.sendBroadcast(criticalIntent);
				break;
			// Any other BatteryStatus keeps UNKNOWEN.
			default:
				break;
			}


            float voltage = coarseVoltage.floatValue();
			logger.debug("Battery Info received. State:{} Voltage:{}", battery, voltage);


			// A negative value leaves mBatVoltage unchanged, while mBatState is always replaced.
			if(voltage >= 0f) {
				mBatVoltage = voltage;
			}
			mBatState = battery;

			SaveStateToUri();

            final Intent broadcastIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
            broadcastIntent.putExtra("index",0);
            broadcastIntent.putExtra("sub_index",0);
            // The plugin callback gives no percentage, so amount is always -1 here.
            broadcastIntent.putExtra("amount",-1);
            // only the first five battery states are reported with an index
            int stateIndex = battery.ordinal();
            int maxStateIndex = 0;
            if (stateIndex > 4) {
                stateIndex = -1;
            } else {
                maxStateIndex = 5;
            }
            broadcastIntent.putExtra("state",stateIndex);
            broadcastIntent.putExtra("max_sstate",maxStateIndex);

            broadcastIntent.putExtra("bd_id",this.mDbId);
            broadcastIntent.putExtra("time",-1);
            broadcastIntent.putExtra("voltage",voltage);

            this.mContext.sendBroadcast(broadcastIntent);

		}

        doStandardPage();

	}

}
