/*
 * Connects to an ANT+ generic controllable device through the plugin callbacks and forwards each
 * command it sends as a broadcast. The constructor calls InitGenericControl, and
 * requestAccessToPcc then asks the plugin for access and keeps the pending request's handle.
 * onResultReceived stores the returned pcc, records the real device number against the sensor's
 * Uri on success, and hands the outcome to doResultReceived. From then on, onNewGenericCommand
 * logs, optionally writes a debug line, and broadcasts each command. doPluginClose releases
 * whichever of the pcc or the pending handle is held and marks the channel closed.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusGenericControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.GenericCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class implements the ANT+ GenericControl sensor.
 * 
 * Currently only handles the plugin version.
 * 
 *
 */
public class SensorGenericControl extends SensorBaseChannel implements AntPlusGenericControllableDevicePcc.IGenericCommandReceiver,
        AntPluginPcc.IPluginAccessResultReceiver<AntPlusGenericControllableDevicePcc> {

    private static final Logger log = LoggerFactory.getLogger(SensorGenericControl.class);

    /**
     * The generic control plugin data receiver.
     */
    protected AntPlusGenericControllableDevicePcc controlPcc = null;

    /**
     * handler for callback from ant service .
     */
    protected PccReleaseHandle<AntPlusGenericControllableDevicePcc> releaseHandle = null;

    /**
     * Class constructor.
     */
    public SensorGenericControl(final Context context) {
        super(context);
        // Runs after the base constructor, so the base setters it calls are available.
        InitGenericControl();
    }

    public void InitGenericControl() {

        // Plugin use is wanted only when the application-wide plugin switch is on, and initPlugin
        // runs only if the base class then reports the plugin as in use.
        setmWantPlugin(AntPlusManApplication.pluginsEnabled);
        if (ismUseingPlugin()) {
            initPlugin();
        }
        setmPeriod((short) 0x2000);
        setmType((short) 0x10);
        // Debug output shares the application's log writer only when that writer exists and
        // generic control debugging is on; a null writer turns off every debug line written in
        // onNewGenericCommand.
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.genericControlDebug)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    }

    @Override
    protected void doSubscribe() {
        // This one does nothing
        log.debug("ch({}) CONTROL no need to subscribe to anything", channelNumber);

    }

    /**
     * Release the control device.
     */
    @Override
    protected void doPluginClose() {
        // A received pcc is released directly; only while the access request is still outstanding
        // (no pcc yet) is the request handle closed instead and dropped.
        if (controlPcc != null) {
            log.info("Ch({}) releaseAccess", channelNumber);
            controlPcc.releaseAccess();
        } else if (releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;

        }
        // The channel is marked closed and both pcc references are cleared on every path, even
        // when nothing was held.
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        controlPcc = null;
        pluginPcc = null;

    }

    /**
     * The control has sent us a command.
     * 
     * (non-Javadoc)
     * 
     * @see com.dsi.ant.plugins.antplus.pcc.controls.AntPlusGenericControllableDevicePcc.IGenericCommandReceiver#onNewGenericCommand(long,
     *      java.util.EnumSet, int, int, int, com.dsi.ant.plugins.antplus.pcc.controls.defines.GenericCommandNumber)
     */
    @Override
    public CommandStatus onNewGenericCommand(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int serialNumber, final int manID, final int sequenceNumber,
            final GenericCommandNumber command_code) {
        // Each command is logged with its sender's serial number, manufacturer ID, sequence number
        // and numeric command code.
        log.info("GENERIC_CONTROL_EVENT sn :{} man_id :{} seq {} command :{} '{}'", Integer.valueOf(serialNumber), Integer.valueOf(manID), Integer.valueOf(sequenceNumber),
                Integer.valueOf(command_code.getIntValue()), command_code);
        if (debugWriter != null) {
            debugWriter.format("CONTROL_PLUGIN,%s,%s,%s,%s,%s", Integer.valueOf(serialNumber), Integer.valueOf(manID), Integer.valueOf(sequenceNumber), Integer.valueOf(command_code.getIntValue()),
                    command_code);
            debugWriter.println();
        }

        // TODO decide how not to do this if using logger to store this anyway.
        Intent intent = new Intent("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        // Receivers get the command's integer code plus this sensor's database id, so commands
        // from different sensors can be told apart.
        intent.putExtra("command", command_code.getIntValue());
        intent.putExtra("bd_id", this.mDbId);
        mContext.sendBroadcast(intent);

        // TODO look into more response required ?
        return CommandStatus.PASS;
    }

    /**
     * We have a result for our device request.
     * 
     * (non-Javadoc)
     * 
     * @see com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IPluginAccessResultReceiver#onResultReceived(com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc,
     *      com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult, com.dsi.ant.plugins.antplus.pcc.defines.DeviceState)
     */
    @Override
    public void onResultReceived(final AntPlusGenericControllableDevicePcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState) {
        // A null result, as on a failed request, is logged and passed on as device number -1.
        final int devId = (result != null) ? result.getAntDeviceNumber() : -1;
        log.info("CONTROL onResultReceived resultCode :{} initialDeviceState :{} DevId :{}", resultCode.name(), initialDeviceState.name(), devId, mUri);
        // Both the base-class reference and the typed one are set to the same object, so a failed
        // result clears both to null.
        pluginPcc = result;
        controlPcc = result;

        /**
         * TODO why 1 ?
         */
        if (resultCode == RequestAccessResult.SUCCESS) {
            // On success the device id is first set to 1; the Uri is then loaded, updated with the
            // real device number and saved only when a Uri already exists or setUriFromIds
            // succeeds. The cast keeps only the low 16 bits of that number.
            mDevId = 0x1;
            if ((mUri == null) && (!setUriFromIds())) {
                log.trace("failed to set uri from id 1.  Probably already good.");
            } else {
                LoadFromUri();
                log.info("CONTROL setting initial dev id to :{}", devId);
                mDevId = (short) (devId);
                SaveToUri();
            }

        }
        // Called for every result code, after the success-only Uri update.
        doResultReceived(resultCode, initialDeviceState, devId);
    }

    /**
     * 
     * Request access to the Pcc.
     * 
     * (non-Javadoc)
     * 
     * @see com.welmelio.android.ipantman.sensors.SensorBaseChannel#requestAccessToPcc()
     */
    @Override
    protected void requestAccessToPcc() {
        // TODO work out how to complete the async call
        log.info("requestAccessToPcc starting requestAccess for generic control", getIntDevId());
        // This object is passed as every callback receiver, and the handle is kept so
        // doPluginClose can cancel the request if no pcc has arrived.
        releaseHandle = AntPlusGenericControllableDevicePcc.requestAccess(mContext, this, this, this, 0);

    }

}
