package com.welmelio.android.ipantman.sensors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelIdMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the plugin receiver interfaces itself, so a plugin connection can hand its callbacks
 * straight to this object, which feeds them into the same fields and broadcasts as the raw page
 * decoders.
 */
public class SensorBaseChannel extends SensorBase implements AntPluginPcc.IDeviceStateChangeReceiver, AntPlusCommonPcc.IBatteryStatusReceiver,
        AntPlusCommonPcc.IManufacturerIdentificationReceiver, AntPlusCommonPcc.IManufacturerSpecificDataReceiver, AntPlusCommonPcc.IProductInformationReceiver,
        AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver, AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver, AntPlusLegacyCommonPcc.IVersionAndModelReceiver,
        AsyncScanController.IAsyncScanResultReceiver, AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver {

	private final static Logger log = LoggerFactory.getLogger(SensorBaseChannel.class);

    public abstract static class ChannelBroadcastListener {
    }

    /**
     * InitChannel runs after the superclass constructor and after the field initialisers, so the
     * values it sets are the ones in force when construction ends.
     */
    public SensorBaseChannel(Context context) {
        super(context);
        InitChannel();
    }

    /**
     * Same reset as the other constructor; only the uri passed to SensorBase differs.
     */
    public SensorBaseChannel(Context context, Uri uri) {
        super(context, uri);
        InitChannel();
    }

    protected AntChannel antChannel;
    protected ChannelBroadcastListener broadcastListener;
    protected ChannelEventCallback channelEventCallback;

    protected boolean initFlag;
    /**
     * Channel number the antService knows this service by.
     */
    protected byte channelNumber;
    /**
     * Period the antService is trying to set.
     */
    protected short period;
    /**
     * TODO make part of antChannel Current RF freq if that is not configured
     * then its 2457
     */

    protected short radioFreq;
    /**
     * Ignore further manufacturer info pages when set.
     */
    protected boolean manufacturerInfoReceived;
    /**
     * Ignore further product info pages when set.
     */
    protected boolean productInfoReceived;
    /**
     * Ignore further battery info pages when set.
     */
    protected boolean batteryInfoReceived;

    /**
     * Do we still want the device ID data page from antInterface
     */
    protected boolean channelIdPending;

    /**
     * Manager this channel reports to.
     */
    protected AntPlusMan antPlusMan;
    /**
     * Count of how many consumers this channel has had registered. This is
     * decremented when the close is called and the channel only closes when
     * there are no consumers left. If the close is forced we close the channel
     * even if other consumers.
     */
    protected int appCount;
    /**
     * Record rxed packets.
     */
    protected int goodEventCount;
    /**
     * Record bad packets.
     */
    protected int badEventCount;
    /**
     * Session window counters: workQuality turns them into mQualitySession and zeroes both once
     * more than 100 events have been counted, while goodEventCount and badEventCount keep the
     * running total.
     */
    protected int goodEventWindow;
    protected int badEventWindow;
    /**
     * Used by quality calc.
     */
    protected long lastBadEventTime;

    /**
     * Do we want to connect via the plugins.
     */
    private boolean wantPlugin = false;
    /**
     * Are we connectted via the plugins.
     */
    private boolean usingPlugin = false;

    /**
     * Optional debug log of data pages and calibration traffic.
     */
    protected PrintWriter debugWriter;

    /**
     * Connection to the plugins.
     */
    protected AntPluginPcc pluginPcc = null;

    /**
     * The device id to connect too via plugin.
     */
    protected int requestedId = 0;

    /**
     * Tell the doResultReceived to close the PCC next time it gets called as
     * the channel has been closed.
     */
    protected boolean closePccPending = false;

    /**
     * Class to do bits we need doing after we have closed the channel.
     */
    protected Runnable onClosedRunnable = null;
    /**
     * Should we release the channel on closed
     */
    public boolean releaseOnClose = true;

    /**
     * How many time we have tried to reopen the sensor.
     */
    protected int retryCount = 0;

    /**
     * flag for reporting new devices to main activity.
     */
    protected boolean foundNewDevice = false;

    /** Time of the last good event. */
    protected long lastGoodTime = 0;

    /**
     * Shared by every channel instance: seenTotal counts all good events since initSeen,
     * recentSeenCount only those since the last isActive call.
     */
    protected static int seenTotal = 0;
    protected static int recentSeenCount = 0;

    /**
     * Zeroes both shared counters, so isActive reports true until some channel sees data again.
     */
    public static void initSeen() {
        SensorBaseChannel.seenTotal = 0;
        SensorBaseChannel.recentSeenCount = 0;
    }

    /**
     * Called from goodEvent and AntPluginsEvent, so raw and plugin traffic from any channel counts
     * toward the shared activity check.
     */
    public static void doSeen() {
        SensorBaseChannel.seenTotal++;
        SensorBaseChannel.recentSeenCount++;
    }

    /**
     * Reports whether any channel has produced data since the previous call; before any data at
     * all it reports true. Example: seenTotal 40 and recentSeenCount 0 gives false, while
     * seenTotal 0 gives true whatever happens.
     */
    public static boolean isActive() {
        boolean ret;
        if (SensorBaseChannel.seenTotal != 0) {
            ret = SensorBaseChannel.recentSeenCount > 0;
        } else {
            ret = true; // Not seen any so ignore.
        }
        log.info("isAlive total :{} recent :{}", SensorBaseChannel.seenTotal, SensorBaseChannel.recentSeenCount);
        // The recent counter is cleared on every call, so each call measures only the interval
        // since the one before.
        SensorBaseChannel.recentSeenCount = 0;
        return ret;
    }

    /**
     * Returns every field to its unopened state: no channel, no manager, CLOSED state, identity
     * pages not yet seen and a channel ID still wanted. The constructors call it, and callers can
     * call it again to reuse the object.
     */
    public void InitChannel() {
        antChannel = null;
        broadcastListener = null;
        channelEventCallback = null;
        initFlag = false;

        // Starting retry budget depends on the ANT interface version: with 0, the first search
        // timeout gives up at once unless data was seen within the retry window; with 2, one
        // reopen is attempted first.
        if (AntPlusManApplication.sAntInterfaceVersion > 7) {
            retryCount = 0;
        } else {
            retryCount = 2;
        }
        // -1 marks "no channel number assigned" until setmChannel is called; period -1 also
        // changes the slot length goodEvent uses.
        channelNumber = -1;
        period = -1;
        radioFreq = 0;
        setmChannelState(ChannelStates.CLOSED);
        manufacturerInfoReceived = false;
        productInfoReceived = false;
        batteryInfoReceived = false;
        channelIdPending = true; // Default to needing a id from antinterface
        antPlusMan = null;
        appCount = 0;
        onClosedRunnable = null;
        releaseOnClose = true;
        ClearQuality();
        wantPlugin = false;
        usingPlugin = false;
        pluginPcc = null;
        closePccPending = false;
        foundNewDevice = false;
    }

    /**
     * Resets both the running totals and the session window, and clears lastBadEventTime so
     * goodEvent stops estimating missed packets until a new bad event is recorded.
     */
    protected void ClearQuality() {
        goodEventCount = 0;
        badEventCount = 0;
        goodEventWindow = 0;
        badEventWindow = 0;
        lastBadEventTime = 0;
    }

    public void doSave() {
        SaveToUri();
    }

    /**
     * Called by the plugins on events so the sensor is seen as alive.
     */
    protected void AntPluginsEvent() {
        // A gap of more than 3000 ms since the last good event triggers checkBufferSettings before
        // the timestamp is refreshed, so the check runs at most once after each silence.
        long now = SystemClock.elapsedRealtime();
        if (now > lastGoodTime + 3000) {
            checkBufferSettings();
        }
        lastGoodTime = now;
        doSeen();
    }

    /**
     * pull the channel ID provided and store it.
     */
    public boolean DecodeChannelId(ChannelId id) {
        // Takes the device identity only while channelIdPending is set; later calls return false
        // and change nothing. setmDevId(0) sets the flag again so a new identity can be learnt.
        if (channelIdPending) {
            // TODO if channel closes we do want to recheck ID check for init
            // done
            boolean new_type = (mType & 0x7f) == 0;
            boolean new_dev_id = mDevId == 0;
            mDevId = (short) id.getDeviceNumber();
            // Bit 7 of mType carries the pair flag and survives the rewrite: with mType 0x80 and a
            // reported device type 0x78, mType becomes 0xF8.
            boolean pair = (mType & 0x80) == 0x80;
            mType = (short) (id.getDeviceType() | (pair ? 0x80 : 0x00));
            mTransType = (byte) id.getTransmissionType();
            channelIdPending = false;
            log.info("channel ID recived ch :{} DevId :{} Type :{} Trans Type :{} Pair :{}", channelNumber, mDevId, mType, mTransType, pair);
            // A reported type of 0x7f with no pair flag is stored as 1; openChannel maps 1 back to
            // 0x7f when it configures the channel.
            if (mType == 0x7f) {
                mType = 1;
            }
            // setUriFromIds looks the identity up in storage; a match reloads the stored sensor,
            // otherwise a sensor without a uri is logged as new. SaveToUri runs in both cases.
            if (setUriFromIds()) {
                log.debug("Found sensor in db");
                LoadFromUri();
                doAnalitic("Found_Sensor");
            } else {
                if (mUri == null) {
                    log.info("DecodeChannelId new sensor");
                    doAnalitic("New_Sensor");
                }
            }
            SaveToUri();
            // TODO some of this setup happens before startup() while some here.
            setmChannelState(ChannelStates.SEARCHING);
            // The manager is told whether the type and device number were both unset before this
            // ID arrived; its answer is kept in foundNewDevice, which doResultReceived checks to
            // avoid a second report.
            foundNewDevice = antPlusMan.DoNewFoundAntDevice(new_type, new_dev_id, this);
            
            return true;
        }

        return false;
    }

    /**
     * Tell analitics about this sensor as a session quality attribute.
     */
    protected void doAnalitic(String name) {
        // Logs two analytics events: the sensor's identity and session quality under the given
        // name, then its host and transport details under the name plus "_host".
        HashMap<String, String> param = new HashMap<>();
        param.clear();
        param.put("name", "" + getmName());
        param.put("dev_id", "" + getmDevId());
        param.put("trans_type", "" + (int) getmTransType());
        param.put("type", "" + (int) getmType());
        param.put("man_id", "" + getmManId());
        param.put("model_no", "" + getmModelNo());
        param.put("hw_ver", "" + (int) getmHwVe());
        param.put("sw_ver", "" + (int) getmSwVe());
        param.put("SN", "" + getmSN());
        param.put("Quality", "" + getmQualitySession());
        AnaliticsWrapper.logEvent(name, param);

        param = new HashMap<>();
        param.clear();
        param.put("dev_id", "" + getmDevId());
        param.put("trans_type", "" + (int) getmTransType());
        param.put("type", "" + (int) getmType());
        param.put("sHasUsbHost", "" + AntPlusManApplication.sHasUsbHost);
        param.put("sHasAntUsbHostPackage", "" + AntPlusManApplication.sHasAntUsbHostPackage);
        param.put("sHaveBtle", "" + AntPlusManApplication.sHaveBtle);
        param.put("isBt", "" + isBt());
        param.put("isBtle", "" + isBtle());
        param.put("mUseingPlugin", "" + usingPlugin);
        AnaliticsWrapper.logEvent(name+"_host", param);

    }

    /**
     * Standard Cadence, Heart Rate or Speed page. Subclass hook.
     */
    protected void doStandardPage() {
    }

    /**
     * calculate percentage quality of good packets to bad.
     */
    protected void workQuality() {
        // Quality is good events as a percentage of all events. Example: 90 good and 10 bad give
        // 90.0; with no events at all the previous value stays.
        int pollCount = badEventCount + goodEventCount;
        if (pollCount > 0) {
            mQuality = ((float) goodEventCount) * 100.0f / ((float) pollCount);
        }
        int wPollCount = badEventWindow + goodEventWindow;
        if (wPollCount > 0) {
            mQualitySession = ((float) goodEventWindow) * 100.0f / ((float) wPollCount);
            // Once the window exceeds 100 events the state is saved and the window starts again.
            // Example: 80 good and 21 bad give 79.2 for the session, which is saved, and both
            // window counters return to 0.
            if (wPollCount > 100) {
                SaveStateToUri();
                badEventWindow = 0;
                goodEventWindow = 0;
            }
        }
    }

    /**
     * Decodes pages 0x40 to 0x5d. Identity and battery pages fill the sensor fields unless the
     * matching "received" flag is set; the return value tells antDecodeDataPage whether to call
     * DoUnhandledDataPage.
     */
    public boolean DecodeCommonPages(byte[] data) {

        short page = data[0];
        boolean handled = false;
        // Any page reaching this decoder marks the channel TRACKING, whether or not the page is
        // understood.
        setmChannelState(ChannelStates.TRACKING);
        switch (page) {
        case 78: // manufacturer info with component id
            // Byte 2 packs a component id in the high nibble and a count in the low nibble; 0xff
            // means a single component with id 0. Example: 0x23 gives id 2 of 3 components.
            if (!manufacturerInfoReceived) {
                int componentByte = (data[2] & 0xff);
                short componentId;
                int componentCount;
                if (componentByte != 0xff) {
                    componentId = (short) ((componentByte >> 4) & 0xf);
                    componentCount = componentByte & 0xf;
                } else {
                    componentCount = 1;
                    componentId = 0;
                }
                int hwVersion = (data[3] & 0xff);
                // Two bytes, low byte first: data[4] 0x0f and data[5] 0x01 give 0x010f (271).
                int manId = ((data[4] & 0xff) | ((data[5] & 0xff) << 8));
                int modelNo = ((data[6] & 0xff) | ((data[7] & 0xff) << 8));
                if (componentId == 0) {
                    mHwVe = (byte) (hwVersion);
                    mManId = (short) (manId);
                    mModelNo = (short) (modelNo);
                } else {
                    // Components other than 0 are kept as extra string parameters with the
                    // component id in the key, so they never overwrite the main sensor's fields.
                    setExtraStringParam("HwVe_" + componentId, "" + hwVersion);
                    setExtraStringParam("ManId_" + componentId, "" + manId);
                    setExtraStringParam("ModelNo_" + componentId, "" + modelNo);
                }
                log.debug("manufacturer Info received. count:{} Id:{} HwVe :{} ManId :{} ModelNo :{}", componentCount, componentId, hwVersion, manId, modelNo);
                SaveStateToUri();
            }
            doStandardPage();
            handled = true;
            break;
        case 79: // product info with component id
            if (!productInfoReceived) {
                int componentByte = (data[2] & 0xff);
                short componentId;
                int componentCount;
                if (componentByte != 0xff) {
                    componentId = (short) ((componentByte >> 4) & 0xf);
                    componentCount = componentByte & 0xf;
                } else {
                    componentCount = 1;
                    componentId = 0;
                }
                int swVersion = (data[3] & 0xff);
                // Four bytes, low byte first, into an int; a top byte of 0x80 or more makes the
                // value negative.
                int serialNumber = ((data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24));
                if (componentId == 0) {
                    mSwVe = (byte) (swVersion);
                    mSN = serialNumber;
                } else {
                    setExtraStringParam("SwVe_" + componentId, "" + swVersion);
                    setExtraStringParam("SN_" + componentId, "" + serialNumber);
                }
                log.debug("Product Info received. count:{} Id:{} SwVe :{} SN :{}", componentCount, componentId, swVersion, serialNumber);
                SaveStateToUri();
            }
            doStandardPage();
            handled = true;
            break;
        case 80: // manufacturer info
            if (!manufacturerInfoReceived) {
                // Pages 80 and 81 carry no component byte, so they always fill the main sensor's
                // fields; mHwVe takes the signed byte as sent.
                mHwVe = data[3];
                mManId = (short) ((data[4] & 0xff) | ((data[5] & 0xff) << 8));
                mModelNo = (short) ((data[6] & 0xff) | ((data[7] & 0xff) << 8));
                log.debug("manufacturer Info recived. HwVe :" + (int) mHwVe + " ManId :" + (int) mManId + " Modelno :" + (int) mModelNo);
                SaveStateToUri();
            }
            doStandardPage();
            handled = true;
            break;
        case 81: // product info
            if (!productInfoReceived) {
                mSwVe = data[3];
                mSN = ((data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24));
                log.debug("Product Info recived. SwVe :" + (int) mSwVe + " SN :" + mSN);
                SaveStateToUri();
            }
            doStandardPage();
            handled = true;
            break;
        case 82: // battery info

            if (!batteryInfoReceived) {
                int componentByte = (data[2] & 0xff);
                short componentId;
                int componentCount;
                if (componentByte != 0xff) {
                    componentId = (short) ((componentByte >> 4) & 0xf);
                    componentCount = componentByte & 0xf;
                } else {
                    componentCount = 1;
                    componentId = 0;
                }
                // cumlative operating time, resolution set by bit 7 of byte 7
                int operatingTime = ((data[3] & 0xff) | ((data[4] & 0xff) << 8) | ((data[5] & 0xff) << 16)) & 0x00ffffff;
                // Battery state stays UNKNOWEN for status bits 0x00 or for values with no case,
                // and the voltage stays -1 unless a coarse voltage is given.
                BatteryState bState = BatteryState.UNKNOWEN;
                float voltage = -1;
                // descriptive bits: coarse voltage, status and time resolution
                short descriptive = (short) (data[7] & 0xff);
                // Bits 4 to 6 of byte 7 hold the status; bit 7 selects the time resolution used
                // below and bits 0 to 3 hold the coarse voltage.
                switch (descriptive & 0x70) {
                case 0x00:
                    break;
                case 0x10:
                    bState = BatteryState.NEW;
                    break;
                case 0x20:
                    bState = BatteryState.GOOD;
                    break;
                case 0x30:
                    bState = BatteryState.OK;
                    break;
                case 0x40:
                    bState = BatteryState.LOW;
                    break;
                case 0x50:
                    bState = BatteryState.CRITICAL;
                    // A critical battery sends its own broadcast at once, in addition to the
                    // percent event every battery page sends below.
                    Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
                    if (mUri != null) {
                        msgIntent.putExtra("uri", mUri.toString());
                    }
                    msgIntent.putExtra("bd_id", mDbId);
                    mContext.sendBroadcast(msgIntent);
                    break;
                case 0x60:
                    bState = BatteryState.CHARGING;
                    break;
                default:
                    log.warn("DecodeCommonPages Bat status Invalid " + (descriptive & 0x70));
                }
                // A coarse voltage nibble of 0x0f leaves voltage at -1, and the stored voltage is
                // then left unchanged. For example, descriptive low nibble 3 with byte 6 = 128 gives
                // 3 + 128/256 = 3.5.
                if ((descriptive & 0x0f) != 0x0f) {
                    voltage = (descriptive & 0x0f);
                    voltage += ((float) (data[6] & 0xff) / 256.0f);
                }

                // Bit 7 set doubles the 24-bit count, clear multiplies it by 16. Example: a count
                // of 100 gives 200 or 1600.
                int batteryTime = operatingTime;
                if ((descriptive & 0x80) == 0x80) {
                    batteryTime = batteryTime << 1;
                } else {
                    batteryTime = batteryTime << 4;
                }

                log.debug("Battery Info received. Ch: {} Count: {} id:{} Age:{} State:{} Voltage:{}", channelNumber, componentCount, componentId, GetBatTimeString(batteryTime), bState, voltage);
                // Only component 0 updates the main fields, and its voltage only when it is known;
                // other components always store their voltage text, -1 included.
                if (componentId == 0) {
                    mBatTime = batteryTime;
                    if (voltage >= 0) {
                        mBatVoltage = voltage;
                    }
                    mBatState = bState;
                } else {
                    setExtraStringParam("bat_" + componentId + "_state", "" + bState);
                    setExtraStringParam("bat_" + componentId + "_voltage", "" + voltage);
                    setExtraStringParam("bat_" + componentId + "_time", GetBatTimeString(batteryTime));
                }
                SaveStateToUri();
                // The percent event carries no percentage: amount is -1 and the state index stands
                // in, with bd_id, time and voltage alongside.
                Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
                msgIntent.putExtra("index", (int) componentId);
                msgIntent.putExtra("sub_index", 0);
                msgIntent.putExtra("amount", -1);
                int iState = bState.ordinal();
                int maxState;
                // States with ordinal 0 to 4 are reported with a maximum of 5; any later state is
                // sent as -1 with maximum 0.
                if (iState <= 4) {
                    maxState = 5;
                } else {
                    iState = -1;
                    maxState = 0;
                }
                msgIntent.putExtra("state", iState);
                msgIntent.putExtra("max_sstate", maxState);
                msgIntent.putExtra("bd_id", mDbId);
                msgIntent.putExtra("time", batteryTime);
                msgIntent.putExtra("voltage", voltage);
                mContext.sendBroadcast(msgIntent);
            }
            doStandardPage();
            handled = true;
            break;
        case 71:
            log.info("ch({}) Command Status Page from sensor to display :{}", channelNumber, getRawString(data));
            // falls through to the generic command page log
        case 72:
            log.info("ch({}) Generic Command Page from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 83:
            log.info("ch({}) Time and Date Page from sensor to display :{}", channelNumber, getRawString(data));
            doStandardPage();
            break;
        case 84:
            log.info("ch({}) Subfield Data Page Type from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 85:
            log.info("ch({}) Memory level from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 86:
            log.info("ch({}) Paired Devices from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 87:
            log.info("ch({}) Error Description from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 73:
            log.info("ch({}) Open Channel Command Page from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 76:
            log.info("ch({}) Mode Setting Page from sensor to display :{}", channelNumber, getRawString(data));
            break;
        case 70: // request data page
            handled = true;
            // A request page from the sensor: byte 6 names the page it wants and byte 5 is passed
            // on as the reply style. Only 80 and 81 are answered, 50 ms later; others leave
            // handled false.
            int subPage = data[6] & 0xff;
            log.info("ch({}) Request Data Page from sensor to display :{} {}", channelNumber, subPage, getRawString(data));
            switch (subPage) {
            case 80:
                postSendDate(50, 80, data[5] & 0xff);
                break;
            case 81:
                postSendDate(50, 81, data[5] & 0xff);
                break;
            default:
                handled = false;
            }

            break;

        case 88: // sensor location
            // Byte 7 is stored as a signed value in the sensor_location extra parameter.
            byte location = data[7];
            log.info("ch({}) Sensor Location from sensor to display :{} location :{}", channelNumber, getRawString(data), (int) location);
            setExtraStringParam("sensor_location", "" + location);
            handled = true;
            doStandardPage();
            break;

        case 67:
            log.info("ANT-FS Client Beacon");
            break;

        case 68:
            log.info("ANT-FS Command :{}", data[1] & 0xff);
            break;

        // Unknown common pages return false, which makes antDecodeDataPage call
        // DoUnhandledDataPage.
        default:
            log.info("Unrecognised common Data Page :" + page);
        }
        return handled;
    }

    /**
     * Base hook for pages below 0x40; it marks TRACKING and returns false, so unless a subclass
     * overrides it every device page ends in DoUnhandledDataPage.
     */
    public boolean DecodeDeviceDatePage(byte[] data) {
        log.trace("Unrecognised Device Data Page from '{}' :{}", mName, data[0]);
        setmChannelState(ChannelStates.TRACKING);
        return false;
    }

    /**
     * Base hooks for the FIT, manufacturer and reserved ranges: each marks TRACKING, writes the
     * raw page to debugWriter when one is set, and returns false.
     */
    public boolean DecodeFitPages(byte[] data) {
        log.trace("Unrecognised FIT Data Page :" + data[0]);
        setmChannelState(ChannelStates.TRACKING);
        if (debugWriter != null) {
            long detectionTime = SystemClock.elapsedRealtime();
            debugWriter.format("DecodeFitPages,%s,%s\n", detectionTime, getRawString(data));
        }
        return false;
    }

    public boolean DecodeManufacturerPages(byte[] data) {
        log.trace("Unrecognised Manufacturer Data Page :" + data[0]);
        setmChannelState(ChannelStates.TRACKING);
        if (debugWriter != null) {
            long detectionTime = SystemClock.elapsedRealtime();
            debugWriter.format("DecodeManufacturerPages,%s,%s\n", detectionTime, getRawString(data));
        }
        return false;
    }

    public boolean DecodeReservedPages(byte[] data) {
        log.trace("Unrecognised Reserved Data Page :" + data[0]);
        setmChannelState(ChannelStates.TRACKING);
        if (debugWriter != null) {
            long detectionTime = SystemClock.elapsedRealtime();
            debugWriter.format("DecodeReservedPages,%s,%s\n", detectionTime, getRawString(data));
        }
        return false;
    }

    public void DoUnhandledDataPage(final byte[] data) {
        log.trace("Unknowen data page data {}", getRawString(data));

    }

    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Formats the low byte of n as two lowercase hex digits; the mask keeps negative bytes in
     * range. Example: -1 gives "ff" and 10 gives "0a".
     */
    public static String hexSt(int n) {
        int high = (n & 0xF0) / 16;
        int low = n & 0xf;
        return "" + HEX_DIGITS[high] + HEX_DIGITS[low];
    }

    /**
     * Joins the bytes as hex pairs separated by single spaces, with no trailing space; the last
     * byte is appended after the loop, so the array needs at least one byte.
     */
    public static String getRawString(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (; i < raw.length - 1; i++) {
            sb.append(hexSt(raw[i])).append(" ");
        }
        return sb.append(hexSt(raw[i])).toString();
    }

    /**
     * Core logic for data page decodes.
     * 
     * @param data
     */
    public void antDataPageStateMachine(byte[] data) {
        // Runs on every raw data page before decoding: counts a good event, refills the retry
        // budget and moves the channel out of the searching states.
        try {
            goodEvent();
            // Ten is the retry budget after data; doSearchTimeOut and doResultReceived spend it
            // one per timeout, so a tracked sensor gets up to nine reopen attempts.
            retryCount = 10;
            // Do we need ID
            if (channelIdPending) {
                // The channel ID is requested again on every page until DecodeChannelId clears
                // channelIdPending.
                log.info("antDataPageStateMachine Requesting device number ch :{}", channelNumber);
                if (antPlusMan.debugWriter != null) {
                    antPlusMan.debugWriter.format("antDataPageStateMachine Requesting device number,%s\n", channelNumber);
                }
                antChannel.requestChannelId();
            }
            // First data seen we are in TRACKING
            if (getmChannelState() == ChannelStates.SEARCHING) {
                log.info("SEARCHING going TRACKING channel :{}", channelNumber);
                setmChannelState(ChannelStates.TRACKING);
                if (antPlusMan.debugWriter != null) {
                    antPlusMan.debugWriter.format("SEARCHING going TRACKING,%s\n", channelNumber);
                }
                antPlusMan.seenData();
                // After the first data, a channel with mSearchTimeout 0 gets the longest
                // low-priority search timeout, replacing the 12.5 s set in antChannelSetup.
                if (mSearchTimeout == 0) {
                    LowPrioritySearchTimeout sTime = LowPrioritySearchTimeout.MAX;
                    log.debug("antDataPageStateMachine setting long search timout for ch :{} to {} ({}ms), {}", channelNumber, sTime, sTime.convertToMilliseconds(),
                            sTime.getRawValue());
                    antChannel.setSearchTimeout(sTime);
                }
            }
            // We reaquired the sensor
            if (getmChannelState() == ChannelStates.RE_SEARCHING) {
                if (antPlusMan.debugWriter != null) {
                    antPlusMan.debugWriter.format("RE_SEARCHING going TRACKING,%s\n", channelNumber);
                }
                setmChannelState(ChannelStates.TRACKING);
                log.info("antDecodeDataPage reaquired sensor Ch :{} TRACKING", channelNumber);
            }
        } catch (AntCommandFailedException e) {
            antError("antDataPageStateMachine", e);
        } catch (RemoteException e) {
            antError("antDataPageStateMachine remote exception", e);
        }

    }

    public void antDecodeDataPage(byte[] data) {

        // The state machine must run first so the good-event count and channel state are current
        // before any decoder reads them.
        antDataPageStateMachine(data);

        // Filter data page to sensors specific function
        short pageNum = (short) (data[0] & 0xff);
        boolean unhandled = false;
        if (pageNum < 0x40) {
            unhandled = !DecodeDeviceDatePage(data);
        } else if (pageNum < 0x5e) {
            unhandled = !DecodeCommonPages(data);
        } else if (pageNum < 0x80) {
            unhandled = !DecodeFitPages(data);
        } else if (pageNum < 0xe0) {
            unhandled = !DecodeReservedPages(data);
        } else {
            unhandled = !DecodeManufacturerPages(data);
        }
        if (unhandled) {
            DoUnhandledDataPage(data);
        }
    }

    /**
     * called when we see a error form ant-interface needs sub classing.
     * 
     * @param e
     */
    protected void antError(Exception e) {
        log.warn("antError ", e);
    }

    protected void antError(String message, Exception e) {
        log.warn(message, e);
    }

    /**
     * called to retry calibration after some failures.
     */
    protected void retryRequest() {
        // Called when a transmit fails during calibration. Starting from 4 it resends while the
        // decremented count stays above 0: three resends, four sends in all, then calibrationState
        // returns to 0.
        if (--calibrationRetries > 0) {
            synchronized (this) {
                calibrationState = 4;
            }
            sendCalibrationRequest();
        } else {
            log.warn("retryRequest timed out");
            if (debugWriter != null) {
                debugWriter.format("Callibration request done max attempts");
                debugWriter.println();
                debugWriter.flush();
            }
            synchronized (this) {
                calibrationState = 0;
            }
        }

    }

    /**
     * inform plugin that we have left search
     */
    protected void doPluginClose() {
        log.warn("ch({}) doPluginClose Base not implemented.", channelNumber);
    }

    /**
     * Handles the result of a plugin access request and starts using the
     * sensor on success.
     */
    protected void doResultReceived(RequestAccessResult resultCode, DeviceState deviceState, int deviceID) {
        // Result of a plugin access request. The device state is applied first, then the result
        // picks success, a retry, a timeout report or just a log, and finally either a pending
        // close is honoured or the sensor is subscribed.
        log.trace("ch({}) doResultReceived resultCode :{}", channelNumber, resultCode);
        doDeviceState(deviceState);
        boolean logit = false;
        boolean doit = false;
        switch (resultCode) {
        case SUCCESS:
            antPlusMan.seenData();
            retryCount = 10;
            // onSearchStopped passes -1, so the device number is kept unless a real one is given.
            if (deviceID > 0) {
                mDevId = (short) deviceID;
            }
            doit = true;
            break;
        case SEARCH_TIMEOUT:
            // An exhausted budget gets one more attempt if the last good event lies within
            // sRetryTime minutes. Example: sRetryTime 5 and last data 2 minutes ago give
            // retryCount 1 and a new request 5000 ms later.
            if (--retryCount <= 0) {
                if ((lastGoodTime > 0) && (((lastGoodTime + (AntPlusManApplication.sRetryTime * 60000)) > SystemClock.elapsedRealtime()))) {
                    retryCount = 1;
                    log.trace("retrying retry_time :{} last good :{} now :{}", AntPlusManApplication.sRetryTime, lastGoodTime / 1000, SystemClock.elapsedRealtime() / 1000);
                }
            }
            // Sensors whose pair flags are set (other people's sensors) never retry, and report a
            // timeout straight away.
            if ((retryCount > 0) && (!isDefmPairFlags())) {
                log.info("ch({}) doResultReceived SEARCH_TIMEOUT mRetryCount :{}", channelNumber, retryCount);
                postRequestAccessToPcc(5000);
            } else {
                log.info("ch({}) doResultReceived SEARCH_TIMEOUT Not retrying", channelNumber);
                Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
                if (mUri != null) {
                    msgIntent.putExtra("uri", mUri.toString());
                }
                msgIntent.putExtra("bd_id", mDbId);
                msgIntent.putExtra("device_type", (int) mType);
                mContext.sendBroadcast(msgIntent);
                antPlusMan.searchingFinished(channelNumber);
                antPlusMan.DoNewSearchFinished(this);
            }
            break;
        case DEPENDENCY_NOT_INSTALLED:
        case DEVICE_ALREADY_IN_USE:
        case CHANNEL_NOT_AVAILABLE:
        case USER_CANCELLED:
        case ALREADY_SUBSCRIBED:
        case OTHER_FAILURE:
        case UNRECOGNIZED:
            logit = true;
            break;
        }
        // doClose
        if (closePccPending && (pluginPcc != null)) {
            log.info("doResultReceived had pending close request so realeasing.");
            pluginPcc.releaseAccess();
        } else {
            // doReqest
            if (doit) {
                // Same storage lookup as DecodeChannelId, then the subclass subscribes to the
                // plugin's data.
                if (setUriFromIds()) {
                    log.info("Found sensor in db");
                    LoadFromUri();
                    doAnalitic("doResultReceived Found_Sensor");
                } else {
                    if (mUri == null) {
                        log.info("doResultReceived new sensor");
                        doAnalitic("New_Sensor");
                    }
                }
                SaveToUri();
                doSubscribe();
                // The manager hears of the device only once; foundNewDevice may already have been
                // set by DecodeChannelId.
                if (!foundNewDevice) {
                    foundNewDevice = antPlusMan.DoNewFoundAntDevice(false, false, this);

                }
            }
            if (logit) {
                log.info("ch({}) doResultReceived resultCode :{}", channelNumber, resultCode);

            }

        }
    }

    protected void doSubscribe() {
        log.warn("ch({}) doSubscribe Base not implemented.", channelNumber);
    }

    protected void doDeviceState(DeviceState state) {
        log.info("ch({}) doDeviceState new State :{}", channelNumber, state.name());
        // Maps plugin device states onto channel states; DEAD also runs the retry logic unless a
        // close is pending.
        switch (state) {
        case DEAD:
            setmChannelState(ChannelStates.OFFLINE);
            if (!closePccPending) {
                // A recent good event sets the budget to 2, and the pre-decrement leaves 1, so one
                // more request follows in 5000 ms. Otherwise the existing budget is spent, and a
                // paired sensor never retries.
                if ((lastGoodTime > 0) && (((lastGoodTime + (AntPlusManApplication.sRetryTime * 60000)) > SystemClock.elapsedRealtime()))) {
                    retryCount = 2;
                    log.trace("doDeviceState retrying retry_time :{} last good :{} now :{}", AntPlusManApplication.sRetryTime, lastGoodTime / 1000, SystemClock.elapsedRealtime() / 1000);
                }
                if ((--retryCount > 0) && (!isDefmPairFlags())) {
                    log.info("doDeviceState DEAD mRetryCount :{} last good :{}", retryCount, lastGoodTime / 1000);
                    postRequestAccessToPcc(5000);
                } else {
                    log.info("doDeviceState DEAD Not retrying");
                    Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
                    if (mUri != null) {
                        msgIntent.putExtra("uri", mUri.toString());
                    }
                    msgIntent.putExtra("bd_id", mDbId);
                    msgIntent.putExtra("device_type", (int) mType);
                    mContext.sendBroadcast(msgIntent);
                    antPlusMan.searchingFinished(channelNumber);
                }
            } else {
                // A DEAD state during a pending close is expected and only logged.
                log.debug("ch({}) mNeedClosePcc :{}", channelNumber, closePccPending);
            }
            break;
        case CLOSED:
            setmChannelState(ChannelStates.CLOSED);
            break;
        case TRACKING:
            setmChannelState(ChannelStates.TRACKING);
            break;
        case PROCESSING_REQUEST:
            setmChannelState(ChannelStates.TRACKING);
            break;
        case SEARCHING:
            setmChannelState(ChannelStates.SEARCHING);
            break;
        case UNRECOGNIZED:
            log.warn("doDeviceStat got UNRECOGNIZED");
            break;
        }
    }

    @Override
    public void onDeviceStateChange(DeviceState state) {
        log.trace("ch({}) onDeviceStateChange :{}", channelNumber, state);
        doDeviceState(state);
    }

    @Override
    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage,
            BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier) {
        log.trace("ch({}) onNewBatteryStatus cumulativeOperatingTime :{} batteryVoltage :{} batteryStatus :{}", channelNumber, cumulativeOperatingTime,
                batteryVoltage, batteryStatus);
        BatteryState bState = BatteryState.UNKNOWEN;
        // Plugin form of battery page 82: the same state mapping, field updates and broadcasts,
        // except the plugin supplies the time resolution and battery id directly.
        if (!batteryInfoReceived) {
            switch (batteryStatus) {
            case NEW:
                bState = BatteryState.NEW;
                break;
            case GOOD:
                bState = BatteryState.GOOD;
                break;
            case OK:
                bState = BatteryState.OK;
                break;
            case LOW:
                bState = BatteryState.LOW;
                break;
            case CRITICAL:
                bState = BatteryState.CRITICAL;
                Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
                if (mUri != null) {
                    msgIntent.putExtra("uri", mUri.toString());
                }
                msgIntent.putExtra("bd_id", mDbId);
                mContext.sendBroadcast(msgIntent);
                break;
            default:
                break;
            }
            float voltage = batteryVoltage.floatValue();
            // Time is resolution times count, truncated to int. Example: resolution 16 and count
            // 100 give 1600.
            int batteryTime = (int) (cumulativeOperatingTimeResolution * cumulativeOperatingTime);
            log.debug("Battery Info received. Count: {} id:{} Age:{} State:{} Voltage:{}", numberOfBatteries, batteryIdentifier, GetBatTimeString(batteryTime), bState, voltage);
            if (batteryIdentifier == 0) {
                mBatTime = batteryTime;
                mBatVoltage = voltage;
                mBatState = bState;
            } else {
                setExtraStringParam("bat_" + batteryIdentifier + "_state", "" + bState);
                setExtraStringParam("bat_" + batteryIdentifier + "_voltage", "" + voltage);
                setExtraStringParam("bat_" + batteryIdentifier + "_time", GetBatTimeString(batteryTime));
            }
            SaveStateToUri();
            Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
            msgIntent.putExtra("index", batteryIdentifier);
            msgIntent.putExtra("sub_index", 0);
            msgIntent.putExtra("amount", -1);
            int iState = -1;
            int maxState = 0;
            // Same rule as the raw decoder: ordinals 0 to 4 with a maximum of 5, anything else -1
            // with a maximum of 0.
            if (bState.ordinal() <= 4) {
                iState = bState.ordinal();
                maxState = 5;
            }
            msgIntent.putExtra("state", iState);
            msgIntent.putExtra("max_sstate", maxState);
            msgIntent.putExtra("bd_id", mDbId);
            msgIntent.putExtra("time", batteryTime);
            msgIntent.putExtra("voltage", voltage);
            mContext.sendBroadcast(msgIntent);
        }
        doStandardPage();
    }

    @Override
    public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime) {
        log.trace("ch({}) onNewCumulativeOperatingTime cumulativeOperatingTime :{}", channelNumber, cumulativeOperatingTime);
        // Broadcasts only when the time changes, with state and voltage marked unknown as -1.
        if (!batteryInfoReceived) {
            int batteryTime = (int) cumulativeOperatingTime;
            if (batteryTime != mBatTime) {
                mBatTime = batteryTime;
                SaveStateToUri();
                Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
                msgIntent.putExtra("index", 0);
                msgIntent.putExtra("sub_index", 0);
                msgIntent.putExtra("amount", -1);
                msgIntent.putExtra("state", -1);
                msgIntent.putExtra("max_sstate", 0);
                msgIntent.putExtra("bd_id", mDbId);
                msgIntent.putExtra("time", batteryTime);
                msgIntent.putExtra("voltage", -1.0f);
                mContext.sendBroadcast(msgIntent);
            }
        }
        doStandardPage();
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {
        log.trace("ch({}) onNewManufacturerAndSerial manufacturerID :{} serialNumber :{}", channelNumber, manufacturerID, serialNumber);
        // Sets manufacturerInfoReceived, so page 80 and later manufacturer callbacks stop
        // overwriting these fields.
        if (!manufacturerInfoReceived) {
            mManId = (short) (manufacturerID & 0xffff);
            // low half from the device number, high half from the serial
            mSN = (mDevId & 0xffff) | ((serialNumber & 0xffff) << 16);
            manufacturerInfoReceived = true;
            SaveStateToUri();
        }
        doStandardPage();
    }

    @Override
    public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {
        log.trace("ch({}) onNewManufacturerIdentification hardwareRevision :{} manufacturerID :{} modelNumber :{}", channelNumber, hardwareRevision,
                manufacturerID, modelNumber);
        // Plugin form of page 80, with each value masked to the width of its field.
        if (!manufacturerInfoReceived) {
            mHwVe = (byte) (hardwareRevision & 0xff);
            mManId = (short) (manufacturerID & 0xffff);
            mModelNo = (short) (modelNumber & 0xffff);
            log.debug("manufacturer Info recived. HwVe :" + (int) mHwVe + " ManId :" + (int) mManId + " Modelno :" + (int) mModelNo);
            SaveStateToUri();
        }
        doStandardPage();
    }

    @Override
    public void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] rawDataBytes) {
        log.trace("ch({}) onNewManufacturerSpecificData rawDataBytes :{}", channelNumber, getRawString(rawDataBytes));
        doStandardPage();
    }

    @Override
    public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int softwareRevision, int supplementalSoftwareRevision, long serialNumber) {
        log.trace("ch({}) onNewProductInformation softwareRevision :{} softwareRevision_sup :{} serialNumber :{}", channelNumber, softwareRevision,
                supplementalSoftwareRevision, serialNumber);
        // The long serial number is truncated to int; values above the int range wrap.
        if (!productInfoReceived) {
            mSwVe = (byte) (softwareRevision & 0xff);
            mSN = (int) serialNumber;
            log.debug("Product Info received. SwVe :" + (int) mSwVe + " SN :" + mSN);
            SaveStateToUri();
        }
        doStandardPage();
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {
        log.trace("ch({}) onNewVersionAndModel hardwareVersion :{} softwareVersion :{} modelNumber :{}", channelNumber, hardwareVersion, softwareVersion,
                modelNumber);
        // Sets productInfoReceived, so page 81 and product-information callbacks leave the
        // software version and serial alone.
        if (!productInfoReceived) {
            mHwVe = (byte) (hardwareVersion & 0xff);
            mSwVe = (byte) (softwareVersion & 0xff);
            mModelNo = (short) (modelNumber & 0xffff);
            productInfoReceived = true;
            SaveStateToUri();
        }
        doStandardPage();
    }

    @Override
    public void onSearchResult(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceFound) {
        // Combo speed-and-cadence devices go only to channels of type 121 and all other devices
        // only to channels of any other type; anything else is dropped.
        log.trace("ch({}) onSearchResult Is SpdCad :{}", channelNumber, deviceFound.isSpdAndCadComboSensor);
        // only open combo sensors on a combo channel and the others elsewhere
        if (deviceFound.isSpdAndCadComboSensor) {
            if (mType == 121) {
                onSearchResult(deviceFound.resultInfo);
            }
        } else if (mType != 121) {
            onSearchResult(deviceFound.resultInfo);
        }
    }

    @Override
    public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
        log.trace("ch({}) onSearchResult deviceFound {}", channelNumber, dumpDeviceInfo(deviceFound));
        // requestedId holds a device number in its low 16 bits and flags above. noFlags means
        // nothing above bit 15, unknownFlag and knownFlag read bits 24 and 25 as 11 and 01,
        // wildcardFlag is bit 26 and multiFlag bit 28. Example: 0x01001234 is knownFlag for device
        // 0x1234.
        boolean noFlags = (requestedId & ~0xffff) == 0;
        boolean unknownFlag = (requestedId & 0x3000000) == 0x3000000;
        boolean knownFlag = (requestedId & 0x3000000) == 0x1000000;
        boolean multiFlag = (requestedId & 0x10000000) == 0x10000000;
        boolean wildcardFlag = (requestedId & 0x4000000) == 0x4000000;
        log.trace("ch({}) onSearchResult id:{} flags none:{} unknowen:{} knowen:{} multi:{}, wildcard:{}", channelNumber, requestedId & 0xffff, noFlags,
                unknownFlag, knownFlag, multiFlag, wildcardFlag);
        ContentResolver resolver = mContext.getContentResolver();
        // The query matches the channel's type byte and the found device number in the same signed
        // short form mDevId holds.
        String where = "((type=" + (mType & 0xff) + ") AND (dev_id=" + (short) (deviceFound.getAntDeviceNumber() & 0xffff) + "))";
        Uri contentUri = IpAntManApi.CONTENT_URI;
        Cursor cursor = resolver.query(contentUri, PROJECTION, where, null, "_id DESC");
        boolean inDb = false;
        boolean open = false;
        if (cursor != null) {
            // Only an exact single match is checked; several matches are logged and treated as not
            // found in storage, so no known-sensor rule applies to them.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                SensorBase sensor = new SensorBase(mContext, uri);
                // The && pairs bind before ||: no flags opens any stored match, knownFlag only one
                // with pair flags 0, unknownFlag only one with pair flags 1.
                if (noFlags || knownFlag && sensor.getmPairFlags() == 0 || unknownFlag && sensor.getmPairFlags() == 1) {
                    open = true;
                }
                sensor.close();
                inDb = true;
            } else {
                if (cursor.getCount() != 0) {
                    log.error("ch({}) onSearchResult ore than one DB entry matches got :{}", channelNumber, cursor.getCount());
                }
            }
            cursor.close();
        }
        // A device not in storage is adopted under wildcard, unknown or no flags: its number is
        // taken and saved before the plugin is opened, so a knownFlag-only request never opens an
        // unstored device.
        if (!inDb && (wildcardFlag || unknownFlag || noFlags)) {
            mDevId = (short) (deviceFound.getAntDeviceNumber() & 0xffff);
            SaveToUri();
            open = true;
        }
        if (open) {
            doScanCtrlOpenPcc(deviceFound);
        } else {
            log.info("ch({}) onSearchResult not opening for deviceFound {}", channelNumber, dumpDeviceInfo(deviceFound));
        }
    }

    @Override
    public void onSearchStopped(RequestAccessResult result) {
        // A stopped scan is handled as a DEAD device with no device number, then the manager is
        // told the channel finished searching.
        log.debug("ch({}) onSearchResult deviceFound :{}", channelNumber, result.name());
        doResultReceived(result, DeviceState.DEAD, -1);
        antPlusMan.searchingFinished(channelNumber);
    }

    public short getRadioFreq() {
        return radioFreq;
    }

    /**
     * returns saved Ant channel to the service's recyclable pool.
     */
    public void ChannelRelease() {
        // A plugin connection owns no raw channel, so only the raw path clears the handler and
        // releases; both paths drop the channel and callback references afterwards.
        if (usingPlugin) {
            log.info("ChannelRelease: " + channelNumber + ". Was Plugins.");
        } else if (antChannel != null) {
            try {
                log.info("ChannelRelease: " + channelNumber + ".");
                antChannel.clearChannelEventHandler();
                antChannel.release();
            } catch (RemoteException e) {
                log.warn("ChannelRelease: could not cleanly release channel " + channelNumber + ".");
                setmChannelState(ChannelStates.CLOSED);
                antError("ChannelRelease", e);
            } catch (NullPointerException e) {
                // antChannel already null.
            }
        }
        antChannel = null;
        channelEventCallback = null;
    }

    /**
     * sets up and opens the set values of channel connection.
     * 
     * @param channelType
     * @param channelNumber
     * @param deviceNumber
     * @param deviceType
     * @param transType
     * @param period
     * @param rfFreq
     * @param proximityLevel
     */
    protected boolean antChannelSetup(byte channelType, byte channelNumber, short deviceNumber, byte deviceType, byte transType, short period, byte rfFreq, byte proximityLevel) {
        // Configures a slave channel and opens it, in order: event handler, assign, ID, period,
        // frequency, timeouts, optional proximity and priority, open. Returns false when no
        // channel is set or any command fails.
        String debug = String.format("%s,%s,%s,%s,%s,%s,%s,%s", channelType, channelNumber, deviceNumber & 0xffff, deviceType, transType & 0xff, period & 0xffff, rfFreq,
                proximityLevel);
        radioFreq = rfFreq;
        PrintWriter pw = antPlusMan.debugWriter;
        if (pw != null) {
            pw.format("antChannelSetup,%s\n", debug);
        }
        boolean ret;
        try {
            if (antChannel == null) {
                log.warn("antChannelSetup mAntChannel null Params :{}", debug);
                ret = false;
                pw = antPlusMan.debugWriter;
                if (pw != null) {
                    pw.format("Failed antChannelSetup no channel ,%s\n", debug);
                }
            } else {
                log.info("antChannelSetup {}", debug);

                ChannelType type = ChannelType.BIDIRECTIONAL_SLAVE;
                // Bit 7 of deviceType becomes the pair flag and the low 7 bits the type; device
                // number and transmission type are passed unsigned.
                ChannelId id = new ChannelId(deviceNumber & 0xffff, deviceType & 0x7f, transType & 0xff, (deviceType & 0x80) == 0x80);
                antChannel.setChannelEventHandler(channelEventCallback);
                antChannel.assign(type);
                antChannel.setChannelId(id);
                antChannel.setPeriod(period & 0xffff);
                antChannel.setRfFrequency(rfFreq);
                antChannel.setSearchTimeout(LowPrioritySearchTimeout.TWELVE_AND_A_HALF_SECONDS, HighPrioritySearchTimeout.DISABLED);
                // A proximity threshold applies only to device number 0, the search that accepts
                // any device.
                if (deviceNumber == 0)
                    antChannel.setProximityThreshold(proximityLevel);
                // Frequencies other than 57 ask for search priority 8; services without that
                // feature just log and continue.
                if (rfFreq != 57) {
                    try {
                        antChannel.setSearchPriority(8);
                    } catch (UnsupportedFeatureException e) {
                        // Not implemented on current service for none ANT+
                        // frequencies.
                        log.warn("Failed to set search priority for none standard rf channel.");
                    }
                }

                // open is the last step, so the channel never opens half configured; a failure
                // earlier skips it.
                antChannel.open();
                ret = true;
            }
        } catch (RemoteException e) {
            antError(e);
            ret = false;
        } catch (AntCommandFailedException e) {
            antError("Open failed", e);
            ret = false;
        }
        return ret;
    }

    public String dumpDeviceInfo(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
        return String.format("ID :%s Name :'%s' Conected :%s Prefered :%s Recognised :%s", deviceFound.getAntDeviceNumber(), deviceFound.getDeviceDisplayName(),
                deviceFound.isAlreadyConnected(), deviceFound.isUserPreferredDeviceForPlugin(), deviceFound.isUserRecognizedDevice());
    }

    /**
     * What to do when we have a open request method.
     * 
     * @param deviceFound
     *            device that answered the scan
     */
    protected void doScanCtrlOpenPcc(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
        log.warn("ch({}) doScanCtrlOpenPcc Base not implemented.", channelNumber);
    }

    /**
     * Counts one good event and, when a bad event is still pending, estimates how many packets
     * were lost since then before updating quality.
     */
    protected void goodEvent() {
        long now = SystemClock.elapsedRealtime();

        if (now > lastGoodTime + 3000) {
            checkBufferSettings();
        }
        lastGoodTime = now;
        // Missed packets are the gap divided by a slot, minus the packet now received: 2050 ms
        // while period is unset (below 0), 255 ms otherwise. Example: a gap of 1020 ms with a
        // period set gives 4 - 1 = 3 bad events.
        if (lastBadEventTime != 0) {
            int bad_count;
            if (period < 0) {
                bad_count = (int) ((now - lastBadEventTime) / 2050) - 1;
            } else {
                bad_count = (int) ((now - lastBadEventTime) / 255) - 1;
            }
            if (bad_count > 0) {
                if (bad_count > 1)
                    log.trace("bad_count :" + bad_count);
                badEvent(bad_count);
            }
            // Moving the mark to now means the next gap is measured from this packet, so losses
            // are never counted twice.
            lastBadEventTime = now;
        }
        goodEventCount++;
        goodEventWindow++;
        workQuality();
        doSeen();

    }

    protected void badEvent(int count) {
        badEventCount += count;
        badEventWindow += count;
    }

    /**
     * Reads the channel's event buffer settings and disables buffering, logging the buffer time
     * before and after; remote failures are swallowed.
     */
    void checkBufferSettings() {
        if (antChannel == null) {
            log.debug("checkBufferSettings mAntChannel null");
            return;
        }
        try {
            EventBufferSettings buff_settings = antChannel.getEventBufferSettings();
            if (buff_settings != null) {
                int buf_time = buff_settings.getEventBufferTime();
                log.info("checkBufferSettings BufferTime :{}", buf_time);
                try {
                    antChannel.disableEventBuffer();
                } catch (AntCommandFailedException e) {
                    // Ignored.
                }
                buff_settings = antChannel.getEventBufferSettings();
                buf_time = buff_settings.getEventBufferTime();
                log.info("checkBufferSettings After disable BufferTime :{}", buf_time);
            } else {
                log.info("checkBufferSettings buff_settings null");
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }

    public byte getmChannel() {
        return channelNumber;
    }

    public int getmPeriod() {
        return period;
    }

    public int getmRequestedId() {
        return requestedId;
    }

    protected void initPlugin() {
    }

    /**
     * called when the sensor does a disconnect from service.
     */
    protected void doSearchTimeOut() {
        // Raw-channel search timeout: the channel goes OFFLINE, the retry budget is spent as in
        // doResultReceived, and the sensor is either given up or queued to reopen when the close
        // event arrives.
        setmChannelState(ChannelStates.OFFLINE);
        if (--retryCount <= 0) {
            if ((lastGoodTime > 0) && (((lastGoodTime + (AntPlusManApplication.sRetryTime * 60000)) > SystemClock.elapsedRealtime()))) {
                retryCount = 1;
                log.info("ch({}) retrying retry_time :{} last good :{} now :{}", channelNumber, AntPlusManApplication.sRetryTime, lastGoodTime / 1000, SystemClock.elapsedRealtime() / 1000);
            }
        }
        // Giving up broadcasts RX_TIMEOUT_EVENT, releases the channel and tells the manager the
        // search ended. A paired sensor gives up even with budget left.
        if ((retryCount <= 0) || (isDefmPairFlags())) {
            Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
            if (mUri != null) {
                msgIntent.putExtra("uri", mUri.toString());
            }
            msgIntent.putExtra("bd_id", mDbId);
            msgIntent.putExtra("device_type", (int) mType);
            mContext.sendBroadcast(msgIntent);
            ChannelRelease();
            antPlusMan.searchingFinished(channelNumber);
            log.info("Sending RX_TIMEOUT_EVENT for dbid :{} type :{} channel :{}", mDbId, mType, channelNumber);
            antPlusMan.DoNewSearchFinished(this);
        } else {
            log.info("mRetryCount :{} posting mRunOnClosedEvent for onClose", retryCount);
            // To retry, the channel is kept rather than released, and reopenRunnable is left for
            // the CHANNEL_CLOSED branch of responseEventHandler to post.
            releaseOnClose = false;
            onClosedRunnable = reopenRunnable;
        }
    }

    protected void requestAccessToPcc() {
        log.warn("ch({}) requestAccessToPcc Base not implemented.", channelNumber);
    }

    /**
     * Does this channel's radio frequency match the given one, 0 matching the
     * default 57.
     * 
     * @return true if the frequency matches.
     */
    public boolean isRrfMatch(int frequency) {
        // Exact match, or the channel on 57 when the caller passes 0. Example: radioFreq 57 with
        // frequency 0 gives true, radioFreq 66 with 0 gives false.
        boolean ret = false;
        if (radioFreq == frequency) {
            ret = true;
        }
        if ((radioFreq == 57) && (frequency == 0)) {
            ret = true;
        }
        return ret;
    }

    public void preCloseChannel() {
    }

    /**
     * Closes the channel once no consumers remain, or at once when forced.
     */
    public void closeChannel(boolean force) {
        log.info("Ch({}) closeChannel() force {}", channelNumber, force);
        // Each consumer added by sendSensorEvent is removed here; the channel closes only when
        // none remain or when forced. Example: appCount 2 becomes 1 and the channel stays open.
        if ((--appCount > 0) && !force) {
            log.debug("closeChannel called but multi app so leaving open. channel :{} '{}' mAppCount-:{}", channelNumber, mName, appCount);
        } else {
            // Pending calibration sends are cancelled first so nothing is transmitted after the
            // close starts.
            antPlusMan.service.mIncomingHandler.removeCallbacks(delayedCalibrationRunnable);
            if (usingPlugin) {
                log.info("Ch({}) closing Plugin", channelNumber);
                // Plugin channels close asynchronously: closePccPending makes doResultReceived
                // release access and doDeviceState skip retries, and any queued access request is
                // cancelled.
                closePccPending = true;
                doPluginClose();
                antPlusMan.service.mIncomingHandler.removeCallbacks(delayedRequestAccessRunnable);
                requestAccessPending = false;
            } else {
                if (antChannel != null) {
                    try {
                        log.info("closeChannel :{} is Ant base channel", channelNumber);
                        antChannel.close();
                        setmChannelState(ChannelStates.CLOSED);
                    } catch (AntCommandFailedException e) {
                        log.warn("closeChannel: could not cleanly close channel {}", channelNumber);
                        setmChannelState(ChannelStates.CLOSED);
                        antError("closeChannel", e);
                    } catch (RemoteException e) {
                        log.warn("closeChannel: could not cleanly close channel remote exception {}", channelNumber);
                        setmChannelState(ChannelStates.CLOSED);
                        antError("closeChannel", e);
                    }
                } else {
                    log.info("closeChannel :{} is Ant base channel but is mAntChannel == null", channelNumber);

                }
            }
            // The consumer count is set to 0 on every real close, so a forced close also drops the
            // remaining consumers.
            appCount = 0;
        }
    }

    /**
     * add a delayed close of this channel.
     */
    public void postCloseChannel(int delay) {
        // closeRunnable always forces the close, so a delayed close ignores the consumer count.
        antPlusMan.service.mIncomingHandler.postDelayed(closeRunnable, delay);
    }

    public boolean isChannelOpen() {
        boolean ret;
        // CLOSED, OFFLINE and SECONDARY count as not open; SEARCHING counts as open.
        if ((getmChannelState() == ChannelStates.CLOSED) || (getmChannelState() == ChannelStates.OFFLINE) || (getmChannelState() == ChannelStates.SECONDARY)) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    public boolean isChannelActive() {
        boolean ret;
        // Unlike isChannelOpen, SEARCHING counts as inactive and SECONDARY as active.
        if ((getmChannelState() == ChannelStates.CLOSED) || (getmChannelState() == ChannelStates.OFFLINE) || (getmChannelState() == ChannelStates.SEARCHING)) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    public boolean isSearching() {
        return getmChannelState() == ChannelStates.SEARCHING;
    }

    /**
     * A fresh ChannelEventCallback is made each time; antChannelSetup registers it on the channel,
     * so setAntChannel must come before setup.
     */
    public void setAntChannel(AntChannel c, ChannelBroadcastListener l) {
        antChannel = c;
        broadcastListener = l;
        channelEventCallback = new ChannelEventCallback();
    }

    public void setmAntPlusManager(AntPlusMan c) {
        antPlusMan = c;
    }

    @Override
    public void setmChannelState(ChannelStates state) {
        // Logs only real state changes; the new state is stored whether or not it changed.
        if (state != getmChannelState()) {
            log.debug("setmChannelState ch({}) from :{} to :{}", channelNumber, getmChannelState(), state);
        }
        super.setmChannelState(state);
    }

    @Override
    public void setmDevId(short devId) {
        // A device number of 0 means any device, so the next data page will request the channel ID
        // again.
        super.setmDevId(devId);
        if (devId == 0) {
            channelIdPending = true;
        }
    }

    public Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            closeChannel(true);
        }
    };

    /**
     * Clears the close hooks so the next close releases normally, then asks the manager to
     * reassign this channel number.
     */
    public Runnable reassignRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("mReassignRunnable running ch: {}", channelNumber);
            onClosedRunnable = null;
            releaseOnClose = true;
            antPlusMan.reAsignCorrectType(channelNumber);
        }

    };

    /**
     * Reopens the same configured channel after a retried timeout; errors from a missing channel
     * are caught and logged.
     */
    public Runnable reopenRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("mReOpenRunnable running ch: {}", channelNumber);
            onClosedRunnable = null;
            releaseOnClose = true;
            setmChannelState(ChannelStates.SEARCHING);
            try {
                antChannel.open();
            } catch (RemoteException e) {
                antError(e);
            } catch (AntCommandFailedException | NullPointerException e) {
                antError("ReOpen failed", e);
            }
        }
    };

    /**
     * Unassigns and fully reconfigures the channel using the current radioFreq, so a frequency set
     * by setRadioFreq takes effect; openChannel would reset it to 57.
     */
    public Runnable reopenNewFreqRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("mReOpenRunnableNewFreq running");
            onClosedRunnable = null;
            releaseOnClose = true;
            setmChannelState(ChannelStates.SEARCHING);
            try {
                antChannel.unassign();
                byte chType = (byte) mType;
                if (mType == 1) {
                    chType = 0x7f;
                }
                if (!antChannelSetup((byte) 1, channelNumber, mDevId, chType, mTransType, period, (byte) radioFreq, (byte) 0)) {
                    log.warn("mReOpenRunnableNewFreq openChannel: failed to configure and open channel " + channelNumber + ".");
                    setmChannelState(ChannelStates.CLOSED);
                }
            } catch (RemoteException e) {
                antError(e);
            } catch (AntCommandFailedException | NullPointerException e) {
                antError("mReOpenRunnableNewFreq failed", e);
            }
        }
    };

    /**
     * When set, toString ends with a newline.
     */
    static public boolean verbose = false;

    /**
     * Dump out all our current state
     * 
     * @return A string representing all our state vars.
     */
    @Override
    public String toString() {
        // Short one-line summary: channel, plugin flag, hex device number and type, frequency,
        // state, consumers, name and last good time.
        StringBuilder ret = new StringBuilder(128);
        ret.append("SBC");
        ret.append(" [");
        ret.append("Ch ").append(channelNumber);
        ret.append(", Plug ").append(usingPlugin ? "1" : "0");

        ret.append(", DevId ").append(String.format("0x%04x", mDevId));
        ret.append(", Type ").append(String.format("0x%02x", mType));
        ret.append(" '").append(getTypeString(mType)).append("'");
        ret.append(", Rf ").append(radioFreq);
        ret.append(", State ").append(getmChannelState());

        ret.append(", AppC ").append(appCount);
        ret.append(", Name ").append(mName);

        ret.append(", LGT ").append(lastGoodTime);

        ret.append("]");
        if (verbose) {
            ret.append("\n");
        }
        return ret.toString();
    }

    public void openChannel() {
        setmChannelState(ChannelStates.SEARCHING);
        log.info("openChannel :{} SEARCHING", channelNumber);
        // Quality restarts for every open, and the radio frequency below is reset to 57, so a
        // frequency changed earlier does not carry into a fresh open.
        ClearQuality();

        // TODO if the search radio frequency was changed do we use the default
        // here or use the saved?
        radioFreq = 57;

        byte chType = (byte) mType;
        // A stored type of 1 is searched for as 0x7f, the reverse of the mapping in
        // DecodeChannelId.
        if (mType == 1) {
            chType = 0x7f;
        }

        // Plugin channels clear any pending close and ask for access instead of configuring a raw
        // channel.
        if (usingPlugin) {
            closePccPending = false;
            requestAccessToPcc();
        } else {
            if (!antChannelSetup((byte) 1, channelNumber, mDevId, chType, mTransType, period, (byte) radioFreq, (byte) 0)) {
                log.warn("openChannel: failed to configure and open channel " + channelNumber + ".");
                setmChannelState(ChannelStates.CLOSED);
            }
        }

    }

    /**
     * start a standard calibration with a timeout check.
     * 
     * @param broadcast
     */
    public void startCalibration(boolean broadcast) {
        // Type 0 and a budget of four sends; a 15 s timeout check is posted before the first send
        // so it covers every retry.
        log.trace("startCalibration standard");
        calibrationRetries = 4;
        calibrationType = 0;
        calibrationBroadcast = broadcast;
        antPlusMan.service.mIncomingHandler.postDelayed(calibrationTimeoutRunnable, 15000);
        sendCalibrationRequest();
    }

    /**
     * start an alternative calibration shortly, with a timeout check.
     * 
     * @param broadcast
     */
    public void postAlternativeCalibration(int type, int value, boolean broadcast) {
        // Same as startAlternativeCalibration, but the first send runs 10 ms later on the handler,
        // which closeChannel can cancel.
        log.trace("postAlternativeCalibration type :{} val :{}", type, value);
        calibrationRetries = 4;
        calibrationType = type;
        calibrationValue = value;
        calibrationBroadcast = broadcast;
        antPlusMan.service.mIncomingHandler.postDelayed(calibrationTimeoutRunnable, 15000);
        antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 10);
    }

    /**
     * start an alternative calibration now, with a timeout check.
     * 
     * @param broadcast
     */
    public void startAlternativeCalibration(int type, int value, boolean broadcast) {
        log.trace("startAlternativeCalibration type :{} val :{}", type, value);
        calibrationRetries = 4;
        calibrationType = type;
        calibrationValue = value;
        calibrationBroadcast = broadcast;
        antPlusMan.service.mIncomingHandler.postDelayed(calibrationTimeoutRunnable, 15000);
        sendCalibrationRequest();
    }

    /**
     * Runs 15 s after a calibration starts. A state of 3 is cleared to 0 quietly; 0 and 4 are left
     * alone; any other state, such as 1 after a send, fails the calibration and broadcasts a false
     * result when asked to.
     */
    Runnable calibrationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            log.trace("calibration timeout check");
            synchronized (SensorBaseChannel.this) {
                if ((calibrationState != 0) && (calibrationState != 3) && (calibrationState != 4)) {
                    log.info("calibration timeout FAILING");
                    calibrationState = 0;
                    if (calibrationBroadcast) {
                        Intent msga = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                        msga.putExtra("result", false);
                        msga.putExtra("result_code", (short) 0);
                        msga.putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(msga);
                    }
                    if (debugWriter != null) {
                        debugWriter.format("calibration timeout");
                        debugWriter.println();
                        debugWriter.flush();
                    }
                } else if (calibrationState == 3) {
                    calibrationState = 0;
                }
            }
        }
    };

    /**
     * Runs a queued access request only if it is still wanted; closeChannel clears
     * requestAccessPending and removes the callback to cancel it.
     */
    protected Runnable delayedRequestAccessRunnable = new Runnable() {
        @Override
        synchronized public void run() {
            if (requestAccessPending) {
                requestAccessPending = false;
                log.info("mDelayedRequestAccessToPcc ch({})", channelNumber);
                requestAccessToPcc();
            }
        }
    };

    protected Runnable delayedCalibrationRunnable = new Runnable() {
        @Override
        public void run() {
            log.debug("mDelayedCalibration sendCalibrationRequest()");
            sendCalibrationRequest();
        }
    };

    protected boolean requestAccessPending = false;

    /**
     * Queues at most one delayed access request at a time; further calls while one is pending do
     * nothing.
     */
    protected synchronized void postRequestAccessToPcc(int msDelay) {
        if (!requestAccessPending) {
            requestAccessPending = true;
            antPlusMan.service.mIncomingHandler.postDelayed(delayedRequestAccessRunnable, msDelay);
        }
    }

    /**
     * Calibration progress shared with the handler runnables: 1 after an acknowledged send starts,
     * 4 during a retry, 0 idle; 3 is also recognised by the timeout check.
     */
    protected int calibrationState = 0;
    protected int calibrationRetries = 4;
    protected int calibrationType = 0;
    protected int calibrationValue = 0;

    protected boolean calibrationBroadcast = true;

    /**
     * Only type 3 builds a message here; other types are logged and nothing is sent, though the
     * method still returns true.
     */
    protected boolean sendCalibrationRequest() {
        boolean handled = true;
        switch (calibrationType) {
        default:
            log.warn("sendCalibrationRequest unknowen type :{}", calibrationType);
            break;
        case 3:
            // calibrationValue packs channel type in bits 24 to 31, page in 16 to 23,
            // subPageReSpans in 8 to 15 and subPage in 0 to 7. Example: 0x01520300 asks for page
            // 0x52, subpage 0, with chType 1.
            int page = (calibrationValue >> 16) & 0xff;
            int subPage = (calibrationValue) & 0xff;
            int subPageReSpans = (calibrationValue >> 8) & 0xff;
            byte chType = (byte) ((calibrationValue >> 24) & 0xff);
            // A request page (0x46, 70), with the wanted page in byte 6 and 0x04 in byte 5, the
            // same positions DecodeCommonPages reads for page 70.
            byte[] toWrite = { 0x46, chType, (byte) 0xFF, (byte) subPage, (byte) subPageReSpans, 0x04, (byte) page, 0x01 };
            log.info("sendCalibrationRequest(get page) channel :{} Page :{} subpage :{} {} retries :{}", channelNumber, page, subPage, subPageReSpans, calibrationRetries);
            sendCalReq(toWrite, "GET_PAGE");
            break;
        }
        return handled;
    }

    /**
     * Sends under the object lock so calibrationState changes cannot interleave with the timeout
     * or retry runnables.
     */
    protected void sendCalReq(final byte[] toWrite, final String label) {
        try {
            synchronized (this) {
                long detectionTime = SystemClock.elapsedRealtime();
                if (debugWriter != null) {
                    debugWriter.format("sendCalReq,%s,%s,%s,%s,%s,", detectionTime, channelNumber, label, calibrationRetries, calibrationValue);
                    for (byte b : toWrite)
                        debugWriter.format("[%x]", b);
                    debugWriter.println();
                    debugWriter.flush();
                }
                if (antChannel != null) {
                    antChannel.startSendAcknowledgedData(toWrite);
                    // State 1 means an acknowledged send is in progress; a TRANSFER_TX_FAILED
                    // event while it is nonzero triggers retryRequest.
                    calibrationState = 1;
                } else {
                    log.error("mAntChannel is null for calibration {}", label);
                    calibrationState = 0;
                    if (debugWriter != null) {
                        debugWriter.format("sendCalReq mAntChannel == null,%s,%s,%s,%s,%s,", detectionTime, channelNumber, label, calibrationRetries, calibrationValue);
                        for (byte b : toWrite)
                            debugWriter.format("[%x]", b);
                        debugWriter.println();
                        debugWriter.flush();
                    }
                }

            }
        } catch (AntCommandFailedException e) {
            log.error("startCalibration sendCalibrationRequest AntCommandFailedException", e);
            if (debugWriter != null) {
                debugWriter.format("sendCalReq AntInterfaceException");
                debugWriter.println();
                debugWriter.flush();
            }
        } catch (RemoteException e) {
            log.error("startCalibration sendCalibrationRequest", e);
            if (debugWriter != null) {
                debugWriter.format("sendCalReq AntInterfaceException");
                debugWriter.println();
                debugWriter.flush();
            }
        }
    }

    /**
     * queue sending one of our own common pages back to the sensor.
     */
    public void postSendDate(int delay, int type, final int style) {
        // Answers a sensor's request for page 80 or 81 after delay ms on the handler; other types
        // post nothing.
        log.info("ch({}) postSendDate type:{} style :{}", channelNumber, type, style);
        if (type == 80) {
            antPlusMan.service.mIncomingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] toWrite = { 80, (byte) 0xFF, (byte) 0xFF, 0, 54, 0, 0, 0 };
                    log.info("SendDate(SEND_MANUFACTURER_ID) channel :{}", channelNumber);
                    sendDataReq(toWrite, "SEND_MANUFACTURER_ID", style);
                }
            }, delay);
        } else if (type == 81) {
            antPlusMan.service.mIncomingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int versionCode;
                    try {
                        versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        log.error("postSendDate  pm error :", e);
                        versionCode = 0;
                    }
                    // The app's versionCode is split into decimal parts. Example: 12345 gives
                    // major 1, rest 2345, minor 2, so byte 2 is 45 and byte 3 is 12.
                    int major = versionCode / 10000;
                    int rest = versionCode - major * 10000;
                    int minor = rest / 1000;
                    byte[] toWrite = { 81, (byte) 0xFF, (byte) (rest % 100), (byte) (major * 10 + minor), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
                    log.info("postSendDate(SEND_PRODUCT_INFO) channel :{}", channelNumber);
                    sendDataReq(toWrite, "SEND_PRODUCT_INFO", style);
                }
            }, delay);
        }
    }

    /**
     * The same locking and debug logging as sendCalReq, without touching calibration state.
     */
    protected void sendDataReq(final byte[] toWrite, final String label, int style) {
        try {
            synchronized (this) {
                long detectionTime = SystemClock.elapsedRealtime();
                if (debugWriter != null) {
                    debugWriter.format("sendDataReq,%s,%s,%s,%s,", detectionTime, channelNumber, label, style);
                    for (byte b : toWrite)
                        debugWriter.format("[%x]", b);
                    debugWriter.println();
                    debugWriter.flush();
                }
                if (antChannel != null) {
                    // bit 7 of the style asks for an acknowledged reply
                    if ((style & 0x80) != 0) {
                        // With bit 7 clear the page replaces the channel's broadcast data instead
                        // of being sent once.
                        antChannel.startSendAcknowledgedData(toWrite);
                    } else {
                        antChannel.setBroadcastData(toWrite);
                    }
                } else {
                    log.error("mAntChannel is null for sendDataReq {}", label);
                    if (debugWriter != null) {
                        debugWriter.format("sendDataReq mAntChannel == null,%s,%s,%s,%s,", detectionTime, channelNumber, label, style);
                        for (byte b : toWrite)
                            debugWriter.format("[%x]", b);
                        debugWriter.println();
                        debugWriter.flush();
                    }
                }
            }
        } catch (AntCommandFailedException e) {
            log.error("sendDataReq AntCommandFailedException", e);
            if (debugWriter != null) {
                debugWriter.format("sendDataReq AntCommandFailedException");
                debugWriter.println();
                debugWriter.flush();
            }
        } catch (RemoteException e) {
            log.error("sendDataReq RemoteException", e);
            if (debugWriter != null) {
                debugWriter.format("sendDataReq RemoteException");
                debugWriter.println();
                debugWriter.flush();
            }
        }
    }

    /**
     * tell consumers about this sensor and count it as one more consumer.
     */
    public void sendSensorEvent() {
        // Adds a consumer only when the sensor has a uri, so the count that closeChannel spends
        // matches the broadcasts actually sent.
        if (mUri != null) {
            appCount++;
            Intent msgIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
            msgIntent.putExtra("uri", mUri.toString());
            msgIntent.putExtra("channel", (int) channelNumber);
            msgIntent.putExtra("bd_id", mDbId);
            msgIntent.putExtra("type", mType & 0x7f);
            mContext.sendBroadcast(msgIntent);
            log.info("NEW_SENSOR_EVENT dbid :{}  channel :{} type :{} {} mAppCount-:{}", mDbId, channelNumber, mType, getTypeString(mType), appCount);
        } else {
            log.warn("sendSensorEvent No URI dbid :{}  channel :{} type :{} {}", mDbId, channelNumber, mType & 0x7f, getTypeString(mType));
        }
    }

    /**
     * just as a subclass hook for UI blocker senser with just txed ack left to
     * do.
     */
    protected void txCompleteHandler() {
        log.trace("txCompleteHandler default doing nothing");
    }

    public boolean ismUseingPlugin() {
        return usingPlugin;
    }

    public boolean ismWantPlugin() {
        return wantPlugin;
    }

    public void setmChannel(byte mChannel) {
        this.channelNumber = mChannel;
    }

    public void setmPeriod(short mPeriod) {
        this.period = mPeriod;
    }

    public void setmRequestedId(int mRequestedId) {
        this.requestedId = mRequestedId;
    }

    public void setmRunOnClosedEvent(Runnable mRunOnClosedEvent) {
        this.onClosedRunnable = mRunOnClosedEvent;
    }

    public void setmUseingPlugin(boolean useingPlugin) {
        usingPlugin = useingPlugin;
    }

    /**
     * Sets both flags, so wanting the plugin also makes openChannel and closeChannel take the
     * plugin path.
     */
    public void setmWantPlugin(boolean wantPlugin) {
        usingPlugin = wantPlugin;
        this.wantPlugin = wantPlugin;
    }

    public void setRadioFreq(short radioFreq) {
        this.radioFreq = radioFreq;
    }

    /**
     * Receives raw channel callbacks and routes them: data pages to antDecodeDataPage, events to
     * responseEventHandler and channel IDs to DecodeChannelId.
     */
    public class ChannelEventCallback implements IAntChannelEventHandler {
        /**
         * Something went wrong with this channel and now data in channel is
         * unreliable/invalid so remove the channel info don't know if we
         * actually lose it all though.
         */
        @Override
        public void onChannelDeath() {
            log.error("onChannelDeath from ch:{}", channelNumber);
            PrintWriter pw = antPlusMan.debugWriter;
            if (pw != null) {
                pw.format("onChannelDeath %s\n", channelNumber);
            }
            // A dead channel is marked CLOSED and the manager's fatal-error handling takes over;
            // nothing is released here.
            setmChannelState(ChannelStates.CLOSED);
            antPlusMan.handleFatalAntError();
        }

        @Override
        public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
            // Each message writes one debug line; broadcast data ends that line at once, so lines
            // written while decoding start fresh, and logged stops a second newline at the end.
            boolean logged = false;
            PrintWriter pw = antPlusMan.debugWriter;
            if (pw != null) {
                pw.format("onReceiveMessage,%s,%s,%s", channelNumber, messageType, antParcel);
            }
            switch (messageType) {
            case ACKNOWLEDGED_DATA:
                final AcknowledgedDataMessage acknowledgedDataMessage = new AcknowledgedDataMessage(antParcel);
                antDecodeDataPage(acknowledgedDataMessage.getPayload());
                break;
            case BROADCAST_DATA:
                pw = antPlusMan.debugWriter;
                if (pw != null) {
                    pw.format("\n");
                    logged = true;
                }
                final BroadcastDataMessage broadcastDataMessage = new BroadcastDataMessage(antParcel);
                antDecodeDataPage(broadcastDataMessage.getPayload());
                break;
            case CHANNEL_EVENT:

                final ChannelEventMessage channelEventMessage = new ChannelEventMessage(antParcel);
                responseEventHandler(channelEventMessage);
                break;
            case CHANNEL_ID:
                final ChannelIdMessage channelIdMessage = new ChannelIdMessage(antParcel);
                DecodeChannelId(channelIdMessage.getChannelId());
                break;
            case CHANNEL_RESPONSE:

                final ChannelResponseMessage channelResponseMessage = new ChannelResponseMessage(antParcel);
                switch (channelResponseMessage.getResponseCode()) {
                case RESPONSE_NO_ERROR:
                    break;
                default:
                    log.debug("Unhandled CHANNEL_RESPONSE ResponseCode :" + channelResponseMessage.getResponseCode());
                    pw = antPlusMan.debugWriter;
                    if (pw != null) {
                        pw.format(",CHANNEL_RESPONSE,%s", channelResponseMessage.getResponseCode());
                    }
                }
                break;
            case ANT_VERSION:
                final AntVersionMessage antVersionMessage = new AntVersionMessage(antParcel);
                log.debug("messageType ANT_VERSION mChannel :{} version :{}", channelNumber, antVersionMessage.getVersionString());
                pw = antPlusMan.debugWriter;
                if (pw != null) {
                    pw.format(",version %s", antVersionMessage.getVersionString());
                }
                break;
            case BURST_TRANSFER_DATA:
            case CAPABILITIES:
            case CHANNEL_STATUS:
            case SERIAL_NUMBER:
            case OTHER:
                log.debug("Unhandled messageType mChannel :{} type :{} Data :{}", channelNumber, messageType, antParcel);
                pw = antPlusMan.debugWriter;
                if (pw != null) {
                    pw.format(",UnHandled");
                }
                break;
            default:
                break;
            }
            // All other message types append their fields to the same line and end it here.
            pw = antPlusMan.debugWriter;
            if ((pw != null) && (!logged)) {
                pw.format("\n");
            }

        }
    }

    /**
     * Handles channel events: closing, lost packets, search timeouts and transmit results. Returns
     * false for events it does not act on.
     */
    public boolean responseEventHandler(ChannelEventMessage eventMessage) {
        log.trace("responseEventHandler: ch({}) EventCode :{}", channelNumber, eventMessage.getEventCode());
        boolean handled = true;
        switch (eventMessage.getEventCode()) {
        case CHANNEL_CLOSED:
            log.info("responseEventHandler: CHANNEL_CLOSED Ch :{}", channelNumber);
            setmChannelState(ChannelStates.CLOSED);
            // With a close hook set, the channel is released only if releaseOnClose allows, and
            // the hook is posted on the service handler, so mContext must be the MainService; with
            // no hook the channel is always released.
            if (onClosedRunnable != null) {
                if (releaseOnClose) {
                    ChannelRelease();
                }
                log.trace("responseEventHandler posting onCloseHandler");
                ((MainService) mContext).mIncomingHandler.post(onClosedRunnable);
            } else {
                ChannelRelease();
            }
            break;
        case RX_FAIL_GO_TO_SEARCH:
            log.info("responseEventHandler: RX_FAIL_GO_TO_SEARCH Ch :{}", channelNumber);
            // Losing the sensor counts one bad event and stamps lastBadEventTime, so goodEvent can
            // estimate further losses when data returns.
            setmChannelState(ChannelStates.RE_SEARCHING);
            badEvent(1);
            lastBadEventTime = SystemClock.elapsedRealtime();
            break;
        case RX_SEARCH_TIMEOUT:
            log.info("responseEventHandler: Received search timeout on Ch :{}", channelNumber);
            doSearchTimeOut();
            break;
        case CHANNEL_COLLISION:
            badEvent(1);
            lastBadEventTime = SystemClock.elapsedRealtime();
            log.trace("responseEventHandler: CHANNEL_COLLISION Ch :{}", channelNumber);
            break;
        case RX_FAIL:
            log.trace("responseEventHandler: RX_FAIL Ch :{}", channelNumber);
            badEvent(1);
            lastBadEventTime = SystemClock.elapsedRealtime();
            break;
        case TRANSFER_TX_COMPLETED:
            log.info("responseEventHandler: TRANSFER_TX_COMPLETED ch({}) mCalibrationType: {} mCalibrationExtra: {}", channelNumber, calibrationType,
                    Integer.toHexString(calibrationValue));
            if (debugWriter != null) {
                long detectionTime = SystemClock.elapsedRealtime();
                debugWriter.format("EVENT_TRANSFER_TX_COMPLETED,%s,%s,%s,%s", detectionTime, channelNumber, calibrationType, calibrationValue);
                debugWriter.println();
                debugWriter.flush();
            }
            txCompleteHandler();
            break;
        case TRANSFER_TX_FAILED:
            log.info("responseEventHandler: TRANSFER_TX_FAILED Ch :" + channelNumber);
            if (debugWriter != null) {
                long detectionTime = SystemClock.elapsedRealtime();
                debugWriter.format("EVENT_TRANSFER_TX_FAILED,%s,%s,%s,%s", detectionTime, channelNumber, calibrationType, calibrationValue);
                debugWriter.println();
                debugWriter.flush();
            }
            // A failed send retries only while a calibration is in progress; other failed sends
            // are just logged.
            synchronized (this) {
                if (calibrationState != 0) {
                    retryRequest();
                }
            }
            break;
        // Transfer starts and unknown events are reported as not handled.
        case TRANSFER_TX_START:
        case UNKNOWN:
            handled = false;
            log.trace("responseEventHandler: Unhandled ch({}) EventCode :{}", channelNumber, eventMessage.getEventCode());
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
