/*
 * Turns a combined bike speed and cadence sensor into BIKE_SPEED and BIKE_CADENCE broadcasts, each
 * carrying a revolution count, a time in 1/1024 s ticks and the sensor's mDbId. Data comes in by
 * one of two routes: raw 8-byte pages go to antDecodeDataPage, or ANT+ plugin callbacks arrive
 * once requestAccessToPcc has set up access. On the plugin route, cadence access is requested
 * first and its result then requests speed access, so both handles exist before doSubscribe hooks
 * up the raw events. Each route keeps the last cumulative count and event time per stream between
 * calls and broadcasts only the difference. When the Tacx workaround flags are set, both routes
 * reshape that difference through an AmountGenerator.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles cadence access results and both raw-data callbacks itself, but speed access goes through
 * the separate speedAccessResultReceiver field, because Java does not let one class implement the
 * same generic interface with two type arguments.
 */
public class SensorSpeedCadence extends SensorBaseChannel implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>  ,
                                                                    AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver ,
                                                                    AntPlusBikeCadencePcc.IRawCadenceDataReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(SensorSpeedCadence.class);
    /**
     * Created only when mDevId is 0; doScanCtrlOpenPcc requests access through the cadence
     * controller alone.
     */
    protected AsyncScanController<AntPlusBikeSpeedDistancePcc> speedScanController;
    protected AsyncScanController<AntPlusBikeCadencePcc> cadenceScanController;

    /**
     * Last event time and cumulative count from the previous raw page, each an unsigned 16-bit
     * value from 0 to 65535; the next page subtracts these to get its deltas.
     */
    protected int lastSpeedEventTime;
    protected int lastSpeedCount;

    protected int lastCadenceEventTime;
    protected int lastCadenceCount;

    /**
     * Stays false until the first raw page arrives; that page only seeds the four last-values
     * above.
     */
    protected boolean hasPreviousPage;

    /**
     * One generator per stream, kept across pages so its internal state carries over; used only
     * when the matching Tacx workaround flag is set.
     */
    protected AmountGenerator speedAmountGenerator;
    protected AmountGenerator cadenceAmountGenerator;

    public SensorSpeedCadence(Context context) {
        super(context);
        Init();
    }

    /**
     * Runs from the constructor and resets all decoding state; calling it again replaces both
     * generators and makes the next raw page a baseline only.
     */
    public void Init() {

        // The plugin is wanted only when both the global plugin flag and the speed-cadence plugin
        // flag are set, and initPlugin runs only if ismUseingPlugin then reports true.
        setmWantPlugin(AntPlusManApplication.pluginsEnabled && AntPlusManApplication.sUseSpeedCadencePlugin);
        if (ismUseingPlugin()) {
            initPlugin();
        }
        LOG.info("ch :{} mUseingPlugin :{} global :{} S&C :{}", channelNumber, ismUseingPlugin(), AntPlusManApplication.pluginsEnabled, AntPlusManApplication.sUseSpeedCadencePlugin);

        speedAmountGenerator = new AmountGenerator();
        cadenceAmountGenerator = new AmountGenerator();

        setmPeriod((short) 8086);
        setmType((short) 121);

        lastSpeedEventTime = 0;
        lastSpeedCount = 0;

        lastCadenceEventTime = 0;
        lastCadenceCount = 0;

        hasPreviousPage = false;
        // Only use LogWriter when logging in global and global debug

        if (AntPlusMan.logWriter != null && AntPlusManApplication.sDebugLogging) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    @Override
    public void antDecodeDataPage(byte[] dataPayload) {
        // The state machine sees every page before any decoding or filtering happens.
        antDataPageStateMachine(dataPayload);

        int cadence_times;
        int cadence_revs;
        int speed_times;
        int speed_revs;

        // Each field is a little-endian unsigned 16-bit value, low byte first, and the & 0xff
        // stops Java's signed bytes from sign-extending: bytes 0x34, 0x12 give 0x1234 = 4660. By
        // default bytes 0-3 hold cadence time and count and bytes 4-7 hold speed; the invert flag
        // swaps the two halves.
        if (AntPlusManApplication.sInvertSpeedCadence) {
            speed_times = ((dataPayload[1] & 0xff) << 8) | (dataPayload[0] & 0xff);
            speed_revs = ((dataPayload[3] & 0xff) << 8) | (dataPayload[2] & 0xff);

            cadence_times = ((dataPayload[5] & 0xff) << 8) | (dataPayload[4] & 0xff);
            cadence_revs = ((dataPayload[7] & 0xff) << 8) | (dataPayload[6] & 0xff);

        } else {
            cadence_times = ((dataPayload[1] & 0xff) << 8) | (dataPayload[0] & 0xff);
            cadence_revs = ((dataPayload[3] & 0xff) << 8) | (dataPayload[2] & 0xff);

            speed_times = ((dataPayload[5] & 0xff) << 8) | (dataPayload[4] & 0xff);
            speed_revs = ((dataPayload[7] & 0xff) << 8) | (dataPayload[6] & 0xff);
        }

        int revolution_diff;
        int timeticks_diff;

        boolean valid_speed = true;
        boolean valid_cadence = true;

        // On the first page the stored counts now equal the current ones, so neither processing
        // branch below runs, and only the debug row is written.
        if (!hasPreviousPage) {
            // save for next time
            lastCadenceEventTime = cadence_times;
            lastCadenceCount = cadence_revs;

            lastSpeedEventTime = speed_times;
            lastSpeedCount = speed_revs;

            hasPreviousPage = true;
            valid_speed = false;
            valid_cadence = false;
        }

        // Starts a debug row with the timestamp, the raw payload and the four decoded fields; the
        // cadence and speed columns are added below, and the final println ends the row.
        if (debugWriter != null) {
            debugWriter.format("SPD_CAD,%s,%s,%s,%s,%s,%s", SystemClock.elapsedRealtime(), getRawString(dataPayload), cadence_times, cadence_revs, speed_times, speed_revs);
        }

        // process cadence
        if (lastCadenceCount != cadence_revs) {

            // Corrects for 16-bit wrap: with a last time of 65000 and a new time of 500, 500 -
            // 65000 = -64500, plus 65536 gives 1036 ticks.
            timeticks_diff = cadence_times - lastCadenceEventTime;
            if (lastCadenceEventTime > cadence_times) {
                timeticks_diff += 65536;
            }

            lastCadenceEventTime = cadence_times;

            // Counts wrap the same way: with a last count of 65535 and a new count of 1, the
            // difference is -65534 + 65536 = 2.
            revolution_diff = cadence_revs - lastCadenceCount;
            if (lastCadenceCount > cadence_revs) {
                revolution_diff += 65536;
            }
            lastCadenceCount = cadence_revs;

            // The baselines are already updated at this point, so a jump above 512 revolutions
            // drops only this page, and the next page measures from the new values.
            if (revolution_diff > 512 ) {
                LOG.warn("Cadence input count discontinuity got :{}",revolution_diff);
                valid_cadence = false;
            }
            // Without this check, a page with a changed count but the same event time would
            // broadcast a time of 0.
            if (timeticks_diff==0) {
                LOG.warn("Cadence input TimeDiff 0");
                valid_cadence = false;
            }
            // Here revolution_diff is never zero because this branch only runs when the count
            // changed and a wrap keeps the diff positive, so the division is defined. The
            // generator gives a new pulse count, and time is rebuilt as per-rev time times that
            // count so the ratio is kept: 2048 ticks over 2 revs is 1024 per rev. An earlier
            // invalid mark still holds.
            if (AntPlusManApplication.sTacxCadenceBugWorkaround) {
                int cadence_rev_time = timeticks_diff / revolution_diff;
                // hack to regenerate a reasonable number of pulses
                revolution_diff = cadenceAmountGenerator.update_ms(cadence_rev_time);
                timeticks_diff = cadence_rev_time * revolution_diff;
                valid_cadence = valid_cadence && revolution_diff>0 && timeticks_diff > 0;
            }

            // Receivers get deltas, not cumulative values: count revolutions over time ticks.
            if (valid_cadence) {
                Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                i.putExtra("count", revolution_diff);
                i.putExtra("time", timeticks_diff);
                i.putExtra("bd_id", mDbId);
                mContext.sendBroadcast(i);
            }
            if (debugWriter != null) {
                // The rpm is only logged: 60 * 1024 divided by ticks per revolution, so 1024 ticks
                // per revolution gives 60 rpm.
                int rpm = 0;
                if (revolution_diff != 0) {
                    int cadence_rev_time = timeticks_diff / revolution_diff;
                    if (cadence_rev_time != 0) {
                        rpm = (int)((60.0f * 1024.0f) / cadence_rev_time);
                    }
                }
                debugWriter.format(",%s,%s,%s,%s",rpm, timeticks_diff, revolution_diff, valid_cadence);
            }
        } else {
            // Empty cadence columns keep the speed columns lined up; the speed branch has no such
            // else, so its columns are simply absent when the speed count is unchanged.
            if (debugWriter != null) {
                debugWriter.print(",,,,");
            }
        }
        // process speed
        if (lastSpeedCount != speed_revs) {

            // Speed follows the same steps as cadence, using its own baselines, the same 65536
            // wrap and the same 512-revolution limit.
            timeticks_diff = speed_times - lastSpeedEventTime;
            if (lastSpeedEventTime > speed_times) {
                timeticks_diff += 65536;
            }

            lastSpeedEventTime = speed_times;

            revolution_diff = speed_revs - lastSpeedCount;
            if (lastSpeedCount > speed_revs) {
                revolution_diff += 65536;
            }
            lastSpeedCount = speed_revs;

            if (revolution_diff > 512 ) {
                LOG.warn("Speed input count discontinuity got :{}",revolution_diff);
                valid_speed = false;
            }
            if (timeticks_diff==0) {
                LOG.warn("Speed input TimeDiff 0");
                valid_speed = false;
            }

            // This is the same reshaping as for cadence, but it is gated by sTacxSCBugWorkaround
            // and uses speedAmountGenerator, so the two streams keep separate generator state.
            if (AntPlusManApplication.sTacxSCBugWorkaround) {
                int rev_time = timeticks_diff / revolution_diff;
                // hack to regenerate a reasonable number of pulses
                revolution_diff = speedAmountGenerator.update_ms(rev_time);
                timeticks_diff = rev_time * revolution_diff;
                valid_speed = valid_speed && revolution_diff>0 && timeticks_diff > 0;
            }

            if (valid_speed) {
                Intent i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                i.putExtra("count", revolution_diff);
                i.putExtra("time", timeticks_diff);
                i.putExtra("bd_id", mDbId);
                mContext.sendBroadcast(i);
            }
            if (debugWriter != null) {
                // The logged speed is a fixed constant divided by ticks per revolution, so it
                // rises as revolutions get shorter; it is written only to the debug log.
                float speed = 0;
                if (revolution_diff != 0) {
                    int rev_time = timeticks_diff / revolution_diff;
                    if (rev_time != 0) {
                        speed = 2119.68f / rev_time;
                    }
                }
                debugWriter.format(",%s,%s,%s,%s",speed, timeticks_diff, revolution_diff, valid_speed);
            }
        }
        // Ends the row started by the SPD_CAD format, whichever branches ran.
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    /**
     * Cleans up plugin activity and sets the state to closed
     */
    @Override
    protected void doPluginClose() {
        // Scan controllers are closed first and access handles released after; each field is set
        // to null even when it was already null, so a later requestAccessToPcc starts from empty
        // handles.
        if (speedScanController != null) {
            LOG.trace("Ch({}) closeScanController SpdScanCtrl",channelNumber);
            speedScanController.closeScanController();
        }
        speedScanController = null;
        if (cadenceScanController != null) {
            LOG.trace("Ch({}) closeScanController CadScanCtrl",channelNumber);
            cadenceScanController.closeScanController();
        }
        cadenceScanController = null;

        if (speedPcc != null) {
            LOG.trace("Ch({}) releaseAccess mSpdPcc",channelNumber);
            speedPcc.releaseAccess();
        }
        speedPcc = null;

        cadenceScanController = null;
        if (cadencePcc != null) {
            LOG.trace("Ch({}) releaseAccess mCadPcc",channelNumber);
            cadencePcc.releaseAccess();
        }
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        cadencePcc = null;
        pluginPcc = null;
    }

    @Override
    protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
        // Uses only the cadence controller; its result comes back to onResultReceived, which then
        // requests speed access.
        LOG.info("doScanCtrlOpenPcc {}",dumpDeviceInfo(deviceInfo));
        try {
            cadenceScanController.requestDeviceAccess(deviceInfo,this,this);
        } catch (RuntimeException e1) {
            // A RuntimeException from the request is passed to antError rather than thrown to the
            // caller.
            antError("B_SC doScanCtrlOpenPcc RuntimeException", e1);
        }
    }

    @Override
    protected void doSubscribe() {
        // If either handle is missing, for example when cadence access succeeded but speed access
        // failed, no events are subscribed.
        if ((cadencePcc != null) && (speedPcc != null)) {
            LOG.info("ch({}) B_SC doSubscribe for RawCadenceDataEvent and RawSpeedAndDistanceDataEvent",channelNumber);
            cadencePcc.subscribeRawCadenceDataEvent(this);
            speedPcc.subscribeRawSpeedAndDistanceDataEvent(this);
        } else {
            LOG.info("ch({}) B_SC doSubscribe waiting for other Pcc",channelNumber);
        }
    }

    /**
     * -1 means no earlier cadence callback yet, so the first callback only stores the baseline.
     */
    protected long lastCadenceRevolutions = -1;
    protected BigDecimal lastCadenceTime = null;
    @Override
    public void onNewRawCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal eventTime, final long cumulativeRevolutions) {
        // Called on every callback, before any filtering.
        AntPluginsEvent();

        if (lastCadenceRevolutions != -1) {
            // Cumulative revolutions are 64-bit, so no 16-bit wrap fix is needed here; a zero or
            // negative difference skips the broadcast, but the baseline below still moves, time
            // included.
            int revs_diff = (int) (cumulativeRevolutions - lastCadenceRevolutions);
            if (revs_diff > 0) {
                // event time difference in seconds, converted to 1/1024 s ticks
                float time_diff = eventTime.subtract(lastCadenceTime).floatValue();
                int cadence_times = (int) (1024.0f * time_diff);
                // revs_diff is already positive here, so validity depends on the ticks: an
                // interval shorter than 1/1024 s truncates to 0 and is dropped.
                boolean valid = (revs_diff > 0) && (cadence_times > 0);

                if (AntPlusManApplication.sTacxCadenceBugWorkaround) {
                    int cadence_rev_time = cadence_times / revs_diff;
                    // hack to regenerate a reasonable number of pulses
                    revs_diff = cadenceAmountGenerator.update_ms(cadence_rev_time);
                    cadence_times = cadence_rev_time * revs_diff;
                    valid = (revs_diff > 0) && (cadence_times > 0);
                }
                if (valid) {
                    Intent i;
                    // With the invert flag, cadence data goes out as BIKE_SPEED, matching the
                    // byte-half swap on the raw route, so the one flag has the same effect on both
                    // routes.
                    if (AntPlusManApplication.sInvertSpeedCadence) {
                        LOG.trace("Inverting BIKE_SPEED_EVENT cr :{} ft :{} td {}", revs_diff, time_diff, cadence_times);

                        i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                    } else {
                        LOG.trace("BIKE_CADENCE_EVENT cr :{} ft :{} td {}", revs_diff, time_diff, cadence_times);

                        i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                    }
                    i.putExtra("count", revs_diff);
                    i.putExtra("time", cadence_times);
                    i.putExtra("bd_id", mDbId);
                    mContext.sendBroadcast(i);
                }
                // A debug row is written for every callback with a positive revolution difference,
                // including those judged invalid.
                if (debugWriter != null) {
                    debugWriter.format("BIKE_CAD_PLUGIN,%s,%s,%s,%s", estTimestamp, mDbId, revs_diff, cadence_times);
                    debugWriter.println();
                }
            }
        }
        lastCadenceTime = eventTime;
        lastCadenceRevolutions = cumulativeRevolutions;
    }

    /**
     * -1 means no earlier speed callback yet; the first callback only stores the baseline.
     */
    protected long lastSpeedRevolutions = -1;
    protected BigDecimal lastSpeedTime = null;
    /**
     * Raw speed sensor updates from the plugin.
     *
     * @param estTimestamp
     *          The estimated timestamp of the event.
     * @param eventFlags
     *          EnumSet of EventFlag enums indicating the status of the event
     * @param eventTime
     *          (s) The time of the latest wheel event.
     * @param cumulativeRevolutions
     *          The cumulative wheel revolutions.
     *
     */
    @Override
    public void onNewRawSpeedAndDistanceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal eventTime, final long cumulativeRevolutions) {
        AntPluginsEvent();

        if (lastSpeedRevolutions != -1) {
            // Works the same way as the cadence callback: 64-bit counts, only positive differences
            // processed, and the baseline updated on every callback.
            int wheel_revs = (int) (cumulativeRevolutions - lastSpeedRevolutions);
            if (wheel_revs > 0) {
                // revert to integer calculations
                float time_diff = eventTime.subtract(lastSpeedTime).floatValue();
                // Converts seconds to 1/1024 s ticks with truncation, just as for cadence.
                int wheel_time = (int)(1024.0f * time_diff);

                boolean valid = (wheel_revs > 0) && (wheel_time > 0);
                // The count is taken from the generator and the time rebuilt as count times
                // per-revolution time, so the ratio of time to count is kept.
                if (AntPlusManApplication.sTacxSCBugWorkaround) {
                    int rev_time = wheel_time / wheel_revs;
                    // hack to regenerate a reasonable number of pulses

                    wheel_revs = speedAmountGenerator.update_ms(rev_time);
                    wheel_time = wheel_revs * rev_time;
                    LOG.trace("sTacxSCBugWorkaround timeDiff :{} wheel_revs :{} one_rev_time :{}", wheel_time, wheel_revs, rev_time);
                    valid = (wheel_revs > 0) && (wheel_time > 0);
                }
                if (valid) {
                    Intent i;
                    // With the invert flag, wheel data goes out as BIKE_CADENCE.
                    if (AntPlusManApplication.sInvertSpeedCadence) {
                        LOG.trace("invert BIKE_CADENCE_EVENT wr :{} ft :{} td {}", wheel_revs, time_diff, wheel_time);

                        i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                    } else {
                        LOG.trace("BIKE_SPEED_EVENT wr :{} ft :{} td {}", wheel_revs, time_diff, wheel_time);

                        i = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                    }
                    i.putExtra("count", wheel_revs);
                    i.putExtra("time", wheel_time);
                    i.putExtra("bd_id", mDbId);
                    mContext.sendBroadcast(i);
                }
                if (debugWriter != null) {
                    debugWriter.format("BIKE_SPD_PLUGIN,%s,%s,%s,%s", estTimestamp, mDbId, wheel_revs, wheel_time);
                    debugWriter.println();
                }
            }
        }
        // Stored even when nothing was broadcast, so the next difference is measured from this
        // callback.
        lastSpeedTime = eventTime;
        lastSpeedRevolutions = cumulativeRevolutions;
    }
    // End of plugin interface

    protected AntPlusBikeSpeedDistancePcc speedPcc = null;
    /**
     * Set by the two access results; doSubscribe needs both, and doPluginClose releases and clears
     * them.
     */
    protected AntPlusBikeCadencePcc cadencePcc = null;

    @Override
    protected void requestAccessToPcc() {

        // mDevId 0 starts scanning for both profiles. Otherwise cadence access is requested by
        // device number, and speed access is chained from that result.
        if (mDevId == 0) {
            LOG.info("requestAccessToPcc starting requestAsyncScanController for BikeSpeedCadence ch({})",channelNumber);
            speedScanController = AntPlusBikeSpeedDistancePcc.requestAsyncScanController(mContext, 0, this);
            cadenceScanController = AntPlusBikeCadencePcc.requestAsyncScanController(mContext, 0, this);
        } else {
            LOG.info("requestAccessToPcc starting requestAccess for BikeSpeedCadence devId :{}",getIntDevId());
            // Requests cadence access by device number; the result arrives in onResultReceived
            // below, which then requests speed access.
            AntPlusBikeCadencePcc.requestAccess(mContext, getIntDevId(), 0, true, this, this);
        }
    }

    @Override
    public void onResultReceived(final AntPlusBikeCadencePcc result, RequestAccessResult resultCode, final DeviceState initialDeviceState) {
        // Stays -1 when access failed; that value is logged and passed on to doResultReceived.
        int dev_id = -1;
        if (result != null) {
            dev_id = result.getAntDeviceNumber();
        }
        LOG.info("B_SC (cad) onResultReceived resultCode :{} initialDeviceState :{} devId :{}",resultCode.name(),initialDeviceState.name(),dev_id);

        // Assigned even when null, so a failed request also clears any earlier handle.
        pluginPcc = result;
        cadencePcc = result;
        // A failed cadence request is reported as it is, since subscription needs both handles.
        if (result == null) {
            doResultReceived(resultCode, initialDeviceState, dev_id);
            return;
        }

        // Speed access is requested with the same device number, so one combined sensor supplies
        // both profiles.
        AntPlusBikeSpeedDistancePcc.requestAccess(mContext,getIntDevId(), 0, true, speedAccessResultReceiver, this);
    }

    /**
     * Completes the chain: pluginPcc is overwritten with the speed handle, and doResultReceived
     * reports the speed result code. If speed access fails, cadencePcc stays set but pluginPcc and
     * speedPcc become null.
     */
    public AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {

        /**
         * Called when the speed access request completes.
         *
         * @param result The PCC connected to or null if the request was unsuccessful
         * @param resultCode Contains success/fail as well as failure reason
         * @param initialDeviceState The first reported device state
         */
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            int dev_id = -1;
            if (result != null) {
                dev_id = result.getAntDeviceNumber();
            }
            LOG.info("B_SC (spd) onResultReceived resultCode :{} initialDeviceState :{} devId :{}",resultCode.name(),initialDeviceState.name(),dev_id);

            pluginPcc = result;
            speedPcc = result;

            doResultReceived(resultCode,initialDeviceState,dev_id);
        }
    };

}
