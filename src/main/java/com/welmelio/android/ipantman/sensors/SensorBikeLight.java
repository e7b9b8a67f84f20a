/*
 * Decodes bike-light data pages arriving on a sensor channel, sends light commands back, and links
 * several light channels into one light network. Incoming pages go through DecodeDeviceDatePage to
 * per-page decoders. Those decoders turn the message's light index into a network position via
 * getAllocatedLight, keep per-sub-light state in the shared static lightStates table via
 * getSubLightIndex, and save changes through doUpdateDbExtraState or doUpdateDbExtraCapsState.
 * Outgoing commands are queued by setting the calibration fields under a lock, moving
 * calibrationState from 0 to 4 and posting delayedCalibrationRunnable; sendCalibrationRequest then
 * builds the 8-byte payload, and txCompleteHandler returns the state to 0. The static fields hold
 * network state shared by every instance, and keep-alive and battery polling run as
 * self-rescheduling handler callbacks that preCloseChannel removes.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles one channel, while the static fields below are shared by all instances, so
 * state written while decoding one channel is seen by every other light channel.
 */
public class SensorBikeLight extends SensorBaseChannel {
    private static final Logger logger = LoggerFactory.getLogger(SensorBikeLight.class);
    /**
     * Per-light tables indexed 0 to 7, holding the last sub-light count and sequence number from
     * page 1. Slot 0 is never written by the decoders because isLightIndexInRange only lets
     * positions 1 to 7 through.
     */
    protected static int[] subLights = new int[8];
    protected static int[] sequenceNumbers = new int[8];
    /**
     * Secondary count from page 2 per light; -1 after the first InitBikeLight means none seen yet,
     * and logStatic prints only entries above 0.
     */
    protected static int[] noSecondarySupport = new int[8];

    /**
     * Sub-light state table of 8 × 7 = 56 slots, addressed as light * 7 + sub_light and filled
     * lazily by getSubLightIndex; created by the first InitBikeLight and only emptied, never
     * released, by resetStatic.
     */
    protected static LightState[] lightStates =  null;

    /**
     * Channel registered for each network position, stored at position minus one, so slot 0 holds
     * position 1, the master. Null until a main SET_LIGHT_CONNECT is built, and null again after a
     * completed SET_LIGHT_DISCONNECT or resetStatic.
     */
    protected static SensorBikeLight[] secondaryLights = null;

    /**
     * When true the light index is read from byte 0 and the page number from byte 1; otherwise the
     * other way round.
     */
    protected boolean extendedFormat = false;
    /**
     * Copied into byte 3 of light state and level commands and advanced only when one of them
     * completes in txCompleteHandler; the byte cast wraps it every 256 sends.
     */
    protected int sequenceCounter = 0;
    /**
     * Next network position to hand out, starting at 1; also the exclusive upper bound of the
     * keep-alive and battery polling cycles.
     */
    protected static int nextLightIndex = 1;

    /**
     * -1 until getAllocatedLight gives this channel a position; that method only assigns it while
     * it is -1, and InitBikeLight resets it.
     */
    protected int allocatedIndex = -1;

    /**
     * Master identity shared by all channels. Set by the first main SET_LIGHT_CONNECT, or device
     * and type by the first page 18, in each case only while the device id is still -1; all three
     * go back to -1 on disconnect or resetStatic.
     */
    protected static int networkMasterDbid = -1;
    protected static int networkMasterDevId = -1;
    protected static int networkMasterTransType = -1;

    /**
     * Positions cycled by keep-alive and battery polling, running from 1 to nextLightIndex - 1 and
     * wrapping back to 1.
     */
    protected int keepAliveIndex = 1;
    protected int batteryRequestIndex = 1;

    /**
     * Set by preCloseChannel so that, once the switch-off command completes, txCompleteHandler
     * follows it with a network disconnect.
     */
    protected boolean closing = false;

    /**
     * True once this position has been reported by the network; antDecodePage1 uses it so its
     * network-forming steps run only for the first such report.
     */
    protected boolean secondarySeen = false;
    /**
     * Makes the last-mode restore in antDecodePage1 run once per InitBikeLight; getAllocatedLight
     * sets it early on a network restart so that restore is skipped.
     */
    protected boolean initialStatusReceived = false;

    protected RadarDecoder radarDecoder = null;
    /**
     * Set to 4 when a connect payload is built; antDecodePage1 counts it down each time this light
     * still reports index 0 on a non-master channel and re-sends the join when it reaches 0, that
     * is on the fourth such report.
     */
    protected int networkRetryCount = 0;

    /**
     * -1 when no mode change is pending; otherwise the mode that antDecodePage1 keeps requesting
     * until the reported status matches it.
     */
    protected int requestedMode = -1;

