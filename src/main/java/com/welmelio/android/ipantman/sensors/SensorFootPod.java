package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to implement foot sensor.
 * 
 * Handles both legacy and new plugin versions.
 *
 */
public class SensorFootPod extends SensorBaseChannel implements AntPlusStrideSdmPcc.IDistanceReceiver,
        AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver, AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver,
        AntPlusStrideSdmPcc.IStrideCountReceiver, AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> {

    private static final Logger log = LoggerFactory.getLogger(SensorFootPod.class);

    /**
     * The stride and distance plugin data receiver.
     */
    protected AntPlusStrideSdmPcc stridePcc = null;

    /**
     * The current async scan controller
     */
    protected AsyncScanController<AntPlusStrideSdmPcc> scanController;

    /**
     * The previous stride count or -1.
     */
    protected long lastStrideCount = -1;

    /**
     * The last distance received.
     */
    protected float lastDistance = -1;

    /**
     * Distance delta between plugin stride events.
     */
    protected float distanceDelta = 0;

    // Legacy

    float lastAmount;

    /**
     * The last distance value from page 1, base for the distance delta.
     */
    float lastPageDistance;

    /**
     * a sanity check so we don't send bad data.
     */
    boolean primed;

    /**
     * The foot pod's speed value.
     */
    float speed;

    /**
     * The last received event/message counter
     */
    int lastEventCount;

    int lastStatus;

    /**
     * The current cadence.
     */
    float cadence;

    int lastCount;

    int lastEvent;

    /**
     * Returns an % 256 delta
     * 
     * @param last
     *            delta base
     * @param current
     *            value to get delta for.
     * @return tha 0 to 256 delta from last to current
     */
    private int roll256delta(final int last, final int current) {
        // Event counters wrap at 256, so a negative difference means one rollover, e.g. last 250,
        // current 4 gives 4 - 250 + 256 = 10.
        int delta = current - last;
        if (delta < 0) {
            return delta + 256;
        }
        return delta;
    }

    /**
     * Returns an % 256 delta
     * 
     * @param last
     *            delta base
     * @param current
     *            value to get delta for.
     * @return tha 0 to 256 delta from last to current
     */
    private float roll256deltaFloat(final float last, final float current) {
        // Same single rollover rule for fractional values, e.g. last 255.5, current 1.25 gives
        // 1.75.
        float delta = current - last;
        if (delta < 0) {
            return delta + 256;
        }
        return delta;
    }

    /**
     * Class constructor.
     */
    public SensorFootPod(final Context context) {
        super(context);
        InitFootPod();
    }

    /**
     * Decode the page to record.
     * 
     * 
     * @param dpage
     *            the 8 byte devices page to decode.
     * @return true if the page was handled.
     */
    @Override
    public boolean DecodeDeviceDatePage(byte[] dpage) {
        // The top bit of the page number is masked off, so pages 0x81 and 1 decode alike.
        switch (dpage[0] & 0x7F) {
        case 1:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePage1(dpage);
            break;
        case 2:
            // FALL THRU
        case 3:
            setmChannelState(SensorBase.ChannelStates.TRACKING);
            antDecodePageSupp(dpage);
            break;
        default:
            return false;
        }
        return true;
    }

    public void InitFootPod() {
        setmWantPlugin(AntPlusManApplication.pluginsEnabled && AntPlusManApplication.useFootPodPlugin);
        if (ismUseingPlugin()) {
            initPlugin();
        }
        // Channel period and device type used when opening the legacy channel for this sensor.
        setmPeriod((short) 8134);
        setmType((short) 0x7C);
        lastAmount = 0;
        lastPageDistance = 0;
        speed = 0;
        lastEventCount = 0;
        lastStatus = 0;
        cadence = 0;
        lastCount = 0;
        lastEvent = 0;
        primed = false;
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.footPodDebug)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    /**
     * Decode rfps sdm page 1.
     * 
     * @param dpage
     *            the page.
     */
    public void antDecodePage1(byte[] dpage) {
        // data page 1.
        final int cad_frac = 0xff & dpage[1];
        final int cad = 0xff & dpage[2];
        int eff_dist = 0xff & dpage[3];
        final int eff_speed_dist = 0xff & dpage[4];
        final int eff_speed_frac = 0xff & dpage[5];
        final int eff_event_count = 0xff & dpage[6];
        final int eff_status = 0xff & dpage[7];
        float l_distance;
        float l_cadence;

        final long timeNow = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("FP_1,%s,%s,%s,%s,%s,%s,%s,%s,%s", timeNow, getRawString(dpage), Integer.valueOf(cad_frac), Integer.valueOf(cad),
                    Integer.valueOf(eff_dist), Integer.valueOf(eff_speed_dist), Integer.valueOf(eff_speed_frac),
                    Integer.valueOf(eff_event_count), Integer.valueOf(eff_status));
        }
        // Pages repeat until the sensor's event count moves, so nothing is computed or broadcast
        // for a repeat.
        if (lastEventCount != eff_event_count) {
            // Changed event count so work out new data.

            l_cadence = 0;
            if ((cad_frac != 0) && (cad != 0)) {
                // Cadence is the whole byte plus fraction/200, e.g. cad 90 and cad_frac 100 give
                // 90.5; it is left at 0 unless both bytes are non-zero.
                l_cadence = cad + ((float) cad_frac / 200.0f);
            }
            l_distance = 0;
            if ((eff_dist != 0) || ((eff_speed_dist & 0xf0) != 0)) {
                // Byte 3 plus the high nibble of byte 4 in sixteenths, e.g. byte 3 = 12 and byte 4
                // = 0x80 give 12.5.
                l_distance = eff_dist + ((float) ((eff_speed_dist & 0xf0) >> 4) / 16.0f);
            }
            // Taken before lastEventCount is overwritten; on the first page this is measured from
            // 0.
            int strideDelta = roll256delta(lastEventCount, eff_event_count);
            lastEventCount = eff_event_count;

            float distDelta = 0;
            if (l_distance != 0) {
                // l_distance is treated as a running total that wraps at 256, so
                // the change since the previous page is the distance moved; a zero value keeps the
                // old base.
                distDelta = roll256deltaFloat(lastPageDistance, l_distance);
                lastPageDistance = l_distance;
            }

            float l_speed = 0;
            if (eff_speed_frac != 0 || (eff_speed_dist & 0xf) != 0) {
                // Low nibble of byte 4 plus byte 5 in 256ths, e.g. low nibble 3 and byte 5 = 128
                // give 3.5.
                l_speed = (eff_speed_dist & 0xf) + ((float) eff_speed_frac / 256.0f);
            }
            if (l_speed != 0) {
                // A zero value leaves the previous speed in place rather than reporting a stop.
                speed = l_speed;
            }
            if (debugWriter != null) {
                debugWriter.format(",%s,%s,%s,%s,%s", Float.valueOf(l_cadence), Float.valueOf(l_distance), Float.valueOf(l_speed),
                        Integer.valueOf(strideDelta), Float.valueOf(distDelta));
            }
            // The first changed page only sets the baselines, since its deltas are measured from
            // the initial zeros; broadcasts start from the second.
            if (primed) {
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.FOOT_POD");
                intent.putExtra("count", strideDelta);
                intent.putExtra("amount", speed);
                // The extra key is spelled "cadance" and receivers read it by that name, so it
                // must stay as is.
                intent.putExtra("cadance", cadence);
                intent.putExtra("distance", distDelta);
                intent.putExtra("bd_id", this.mDbId);
                mContext.sendBroadcast(intent);
            } else {
                primed = true;
            }
        }
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    /**
     * Decode rfps sdm page 2.
     * 
     * @param dpage
     *            the page.
     */
    public void antDecodePageSupp(byte[] dpage) {
        // data page 2 or 3.
        float l_speed;
        float l_cadence;
        final int cad_frac = 0xff & dpage[3];
        final int cad = 0xff & dpage[4];
        int eff_speed_frac = 0xff & dpage[5];
        final int status = 0xff & dpage[7];

        final long timeNow = SystemClock.elapsedRealtime();

        if (debugWriter != null) {
            debugWriter.format("FP_2,%s,%s,%s,%s,%s,%s", timeNow, getRawString(dpage), Integer.valueOf(cad_frac), Integer.valueOf(cad),
                    Integer.valueOf(eff_speed_frac), Integer.valueOf(status));
        }
        l_cadence = 0;
        // Here byte 3 holds the whole cadence and the high nibble of byte 4 its sixteenths, e.g.
        // 85 and 0x40 give 85.25.
        if ((cad_frac != 0) || ((cad & 0xf0) != 0)) {
            l_cadence = cad_frac + ((float) ((cad & 0xf0) >> 4) / 16.0f);
        }

        l_speed = 0;
        if ((eff_speed_frac != 0) || ((cad & 0xf) != 0)) {
            // Speed is the low nibble of byte 4 plus byte 5 in 256ths, e.g. 0x02 and 64 give 2.25.
            l_speed = (cad & 0xf) + ((float) eff_speed_frac / 256.0f);
        }
        if (l_speed != 0) {
            speed = l_speed;
        }
        // These pages only update the stored speed and cadence; the next page 1 broadcast carries
        // them.
        if (l_cadence != 0) {
            cadence = l_cadence;
        }

        if (debugWriter != null) {
            debugWriter.format(",%s,%s,%s", Float.valueOf(l_cadence), Float.valueOf(l_speed), Integer.valueOf(status));
        }
        log.trace("FOOT_POD_EVENT new_cad:" + l_cadence + " new_speed :" + l_speed + " status :" + status);
        if (debugWriter != null) {
            debugWriter.println();
        }
    }

    // Plugin version.

    /**
     * Subscribe to interesting events.
     * 
     * (non-Javadoc)
     * 
     * @see com.welmelio.android.ipantman.sensors.SensorBaseChannel#doSubscribe()
     */
    @Override
    protected void doSubscribe() {
        log.debug("ch({}) F_P doSubscribe for DistanceEvent, InstantaneousCadenceEvent, StrideCountEvent and StrideCountEvent",
                channelNumber);
        stridePcc.subscribeBatteryStatusEvent(this);
        stridePcc.subscribeManufacturerIdentificationEvent(this);
        stridePcc.subscribeProductInformationEvent(this);
        stridePcc.subscribeDistanceEvent(this);
        stridePcc.subscribeInstantaneousCadenceEvent(this);
        stridePcc.subscribeStrideCountEvent(this);
        stridePcc.subscribeInstantaneousSpeedEvent(this);
    }

    /* -------------------------------------------------------------------- */

    @Override
    protected void doPluginClose() {
        if (scanController != null) {
            log.trace("Ch({}) closeScanController", channelNumber);
            // The scan controller is closed before access is released, and both references are
            // cleared, so a later reopen starts from nothing.
            scanController.closeScanController();
        }
        scanController = null;
        if (stridePcc != null) {
            log.trace("Ch({}) releaseAccess", channelNumber);
            stridePcc.releaseAccess();
        }
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        stridePcc = null;
        pluginPcc = null;
    }

    @Override
    protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo result) {
        log.info("doScanCtrlOpenPcc {}", dumpDeviceInfo(result));
        try {
            scanController.requestDeviceAccess(result, this, this);
        } catch (RuntimeException e) {
            antError("F_P doScanCtrlOpenPcc RuntimeException", e);
        }
    }

    @Override
    protected void requestAccessToPcc() {
        // Device id 0 means no paired sensor, so an async scan is used to find one; otherwise the
        // known device is requested directly.
        if (mDevId == 0) {
            log.info("requestAccessToPcc starting requestAsyncScanController for Stride_SD");
            scanController = AntPlusStrideSdmPcc.requestAsyncScanController(mContext, 0, this);
        } else {
            log.info("requestAccessToPcc starting requestAccess for Stride_SD devId :{}", getIntDevId());
            AntPlusStrideSdmPcc.requestAccess(mContext, getIntDevId(), 0, this, this);
        }
    }

    /**
     * The foot pod has notified us of a new cumulative distance.
     * 
     * (non-Javadoc)
     * 
     * @see com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IDistanceReceiver#onNewDistance(long,
     *      java.util.EnumSet, java.math.BigDecimal)
     */
    @Override
    public void onNewDistance(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal distMeters) {

        final float distTemp = distMeters.floatValue();

        // The first reading only sets the base; deltas add up until a stride broadcast resets them
        // to 0.
        if (lastDistance >= 0) {
            distanceDelta += distTemp - lastDistance;
        }
        lastDistance = distTemp;
    }

    /**
     * We have a new stride count from the sensor.
     */
    @Override
    public void onNewStrideCount(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long strides) {
        AntPluginsEvent();
        // Nothing to compare against until a first count has been seen.
        if (lastStrideCount != -1) {
            // Only a forward change is broadcast; a reset or repeated count sends nothing, but it
            // still becomes the new base.
            int delta_strides = (int) (strides - lastStrideCount);
            if (delta_strides > 0) {

                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.FOOT_POD");
                intent.putExtra("count", delta_strides);
                intent.putExtra("amount", speed);
                intent.putExtra("cadance", cadence);
                intent.putExtra("distance", distanceDelta);
                intent.putExtra("bd_id", this.mDbId);
                mContext.sendBroadcast(intent);

                if (debugWriter != null) {
                    debugWriter.format("FOOT_POD_PLUGIN,%s,%s,%s,%s", Integer.valueOf(delta_strides), Float.valueOf(speed),
                            Float.valueOf(cadence), Float.valueOf(distanceDelta));
                    debugWriter.println();
                }
                log.trace("FOOT_POD_EVENT stco :{} spd :{} cad {} dist :{}", Integer.valueOf(delta_strides), Float.valueOf(speed),
                        Float.valueOf(cadence), Float.valueOf(distanceDelta));
                // Cleared so the next broadcast carries only the distance covered since this one.
                distanceDelta = 0;
            }
        }
        lastStrideCount = strides;
    }

    @Override
    public void onResultReceived(AntPlusStrideSdmPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        // The result is null when access failed, so -1 stands in for the device number.
        final int devId = (result != null) ? result.getAntDeviceNumber() : -1;
        log.debug("F_P onResultReceived resultCode :{} initialDeviceState :{} devId :{}", resultCode.name(), initialDeviceState.name(),
                devId);
        pluginPcc = result;
        stridePcc = result;
        doResultReceived(resultCode, initialDeviceState, devId);
    }

    /* -------------------------------------------------------------------- */

    /**
     * We have a new speed reading.
     * 
     * @param estTimestamp
     *            the time stamp of the event
     * @param eventFlags
     *            any status flags
     * @param instantaneousSpeed
     *            the new speed
     */
    @Override
    public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
        speed = instantaneousSpeed.floatValue();
    }

    /**
     * We have a new cadence reading.
     * 
     * @param estTimestamp
     *            the time stamp of the event
     * @param eventFlags
     *            any status flags
     * @param instantaneousCadence
     *            the new cadence
     */
    @Override
    public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
        cadence = instantaneousCadence.floatValue();
    }

}