    /**
     * Reschedules itself only while KeepAliveCommand returns true, that is while antChannel is
     * set; a busy command slot still returns true, so that round is skipped but the cycle goes on.
     */
    protected Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (KeepAliveCommand()) {
                antPlusMan.service.mHandler.postDelayed(keepAliveRunnable, 29029L);
            }
        }
    };

    /**
     * Requests one position per run and cycles through them: with nextLightIndex 3 it asks for 1,
     * then 2, then 1 again. getSubLightIndex posts it whenever it creates a new state slot.
     */
    protected Runnable batteryPercentRunnable = new Runnable() {
        @Override
        public void run() {
            // The request uses the current index before the increment, and the wrap and reschedule
            // happen only when the request path returned true.
            if (RequestBatPercent(batteryRequestIndex++)) {
                if (batteryRequestIndex >= nextLightIndex) {
                    batteryRequestIndex = 1;
                }
                antPlusMan.service.mHandler.postDelayed(batteryPercentRunnable, 29771L);
            }
        }
    };

    /**
     * Returns the master's database id for any id registered in secondaryLights, which includes
     * the master itself in slot 0. Unregistered ids, or any id when no network exists, come back
     * unchanged.
     */
    public static int getMasterDbidForDbid(int iDbid) {
        if (secondaryLights != null) {
            for (int j = 0; j < 8; j++) {
                if (secondaryLights[j] != null) {
                    if (secondaryLights[j].getmDbId() == iDbid) {
                        logger.info("getMasterDbidForDbid {} maps to master {}", iDbid,  networkMasterDbid);
                        return networkMasterDbid;
                    }
                }
            }
        }
        return iDbid;
    }

    /**
     * Returns the secondaryLights slot, equal to network position minus one, or -1 when the id is
     * not registered or no network exists.
     */
    public static int getSecondaryIndexForDbid(int iDbid) {
        if (secondaryLights != null) {
            for (int j = 0; j < 8; j++) {
                if (secondaryLights[j] != null) {
                    if (secondaryLights[j].getmDbId() == iDbid) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Logs nothing until at least one position has been allocated, that is until nextLightIndex is
     * above 1.
     */
    public static void logStatic() {
        if (nextLightIndex > 1) {
            logger.info("logStatic sNextIndex: {} sNetworkMasterDbid: {} sNetworkMasterDevId: {} sNetworkMasterTransType: {}", nextLightIndex, networkMasterDbid, networkMasterDevId, networkMasterTransType);
            if (lightStates != null) {
                for (int i = 0; i < lightStates.length; i++) {
                    if (lightStates[i] != null) {
                        logger.info("logStatic sLights[{}] {}", i, lightStates[i].toString());
                    }
                }
            }
            if (secondaryLights != null) {
                for (int j = 0; j < 8; j++) {
                    if (secondaryLights[j] != null) {
                        logger.info("logStatic sSecondaries[{}] {}", j, secondaryLights[j].toString());
                    }
                }
            }
            for (int k = 0; k < 8; k++) {
                // The two tests together admit only values above 0, skipping both the first-time
                // -1 and the 0 written by resetStatic.
                if ((noSecondarySupport[k] >= 0) && (noSecondarySupport[k] != 0)) {
                    logger.info("logStatic sLights[{}] sSubLights {} sSequenceNo {} sNoSecondarySupport {}", k, subLights[k],
                            sequenceNumbers[k], noSecondarySupport[k]);
                }
            }
        }
    }

    /**
     * Puts the shared network state back to its start values by clearing array contents.
     * lightStates stays allocated, so the next InitBikeLight skips its first-time block, and the
     * per-light tables keep the 0 written here rather than -1.
     */
    public static void resetStatic() {
        if (lightStates != null) {
           for (int i = 0; i < lightStates.length; i++) {
               lightStates[i] = null;
           }
        }

        if (secondaryLights != null) {
            for (int i = 0; i < 8; i++) {
                secondaryLights[i] = null;
            }
        }
        secondaryLights = null;

        for (int i = 0; i < 8; i++) {
            subLights[i] = 0;
            sequenceNumbers[i] = 0;
            noSecondarySupport[i] = 0;
        }
        
        // Positions are handed out from 1 again.
        nextLightIndex = 1;
        networkMasterDbid = -1;
        networkMasterDevId = -1;
        networkMasterTransType = -1;
        logger.info("Light resetStatic");
    }

    /**
     * Accepts 1 to 7, because 0 means unallocated and subLights has 8 entries. In this range light
     * * 7 + 0 is at most 49, so sub-light 0 of a valid position always fits in lightStates.
     */
    private boolean isLightIndexInRange(int light) {
        return light >= 1 && light < subLights.length;
    }

    /**
     * radarDecoder must exist before InitBikeLight runs, because InitBikeLight calls its
     * InitRadar.
     */
    public SensorBikeLight(Context context) {
        super(context);
        radarDecoder = new RadarDecoder();
        InitBikeLight();
    }

    /**
     * Dispatches on the page number masked to 7 bits, so a page byte of 0x81 is handled as page 1.
     * Returns false only for unlisted pages; when mDevId is 0 nothing is decoded and true is still
     * returned. Pages 5, 6, 16 and 17 are only logged and mark the channel tracking.
     */
    @Override
    public boolean DecodeDeviceDatePage(byte[] data) {
        if (mDevId != 0) {
            int pageNum;
            if (extendedFormat) {
                pageNum = data[1] & 0x7F;
            } else {
                pageNum = data[0] & 0x7F;
            }

            switch(pageNum) {
            case 0x01:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage1(data, extendedFormat);
                break;
            case 0x02:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage2(data, extendedFormat);
                break;
            case 0x03:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage3(data, extendedFormat);
                break;
            case 0x04:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage4(data, extendedFormat);
                break;
            case 0x05:
                logger.info("ch({}) Bike_light mode description page 5 not expected. :{}", channelNumber, getRawString(data));
                setmChannelState(SensorBase.ChannelStates.TRACKING);
        		break;
            case 0x06:
                logger.info("ch({}) Bike_light sublight mode support page 6 not expected. :{}", channelNumber, getRawString(data));
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                break;
            case 0x10:
                logger.info("ch({}) Bike_light connected light manufacturer info page 16 not supported. :{}", channelNumber, getRawString(data));
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                break;
            case 0x11:
                logger.info("ch({}) Bike_light connected light product info page 17 not supported. :{}", channelNumber, getRawString(data));
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                break;
            case 0x12:
                antDecodePage18(data);
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                break;
            case 0x13:
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                antDecodePage19(data, extendedFormat);
                break;
            // Pages 48, 49 and 87 arriving on the light channel are passed to radarDecoder
            // together with this channel's database id and debug writer.
            case 0x30 :	// 48
            case 0x31 :	// 49
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                radarDecoder.antDecodePage48_49(data, debugWriter, mDbId, mContext, true);
                break;
            case 0x57 :	// 87
                setmChannelState(SensorBase.ChannelStates.TRACKING);
                radarDecoder.antDecodePage87(data, debugWriter, mDbId, mContext);
                break;
            default:
                return false;
            }
        }
        return true;
        
    }

    /**
     * Resets per-instance network and polling state so the object can start a new connection. The
     * shared tables are created only while lightStates is null, and resetStatic does not null it,
     * so that block runs once.
     */
    public void InitBikeLight() {
        setmPeriod((short) 4084);
        setmType((short) 0x23);
        radarDecoder.InitRadar();
        allocatedIndex = -1;
        keepAliveIndex = 1;
        batteryRequestIndex = 1;
        closing = false;
        secondarySeen = false;
        initialStatusReceived = false;
        requestedMode = -1;

        if (lightStates == null) {
            lightStates = new LightState[56];
            for (int i = 0; i < 8; i++) {
                subLights[i] = 0;
                sequenceNumbers[i] = -1;
                noSecondarySupport[i] = -1;
            }
        }

        // Trace lines starting with LI_ go to the shared log writer only when light logging is
        // enabled; otherwise debugWriter is null and every decoder skips its format call.
        if (AntPlusMan.logWriter != null && AntPlusManApplication.logLight) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    /**
     * Queues one SET_LIGHT_CHANEL_ID command when the slot is idle and advances keepAliveIndex,
     * wrapping it to 1 at nextLightIndex. The payload is later built from this channel's own
     * device number and transmission type, so calibrationValue only carries the index into the
     * debug log. The return value reports whether antChannel exists, not whether a command was
     * queued.
     */
    public boolean KeepAliveCommand() {
        // The lock keeps the idle check and the field writes together, so two requests cannot both
        // see state 0 and overwrite each other's fields.
        synchronized(this) {
            if (calibrationState == 0) {
                calibrationRetries = 1;
                calibrationType = 23; // SET_LIGHT_CHANEL_ID
                logger.info("keep alive state poke. SET_LIGHT_CHANEL_ID mKeepAliveIndex:{}", keepAliveIndex);
                calibrationValue = keepAliveIndex;
                keepAliveIndex++;
                if (keepAliveIndex >= nextLightIndex) {
                    keepAliveIndex = 1;
                }
                calibrationBroadcast = false;
                // State 4 marks the slot busy; the request methods here, except preCloseChannel,
                // only queue when it reads 0, and txCompleteHandler sets it back to 0.
                calibrationState = 4;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,10);
            } else {
                logger.warn("ch({}) Light keep alive command already busy. state {}", channelNumber, calibrationState);
            }
        }
        if (antChannel == null) {
            logger.warn("ch({}) Light keep alive command mAntChannel null stopping runable.", channelNumber);
            return false;
        }
        return true;
    }

    /**
     * Queues a GET_PAGE request that the base class sends. The value keeps 0xFFFF in its low 16
     * bits and 0x13 in bits 16 to 23, the same number as the page antDecodePage19 decodes, and the
     * position in the top byte, so for index 2 it is 0x0213FFFF. When busy the round is skipped,
     * not retried.
     */
    public boolean RequestBatPercent(int index) {
        synchronized(this) {
            if (calibrationState == 0) {
                logger.debug("ch({}) Light requesting battery percent for index {}.", channelNumber, index);
                calibrationRetries = 2;
                calibrationType = 3; // GET_PAGE
                calibrationValue = 0x13FFFF | (index << 24);
                calibrationBroadcast = false;
                calibrationState = 4;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,10);
            } else {
                logger.warn("ch({}) Light requesting battery percent for index {} already busy.", channelNumber, index);
            }
        }
        if (antChannel == null) {
            logger.warn("ch({}) Light keep alive command mAntChannel null stopping runable.", channelNumber);
            return false;
        }
        return true;
    }

    /**
     * Builds a SET_LIGHT_STATE value for light 0, sub-light 0, type 0xF in bits 12 to 15, auto
     * field 3 in bits 16 and 17, and the mode from bit 26 up, matching the unpacking in
     * sendCalibrationRequest. For mode 2 the value is 0x0803F000, sent as 0xF0, 0x03 and 0x08 in
     * payload bytes 2, 5 and 6. When busy it retries every second with no limit.
     */
    public void RequestLightMode(final int mode) {
        synchronized(this) {
            if (calibrationState == 0) {
                calibrationRetries = 4;
                calibrationType = 22; // SET_LIGHT_STATE
                int auto = 3 << 16;
                int type = 0xF << 12;
                int sublight = 0 << 8;
                int light = 0;
                calibrationValue = (light | sublight | type | auto | mode << (24 + 2));
                calibrationBroadcast = false;
                calibrationState = 4;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,10);
                logger.info("ch({}) Light request mode ({})", channelNumber, mode);
                // Remembered so antDecodePage1 can compare it with what the light reports and send
                // it again if the light did not take it.
                requestedMode = mode;
            } else {
                logger.warn("ch({}) Light request mode ({}) busy posting delayed.", channelNumber, mode);
                antPlusMan.service.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestLightMode(mode);
                    }
                },1000);
            }
        }
    }

    /**
     * Queues a GET_PAGE with 0x12 in bits 16 to 23, the number of the page antDecodePage18 decodes
     * to learn the master's device number and type. It is posted with no delay and is not retried
     * when busy.
     */
    public void RequestMainChannel() {
        synchronized(this) {
            if (calibrationState == 0) {
                logger.info("ch({}) Light requesting main channel.", channelNumber);
                calibrationRetries = 4;
                calibrationType = 3; // GET_PAGE
                calibrationValue = 0x12FFFF;
                calibrationBroadcast = false;
                calibrationState = 4;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,0);
            } else {
                logger.warn("ch({}) Light requesting main channel already busy. state {}", channelNumber, calibrationState);
            }
        }
    }

    /**
     * Count 0 asks this light to join as a secondary at its allocated position; any other count
     * makes it the network main with that many secondaries. The low byte carries the main flag and
     * bits 8 to 15 the count, so count 2 gives 0x0201. When busy it retries every second.
     */
    public void RequestNetworkSetup(final int count) {
        synchronized(this) {
            if (calibrationState == 0) {
                logger.info("ch({}) Light '{}' connecting network count:{}", channelNumber, mName, count);
                calibrationRetries = 4;
                calibrationType = 21; // SET_LIGHT_CONNECT
                int con;
                if (count==0) {
                    con = 0;
                } else {
                    con = 1;
                }
                calibrationValue = con | (count << 8);
                calibrationBroadcast = false;
                calibrationState = 4;
                antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,10);
            } else {
                logger.warn("ch({}) Light '{}' connecting network busy posting delayed.", channelNumber, mName);
                antPlusMan.service.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestNetworkSetup(count);
                    }
                },1000);
            }
        }
    }

    /**
     * Handles the status page. It records the sub-light count and sequence per light, runs the
     * network-forming steps the first time a registered position reports, and updates the shared
     * sub-light 0 state. It also restores the last on mode on the first status after init, saves
     * changes and checks any pending mode request; a message index of 0 means the light has no
     * position yet.
     */
    public void antDecodePage1(byte[] data, boolean extended) {
        int m_light = data[1] & 0xff;
        if (extended) {
            m_light = data[0] & 0xff;
        }
        // Checked before allocation so an index of 8 to 255 never reaches the per-light tables.
        if (m_light >= subLights.length) {
            logger.warn("ch({}) Bike_light Page 1 light index {} out of range", channelNumber, m_light);
            return;
        }
        int light = getAllocatedLight(m_light);
        if (!isLightIndexInRange(light)) {
            logger.warn("ch({}) Bike_light Page 1 light {} out of range", channelNumber, light);
            return;
        }
        // Byte 2 holds the mode in bits 2 to 4 and the battery code in bits 5 to 7. The masks also
        // undo sign extension of the Java byte: for 0xC8 the mode is 2 and the battery code is 6.
        int mode = (data[2] >> 2) & 0x07;
        int battery = (data[2] >> 5) & 0x07;
        int sub_lights = data[3] & 0x07;
        int sequence_no = data[4] & 0xff;
        int status_flags = data[6] & 0xff;
        int fault = data[7] & 0xff;
        long t = SystemClock.elapsedRealtime();
        if (debugWriter != null) {
            debugWriter.format("LI_1,%s,%s,%s,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, extended, m_light, light, sub_lights, sequence_no);
        }
        // Store the sub lights count and sequence no if it has changed.
        if ((subLights[light] != sub_lights) || (sequenceNumbers[light] != sequence_no)) {
            subLights[light] = sub_lights;
            sequenceNumbers[light] = sequence_no;
            logger.info("Bike_light Page 1 light :{} sub_lights :{} sequence_no :{}",light,sub_lights,sequence_no);
        }

        // Sub-light 0 of a position from 1 to 7 always maps inside the table, so no negative check
        // is needed; the call also creates the slot on first use.
        int lightIndex = getSubLightIndex(light, 0 /* sub_light */);
        // For a registered position other than 1, this also marks that position's channel
        // SECONDARY.
        int activeDbid = getActiveDbid(light);
        // Acts only the first time a registered position reports. Position 1 reporting means the
        // master now runs the network, so keep-alive starts after 30 s and, with networking on,
        // every other open light channel is told to join as a secondary.
        if (secondaryLights != null) {
            if (secondaryLights[light - 1] != null) {
                if (secondaryLights[light - 1].secondarySeen == false) {
                    if(light==1) {
                        secondaryLights[light - 1].secondarySeen = true;
                        logger.info("ch({}) Seen '{}' as secondary.  Initial network formed.", channelNumber, mName);
                        antPlusMan.service.mHandler.postDelayed(keepAliveRunnable, 30000);
                        if (AntPlusManApplication.lightNetworkEnabled) {
                            Vector<SensorBaseChannel> currentChannels = antPlusMan.getmChannels();
                            for (int j = 0; j < currentChannels.size(); j++) {
                                SensorBaseChannel channel = currentChannels.get(j);
                                if (channel != null) {
                                    if (channel.getClass() == SensorBikeLight.class) {
                                        if (channel.isChannelOpen()) {
                                            if (channel != this) {
                                                ((SensorBikeLight)channel).RequestNetworkSetup(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // On the master's own channel, a report for another position means that
                        // light has joined, so its own channel is closed after 2 s and its battery
                        // polling is stopped.
                        if (networkMasterDevId == mDevId) {
                            secondaryLights[light - 1].secondarySeen = true;
                            logger.info("ch({}) Seen '{}' as secondary index {}.  Closing main.", channelNumber, secondaryLights[light - 1].mName, light);
                            secondaryLights[light - 1].postCloseChannel(2000);
                            // stop any battery requests
                            antPlusMan.service.mHandler.removeCallbacks(secondaryLights[light - 1].batteryPercentRunnable);
                        } else {
                            // On a non-master channel, a light still reporting index 0 has not
                            // joined yet. The first three sightings after a connect only log, and
                            // the fourth sends the join again.
                            if (m_light == 0) {
                                networkRetryCount--;
                                if (networkRetryCount > 0) {
                                    logger.info("ch({}) Seen '{}' as index 0 on main channel when expecting to see index {} mNetworkRetryCountWait :{}", channelNumber, mName, light, networkRetryCount);
                                } else {
                                    logger.info("ch({}) Seen '{}' as index 0 on main channel when expecting to see index {} doing RequestNetworkSetup.", channelNumber, mName, light);
                                    RequestNetworkSetup(0);
                                }
                            } else {
                                logger.info("ch({}) Seen '{}' as secondary index {} on main channel.", channelNumber, mName, light);
                            }
                        }
                    }
                }
            }
        }

        // When we get our first status packet check to see if we need to change modes.
        boolean stateChanged = lightStates[lightIndex].updateSubLightState(activeDbid,light,0,mode,battery,status_flags, fault);
        // Runs once per InitBikeLight. When that first status shows mode 0 and restore is enabled,
        // the saved LastOnMode is requested; a missing, unparsable or zero value requests nothing.
        if (initialStatusReceived == false) {
            initialStatusReceived = true;
            if (lightStates[lightIndex].getModeInt() == 0) {
                // sensor reported mode 0, so check the saved last on mode.
                if (AntPlusManApplication.lightRestoreLastMode) {
                    String lastModeS = getExtraStringParam("LastOnMode");
                    int lastMode = 0;
                    if (lastModeS != null) {
                        try {
                            lastMode = Integer.valueOf(lastModeS);
                        } catch (Exception e) {
                            logger.warn("ch({}) failed to get last on mode from '{}'",channelNumber,lastModeS);
                        }
                        if (lastMode != 0) {
                            RequestLightMode(lastMode);
                        }
                    }
                }
            }
        }
        // The change is saved on the registered channel's record for this position when one
        // exists, otherwise on this channel's own record.
        if (stateChanged == true) {
            if ((secondaryLights != null ) && (secondaryLights[light-1]!=null)) {
                secondaryLights[light-1].doUpdateDbExtraState(lightStates[lightIndex], battery);
            } else {
                doUpdateDbExtraState(lightStates[lightIndex], battery);
            }
        }

        // Checked only while the slot is idle, so no re-request is queued while one is still
        // pending. The requested mode is compared with the status flags shifted right by 2: a
        // match clears the request, and a mismatch sends it again on every page 1 until they
        // agree.
        if ((requestedMode != -1) && (calibrationState == 0)) {
            if (requestedMode != (status_flags >> 2)) {
                logger.warn("ch({}) mRequestedMode not right re-requesting {}", channelNumber, requestedMode);
                RequestLightMode(requestedMode);
            } else {
                requestedMode = -1;
            }
        }
    }

    /**
     * Reads the device number little-endian from bytes 5 and 6 and the type from byte 7, so bytes
     * 0x34 and 0x12 give 0x1234, which is 4660. Only the first page 18 after the master fields
     * were cleared stores them; later ones are just logged.
     */
    public void antDecodePage18(byte[] data) {
        int device = data[5] & 0xff;
        device |= (data[6] & 0xff) << 8;
        int type = data[7] & 0xff;
        long t = SystemClock.elapsedRealtime();
        logger.info("ch({}) Main light device :{}, type :{}", channelNumber, device, type);

        if (debugWriter != null) {
            debugWriter.format("LI_18,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, device, type);
        }

        if (networkMasterDevId==-1) {
            networkMasterDevId = device;
            networkMasterTransType = type;

            logger.info("ch({}) Main light device :{}, type :{}", channelNumber, device, type);
        }
    }

    /**
     * Stores the battery percentage from byte 7 for the sub-light in bits 0 to 2 of byte 2. Unlike
     * in page 1, a sub-light above 0 can push light * 7 + sub_light past the table, as with light
     * 7 and sub-light 7, so the -1 result is checked.
     */
    public void antDecodePage19(byte[] data, boolean extended) {
        int m_light = data[1] & 0xff;
        if (extended) {
            m_light = data[0] & 0xff;
        }
        if (m_light >= subLights.length) {
            logger.warn("ch({}) Bike_light Page 19 light index {} out of range", channelNumber, m_light);
            return;
        }
        int light = getAllocatedLight(m_light);
        if (!isLightIndexInRange(light)) {
            logger.warn("ch({}) Bike_light Page 19 light {} out of range", channelNumber, light);
            return;
        }
        int sub_light = data[2] & 0x07;
        int bat = data[7] & 0xff;
        long t = SystemClock.elapsedRealtime();

        logger.info("ch({}) battery Percentage mlight:{}, light:{} , sublight :{} Percentage :{}", channelNumber, m_light, light, sub_light, bat);

        if (debugWriter != null) {
            debugWriter.format("LI_19,%s,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, light, sub_light, bat);
        }

        int lightIndex = getSubLightIndex(light, sub_light);
        if (lightIndex < 0) {
            return;
        }
        int activeDbid = getActiveDbid(light);
        lightStates[lightIndex].updateSubLightBatPercent(activeDbid,bat);
    }

    /**
     * Handles the capability page: it records the secondary count per light, updates sub-light 0
     * capabilities and saves them only when updateSubLightCaps reports a change. Priority is
     * little-endian in bytes 5 and 6.
     */
    public void antDecodePage2(byte[] data, boolean extended) {
        int m_light = data[1] & 0xff;
        if (extended) {
            m_light = data[0] & 0xff;
        }
        if (m_light >= subLights.length) {
            logger.warn("ch({}) Bike_light Page 2 light index {} out of range", channelNumber, m_light);
            return;
        }
        int light = getAllocatedLight(m_light);
        if (!isLightIndexInRange(light)) {
            logger.warn("ch({}) Bike_light Page 2 light {} out of range", channelNumber, light);
            return;
        }
        int primary_led_modes = data[2] & 0xff;
        int aux_led_modes = data[3] & 0xff;
        int max_secondaries = data[4] & 0xff;
        int priority = data[5] & 0xff;
        priority |= (data[6] & 0xff) << 8;
        int status_flags = data[7] & 0xff;
        long t = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("LI_2,%s,%s,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, extended, m_light, light, max_secondaries);
        }

        // Stored only when it differs, and from then on shown by logStatic when above 0.
        boolean noSec = noSecondarySupport[light] != max_secondaries ? true : false;
        if (noSec) {
            noSecondarySupport[light] = max_secondaries;
            logger.trace("Bike_light Page 2 light :{} max_secondaries :{}",light,max_secondaries);
        }

        int lightIndex = getSubLightIndex(light, 0 /* sub_light */);
        int activeDbid = getActiveDbid(light);

        boolean capsChanged = lightStates[lightIndex].updateSubLightCaps(activeDbid,light,0,primary_led_modes, aux_led_modes, priority, status_flags, max_secondaries);
        if (capsChanged == true) {
            if ( (secondaryLights != null ) && (secondaryLights[light-1]!=null) ) {
                secondaryLights[light - 1].doUpdateDbExtraCapsState(lightStates[lightIndex]);
            } else {
                doUpdateDbExtraCapsState(lightStates[lightIndex]);
            }
        }
    }

    /**
     * Carries two sub-lights: bytes 2 to 4 describe sub_light and bytes 5 to 7 the next one, so
     * light 1 with sub_light 2 updates slots 9 and 10. The second update is skipped when it falls
     * outside the table, as with light 7 and sub_light 6, which give 55 and 56.
     */
    public void antDecodePage3(byte[] data, boolean extended) {
        int m_light = data[1] & 0xff;
        if (extended) {
            m_light = data[0] & 0xff;
        }
        if (m_light >= subLights.length) {
            logger.warn("ch({}) Bike_light Page 3 light index {} out of range", channelNumber, m_light);
            return;
        }
        int light = getAllocatedLight(m_light);
        if (!isLightIndexInRange(light)) {
            logger.warn("ch({}) Bike_light Page 3 light {} out of range", channelNumber, light);
            return;
        }
        int sub_light = (data[2] & 07);
        int mode = (data[2] >> 2) & 0x07;
        int main_status_flags = data[3] & 0xff;
        int main_intensity = data[4] & 0x7f;
        int main_enabled = (data[4] >> 1) & 0x01;

        int sub_mode = data[5] & 0x07;
        int sub_status_flags = data[6] & 0xff;
        int sub_intensity = data[7] & 0x7f;
        int sub_enabled = (data[7] >> 1) & 0x01;
        long t = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("LI_3,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, extended, m_light, light, sub_light, mode, main_status_flags, main_intensity,
                    main_enabled, sub_mode, sub_status_flags, sub_intensity, sub_enabled);
        }

        int lightIndex = getSubLightIndex(light, sub_light);
        if (lightIndex < 0) {
            return;
        }
        int activeDbid = getActiveDbid(light);
        lightStates[lightIndex].updateSubLightState(activeDbid,light,sub_light,mode,main_enabled,main_status_flags,main_intensity);

        lightIndex = getSubLightIndex(light, sub_light + 1);
        if (lightIndex >= 0) {
            lightStates[lightIndex].updateSubLightState(activeDbid,light,sub_light+1,sub_mode,sub_enabled,sub_status_flags,sub_intensity);
        }
    }

    /**
     * The sub-light enable bit is passed on above the status byte, in bit 8. Battery voltage is
     * little-endian in bytes 5 and 6, so 0x10 and 0x0E give 0x0E10, which is 3600.
     */
    public void antDecodePage4(byte[] data, boolean extended) {
        int m_light = data[1] & 0xff;
        if (extended) {
            m_light = data[0] & 0xff;
        }
        if (m_light >= subLights.length) {
            logger.warn("ch({}) Bike_light Page 4 light index {} out of range", channelNumber, m_light);
            return;
        }
        int light = getAllocatedLight(m_light);
        if (!isLightIndexInRange(light)) {
            logger.warn("ch({}) Bike_light Page 4 light {} out of range", channelNumber, light);
            return;
        }
        int status_flags = data[2] & 0xff;
        int sub_light = (data[3] & 07);
        int sub_enabled = ((data[3] >> 3) & 01);
        int sub_mode = data[4] & 0xff;
        int battery_voltage = data[5] & 0xff;
        battery_voltage |= (data[6] & 0xff) << 8;
        int reglutory_flags = data[7] & 0xff;
        long t = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("LI_4,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", t, getRawString(data),channelNumber, extended, m_light, light, sub_light, status_flags, sub_enabled, sub_mode, battery_voltage,reglutory_flags);
        }

        int lightIndex = getSubLightIndex(light, sub_light);
        if (lightIndex < 0) {
            return;
        }
        int activeDbid = getActiveDbid(light);
        lightStates[lightIndex].updateSubLightCaps(activeDbid,light,sub_light,sub_enabled << 8 | status_flags, sub_mode, battery_voltage, reglutory_flags,0);
    }

    /**
     * Writes the packed capabilities to the extra int and readable copies to named string
     * parameters, then saves once after all are set.
     */
    public void doUpdateDbExtraCapsState(LightState state) {
        setmExtraInt(state.getPackedCapsState());

        setExtraStringParam("AutoC", "" + state.isAutoCapable());
        setExtraStringParam("BeamC", "" + state.isBeamCapable());
        setExtraStringParam("Types", state.getTypesString());
        setExtraStringParam("Modes",state.getModesString());
        setExtraStringParam("BatCap",""+ state.getBatteryCapacity() + "Ah");
        setExtraStringParam("MaxSecondary", "" + state.getNoSecondarySupport());
        doSave();
    }

    /**
     * Writes the current state for display and for the restore in antDecodePage1, which reads
     * LastOnMode back. Values that are absent leave the parameter as it was: Beam without beam
     * support, Intensity outside 0 to 100 and not 0xFE, Battery_Percent at -1 and LastOnMode at 0.
     */
    public void doUpdateDbExtraState(LightState state, int bat) {
        setmExtraInt(state.getPackedCapsState());
        setExtraStringParam("Mode", state.getModeString());
        // only set beam if present
        if (state.isBeamCapable()) {
            setExtraStringParam("Beam", state.getBeamString());
        }
        setExtraStringParam("Type",state.getLightTypeString());
        if (state.getLightIntensity() == 0xFE) {
            setExtraStringParam("Intensity", "auto");
        } else {
            if (state.getLightIntensity() <= 100)
                setExtraStringParam("Intensity", "" + state.getLightIntensity()+"%");
        }
        if (state.getBatPercent()!= -1) {
            setExtraStringParam("Battery_Percent", "" + state.getBatPercent()+ "%");
        }
        int lastMode = state.getLastOnMode();
        if (lastMode != 0) {
            setExtraStringParam("LastOnMode", "" + lastMode);
        }
        // Battery codes 1 to 6 map to states; 0 and 7 keep the previous battery state.
        switch(bat) {
            case 1:
                setmBatState(BatteryState.NEW);
                break;
            case 2:
                setmBatState(BatteryState.GOOD);
                break;
            case 3:
                setmBatState(BatteryState.OK);
                break;
            case 4:
                setmBatState(BatteryState.LOW);
                break;
            case 5:
                setmBatState(BatteryState.CRITICAL);
                break;
            case 6:
                setmBatState(BatteryState.CHARGING);
                break;
            default :
                break;
        }
        doSave();
    }

    /**
     * Returns the database id the decoded state belongs to: the registered channel for this
     * position when a network exists, otherwise this channel. Callers pass positions 1 to 7, so
     * light - 1 stays inside the 8 slots.
     */
    public int getActiveDbid(int light) {
        int activeDbid = mDbId;
        if ((secondaryLights != null ) && (secondaryLights[light-1]!=null) ){
            activeDbid = secondaryLights[light-1].mDbId;
            if (light != 1) {
                secondaryLights[light - 1].setmChannelState(SensorBase.ChannelStates.SECONDARY);
            }
        }
        return activeDbid;
    }

    /*
    Called to get the index for a light either from the message or by doing an allocation.
     */
    public int getAllocatedLight(int lightIndex) {
        // Index 0 means the light has no position, and the first such message takes
        // nextLightIndex. With networking on, position 2 or higher asks the first other open light
        // channel to become main with allocatedIndex - 1 secondaries, and position 3 or higher
        // also sends its own join. Position 2 joins later, when the master's first report tells
        // every other channel to join; for example a third light gets 3, another channel is asked
        // to set up with 2 secondaries, and this one joins at 3.
        if (lightIndex==0) {
            // we need to allocate an light
            if (allocatedIndex==-1) {
                allocatedIndex = nextLightIndex;
                logger.info("ch({}) Allocating index {} for {}", channelNumber, nextLightIndex, mName);
                nextLightIndex++;
                if (AntPlusManApplication.lightNetworkEnabled) {
                    if (allocatedIndex >= 2) {
                        // Ask another open light channel to set up the network with the new light.
                        Vector<SensorBaseChannel> currentChannels = antPlusMan.getmChannels();
                        for (int j = 0; j < currentChannels.size(); j++) {
                            SensorBaseChannel channel = currentChannels.get(j);
                            if (channel != null) {
                                if (channel.getClass() == SensorBikeLight.class) {
                                    if (channel != this) {
                                        if (channel.isChannelOpen()) {
                                            ((SensorBikeLight) channel).RequestNetworkSetup(allocatedIndex - 1);
                                            // Setting j to the size ends the loop after the first
                                            // open channel has been asked.
                                            j = currentChannels.size();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (allocatedIndex > 2) {
                        RequestNetworkSetup(0);
                    }
                }
            }
            return allocatedIndex;
        } else {
            // We have been given an position from an incomming message
            if (allocatedIndex == -1) {
                if (secondaryLights != null) {
                    logger.info("ch({}) Network already formed have our own old netowrk this will be a restart using old details.", channelNumber);
                    if (lightIndex == 1) {
                        // We are probably primary
                        allocatedIndex = lightIndex;
                        if (secondaryLights[lightIndex - 1] != null) {
                            secondaryLights[lightIndex - 1].close();
                        }
                        secondaryLights[lightIndex - 1] = this;
                        secondarySeen = true;
                        initialStatusReceived = true;
                        logger.info("ch({}) Restarting master polling. {} is index {}", channelNumber, mName, lightIndex);
                        antPlusMan.service.mHandler.postDelayed(keepAliveRunnable, 5000);
                    } else {
                        if (networkMasterDevId != mDevId) {
                            logger.info("ch({}) {} is index {} seen on master channel", channelNumber, mName, lightIndex);
                            allocatedIndex = lightIndex;
                            if (secondaryLights[lightIndex - 1] != null) {
                                secondaryLights[lightIndex - 1].close();
                            }
                            secondaryLights[lightIndex - 1] = this;
                            secondarySeen = false;
                            initialStatusReceived = true;
                        } else {
                            logger.info("ch({}) {} seen secondary index {}", channelNumber, mName, lightIndex);
                        }
                    }
                } else {
                    logger.info("ch({}) Network already formed. {} is index {}", channelNumber, mName, lightIndex);
                    allocatedIndex = lightIndex;
                    // It is not our light but allocated now.  so need to skip past it
                    nextLightIndex = lightIndex + 1;
                    RequestMainChannel();
                }
            }
            // Always returns the message's index, even when allocatedIndex stays -1 because this
            // is the master channel seeing another light.
            return lightIndex;
        }
    }

    /**
     * Return the index of sublight may allocate it.
     * 
     * @param light light id of event
     * @param sub_light sub light of event
     */
    public int getSubLightIndex(int light, int sub_light) {
        int index;
        // Each position owns seven slots, so light 2 with sub-light 3 is slot 17. A new slot is
        // created on first use, and its creation also schedules a battery poll 5 s later.
        index = light * 7 + sub_light;
        if (index < 0 || index >= lightStates.length) {
            logger.warn("getSubLightIndex index {} out of range light {} sub_light {}", index, light, sub_light);
            return -1;
        }
        if (lightStates[index] == null) {
           lightStates[index] = new LightState(mContext);
           logger.info("getSubLightIndex allocating new LightState at index {} light {} sub_light {}", index, light, sub_light);
            // Initial poll
           antPlusMan.service.mHandler.postDelayed(batteryPercentRunnable,5000);
        }
        return index;
    }

    /**
     * For bike lights we may need to turn them off
     */
    @Override
    public void preCloseChannel() {
    	// With the switch-off option set, queues SET_LIGHT_STATE with 0x0103F000, which unpacks as
    	// light 0, sub-light 0, type 0xF, auto 3, beam 1 and mode 0. It does not wait for an idle
    	// slot, so it replaces any command still pending. The polling callbacks are removed in
    	// either case.
    	if (AntPlusManApplication.lightOffOnClose) {
    		synchronized(this) {
    			logger.info("ch({}) Light preCloseChannel switching off.",channelNumber);
    			closing = true;
    			calibrationRetries = 3;
    			calibrationType = 22; // SET_LIGHT_STATE
    			calibrationValue = 0x0103F000; // Turn off
    			calibrationBroadcast = false;
    			calibrationState = 4;
    			antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,10);
    			// Mode 0 becomes the pending request, so later status pages keep asking for it
    			// until the shifted status flags read 0.
    			requestedMode = 0;
            }
        } else {
            logger.info("ch({}) Light preCloseChannel not switching off.", channelNumber);
    	}

        antPlusMan.service.mHandler.removeCallbacks(batteryPercentRunnable);
        antPlusMan.service.mHandler.removeCallbacks(keepAliveRunnable);
    	
    }

    /**
     * Turns the queued calibrationType and calibrationValue into an 8-byte payload for sendCalReq.
     * GET_PAGE and unknown types use the base implementation and return its result; the light
     * commands return true.
     */
    @Override
    protected boolean sendCalibrationRequest() {
        // Light commands are sent as custom messages through the calibration request mechanism.
        logger.debug("Bike_light sendCalibrationRequest mCalibrationType :{} mCalibrationExtra {}", calibrationType, calibrationValue);
        byte[] payload = new byte[8];

        switch(calibrationType) {
            case 3 : // GET_PAGE
                return super.sendCalibrationRequest();
            case 22 : // SET_LIGHT_STATE
                {
                    // Unpacks the value built by RequestLightMode or preCloseChannel for logging.
                    // The payload copies value bytes 1, 2 and 3 whole into payload bytes 2, 5 and
                    // 6, so the fields keep their bit positions.
                    int light = calibrationValue & 0xff;
                    int sub_light = (calibrationValue >> 8) & 0x07;
                    int primary_led_types = (calibrationValue >> 12) & 0x0f;
                    int auto_flag = (calibrationValue >> 16) & 0x03;
                    int beam = (calibrationValue >> 24) & 0x03;
                    int mode = (calibrationValue >> 26) & 0x3f;
                    int counter = sequenceCounter;
                    payload[0] = 34;
                    payload[1] = (byte)light;
                    payload[2] = (byte)((calibrationValue >> 8) & 0xff);
                    payload[3] = (byte)counter;
                    payload[4] = 120;
                    payload[5] = (byte)((calibrationValue >> 16) & 0xff);
                    payload[6] = (byte)((calibrationValue >> 24) & 0xff);
                    payload[7] = (byte)-1;
                    logger.info("Bike_light sendCalibrationRequest SET_LIGHT_STATE channel :{} '{}' retry count :{}",channelNumber,mName, calibrationRetries);
                    logger.info("Bike_light SET_LIGHT_STATE light :{} sublight :{} type :{} auto :{} beam :{} mode :{} sequence :{}",light,sub_light,primary_led_types,auto_flag,beam,mode,counter);
                    sendCalReq(payload,"SET_LIGHT_STATE");
                }
                break;
            case 24 : // SET_LIGHT_LEVEL
                {
                    // Maps level 0 to 127 onto five modes in steps of 20: 80 and up gives 1, 60 to
                    // 79 gives 2, and so on down to 5 below 20. For level 65 the mode is 2 and
                    // byte 6 is 2 << 2 | 2 = 10.
                    int level = calibrationValue & 0x7f;
                    int mode;
                    if (level >= 80) {
                        mode = 1;
                    } else if (level >= 60) {
                        mode = 2;
                    } else if (level >= 40) {
                        mode = 3;
                    } else if (level >= 20) {
                        mode = 4;
                    } else {
                        mode = 5;
                    }
                    int counter = sequenceCounter;
                    payload[0] = 34;
                    payload[1] = (byte)0;
                    payload[2] = (byte)0;
                    payload[3] = (byte)counter;
                    payload[4] = 120;
                    payload[5] = (byte)3;
                    payload[6] = (byte)((mode << 2 | 2) & 0xff);
                    payload[7] = (byte)-1;
                    logger.info("Bike_light sendCalibrationRequest SET_LIGHT_LEVEL channel :{} '{}' retry count :{}",channelNumber,mName, calibrationRetries, level);
                    logger.info("Bike_light SET_LIGHT_LEVEL light :{} sublight :{} type :{} auto :{} beam :{} mode :{} sequence :{}",0,0,0,3,2,mode,counter);
                    sendCalReq(payload,"SET_LIGHT_LEVEL");
                }
                break;
            case 21 : // SET_LIGHT_CONNECT
                {
                    int m_secondaries;
                    // Low byte 1 selects main, and bits 8 to 15 carry the secondary count set by
                    // RequestNetworkSetup.
                    boolean main = ((calibrationValue & 0xff) == 0x01) ? true : false;
                    m_secondaries = ((calibrationValue >> 8) & 0xff);
                    int index = allocatedIndex;
                    if (main == true) {
                        // The first main connect claims the master identity for this channel; the
                        // transmission type keeps this channel's high nibble and sets the low
                        // nibble to 6.
                        if (networkMasterDevId == -1) {
                            networkMasterDbid = this.mDbId;
                            networkMasterDevId = this.mDevId;
                            networkMasterTransType = (this.mTransType & 0xf0) | 0x06;
                        }
                        if (index != 1) {
                            logger.warn("SET_LIGHT_CONNECT master mAlocatedIndex != 1");
                        }
                        // A main connect always starts a new, empty registration table, and this
                        // channel then takes slot 0 below.
                        secondaryLights = new SensorBikeLight[8];
                        for (int i = 0; i < 8; i++) {
                            secondaryLights[i] = null;
                        }
                        index = 1;
                    }
                    // A secondary with no position yet, where allocatedIndex is -1, is sent as
                    // position 1.
                    if (index <= 0) {
                        logger.warn("sendCalibrationRequest SET_LIGHT_CONNECT index {} bad using 1", index);
                        index = 1;
                    }
                    if (secondaryLights != null) {
                        secondaryLights[index - 1] = this; // ok with 0 based get of this as index starts at 1.
                    }
                    // Gives antDecodePage1 four sightings at index 0 before the join is sent
                    // again.
                    networkRetryCount = 4;
                    int lightIndex = getSubLightIndex(index, 0 /* sub_light */);
                    // The light type of this position's sub-light 0 goes into the top three bits
                    // of byte 4.
                    int main_light_type = (lightIndex >= 0) ? lightStates[lightIndex].getLightType() : 0;
                    payload[0] = 33;
                    payload[1] = (byte)index;
                    payload[2] = (byte)m_secondaries;
                    payload[3] = (byte)0x78;
                    payload[4] = (byte)(main_light_type << 5);
                    // The master's device number goes little-endian into bytes 5 and 6, with its
                    // transmission type in byte 7; while no master is known these come from -1 and
                    // are all 0xFF.
                    payload[5] = (byte)(networkMasterDevId & 0xff);
                    payload[6] = (byte)((networkMasterDevId >> 8) & 0xff);
                    payload[7] = (byte)(networkMasterTransType & 0xff);
                    logger.info("Bike_light sendCalibrationRequest SET_LIGHT_CONNECT channel :{} '{}' retry count :{} index :{} secondaries :{} device_id :{} trans_type :{} dbid:{}",channelNumber,mName, calibrationRetries, index,m_secondaries,networkMasterDevId, networkMasterTransType,mDbId);
                    sendCalReq(payload,"SET_LIGHT_CONNECT");
                }
                break;
            case 20 : // SET_LIGHT_DISCONNECT
                {
                    int m_index;
                    int erase;
                    // Bits 8 and 9 carry the erase indicator and the low byte the position, so
                    // 0x0200 gives position 0 and indicator 2.
                    erase = ((calibrationValue >> 8) & 03);
                    m_index = (calibrationValue & 0xff);
                    payload[0] = 32;
                    payload[1] = (byte)m_index;
                    payload[2] = 0x78;
                    payload[3] = (byte)erase;
                    payload[4] = (byte)0;
                    payload[5] = (byte)0;
                    payload[6] = (byte)0;
                    payload[7] = (byte)0;
                    logger.info("Bike_light sendCalibrationRequest SET_LIGHT_DISCONNECT channel :{} '{}' retry count :{} index :{} indicator :{}",channelNumber,mName, calibrationRetries, m_index, erase);
                    sendCalReq(payload,"SET_LIGHT_DISCONNECT");
                }
                break;
            case 23 : // SET_LIGHT_CHANEL_ID
                {
                    // Carries this channel's own device number, little-endian in bytes 5 and 6,
                    // and its transmission type; calibrationValue is not used.
                    payload[0] = 24;
                    payload[1] = (byte)0;
                    payload[2] = (byte)0;
                    payload[3] = (byte)0;
                    payload[4] = (byte)0;
                    payload[5] = (byte)(mDevId & 0xff);
                    payload[6] = (byte)((mDevId >> 8) & 0xff);
                    payload[7] = mTransType;
                    logger.info("Bike_light sendCalibrationRequest SET_LIGHT_CHANEL_ID channel :{} '{}' retry count :{} devId :{} TransType :{}",channelNumber,mName, calibrationRetries, mDevId, mTransType);
                    sendCalReq(payload,"SET_LIGHT_CHANEL_ID");
                }
                break;
            default :
                logger.warn("ch({}) Bike_light sendCalibrationRequest type not recognised :{}",channelNumber,calibrationType);
                return super.sendCalibrationRequest();
        }
        return true;
    }

    /**
     * Runs when a queued command has been sent and frees the slot by setting calibrationState to
     * 0, so the next request can be queued; when the slot is already idle nothing happens.
     */
    @Override
    protected void txCompleteHandler() {

        synchronized(this) {
            if (calibrationState != 0) {
                switch (calibrationType) {
                case 3 : // GET_PAGE
                    calibrationState = 0;
                    logger.debug("ch({}) Bike_light sendCalibrationRequest GET_PAGE OK", channelNumber);
                    break;
                case 21 : // SET_LIGHT_CONNECT
                    calibrationState = 0;
                    logger.info("ch({}) Bike_light sendCalibrationRequest SET_LIGHT_CONNECT OK", channelNumber);
                    break;
                case 23 : // SET_LIGHT_CHANEL_ID
                    calibrationState = 0;
                   logger.info("ch({}) Bike_light sendCalibrationRequest SET_LIGHT_CHANEL_ID OK",channelNumber);
                    break;
                case 22 : // SET_LIGHT_STATE
                case 24 : // SET_LIGHT_LEVEL
                    calibrationState = 0;
                    // Only light state and level commands advance the counter, so each one sends a
                    // new sequence byte.
                    sequenceCounter = (sequenceCounter + 1);
                    logger.info("ch({}) '{}' Bike_light sendCalibrationRequest SET_LIGHT_STATE/LEVEL OK", channelNumber, mName);
                    // After the switch-off from preCloseChannel, a disconnect is queued 300 ms
                    // later, but only when a master id is known; closing is cleared either way, so
                    // this runs once.
                    if (closing == true) {
                        if (networkMasterDbid != -1) {
                            logger.info("ch({}) Light preCloseChannel doing disconect.", channelNumber);
                            calibrationRetries = 3;
                            calibrationType = 20; // SET_LIGHT_DISCONNECT
                            calibrationValue = 0x0200; // light index 0, erase type 2
                            calibrationBroadcast = false;
                            calibrationState = 4;
                            antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable,300);
                        }
                    }
                    closing = false;
                    break;
                case 20 : // SET_LIGHT_DISCONNECT
                    {
                        calibrationState = 0;
                        if (secondaryLights != null) {
                            // Every registered channel is marked CLOSED and removed under the
                            // table's lock, then the table and master identity are dropped, so the
                            // next main connect forms a new network.
                            synchronized (secondaryLights) {
                                for (int i = 0; i < 8; i++) {
                                    if (secondaryLights[i] != null) {
                                        secondaryLights[i].setmChannelState(SensorBase.ChannelStates.CLOSED);
                                        secondaryLights[i] = null;
                                    }
                                }
                            }
                            secondaryLights = null;
                        }
                        networkMasterDbid = -1;
                        networkMasterDevId = -1;
                        networkMasterTransType = -1;
                        logger.info("ch({}) Bike_light sendCalibrationRequest SET_LIGHT_DISCONNECT OK",channelNumber);
                        // With no network left, master keep-alive stops.
                        antPlusMan.service.mHandler.removeCallbacks(keepAliveRunnable);
                    }
                    break;
                default :
                    calibrationState = 0;
                    logger.info("ch({}) unrecognised Calibration type {}", channelNumber, calibrationType);
                    break;
                }
            }
        }
    }
    
}
