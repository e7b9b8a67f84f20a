/*
 * Lets a device act as an ANT+ video remote through the ANT+ plugin. Incoming commands are
 * broadcast as generic control events and also tracked as a locally kept recorder status, which is
 * sent back to the remote. requestAccessToPcc registers this object for the access result and for
 * commands. onResultReceived keeps the granted pcc, records the device number and pushes the
 * initial status. onNewVideoCommand updates the volume, mute and record state and calls
 * updateStatus, and doPluginClose either releases the pcc or cancels the pending request.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusVideoControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioVideoCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.VideoDeviceCapabilities;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.VideoDeviceState;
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

public class SensorVideoControl extends SensorBaseChannel implements AntPlusVideoControllableDevicePcc.IVideoCommandReceiver,
        AntPluginPcc.IPluginAccessResultReceiver<AntPlusVideoControllableDevicePcc> {

    private static final Logger log = LoggerFactory.getLogger(SensorVideoControl.class);

    VideoDeviceState deviceState;
    int volume;
    boolean unmuted;
    /**
     * These counters are reported to the remote. While recording, updateStatus changes each of
     * them by one per call, not per unit of time.
     */
    int remaining;
    int elapsed;
    
    /**
     * Null until access is granted, and null again after doPluginClose; updateStatus does nothing
     * while it is null.
     */
    protected AntPlusVideoControllableDevicePcc pcc = null;
    /**
     * The handle from requestAccess, which doPluginClose closes when no pcc was granted.
     */
    protected PccReleaseHandle<AntPlusVideoControllableDevicePcc> releaseHandle = null;
 
    public SensorVideoControl(Context con) {
        super(con);
        InitVideoControl();
    }
    
    /**
     * The initial status is stopped, volume 0, unmuted, 0xffff remaining and 0 elapsed.
     */
    public void InitVideoControl() {
        setmWantPlugin(AntPlusManApplication.useVideoControlPlugin);

        if(ismUseingPlugin()) {
            initPlugin();
        }
    
        setmPeriod((short) 0x2000);
        setmType((short) 16);

        if (( AntPlusMan.logWriter !=  null) && (AntPlusManApplication.logVideoControl)) {
            debugWriter = AntPlusMan.logWriter;
        } else {
            debugWriter = null;
        }
    
        volume = 0;
        unmuted = true;
        remaining = 0xffff;
        elapsed =   0;
        deviceState =  VideoDeviceState.STOP;
    }
    
    @Override
    protected void doPluginClose() {
        // A granted pcc is released directly; otherwise the outstanding request is cancelled
        // through its handle.
        if(pcc!=null) {
            log.info("Ch({}) releaseAccess", channelNumber);
            pcc.releaseAccess();
        } else {
            if(releaseHandle!=null) {
                releaseHandle.close();
                releaseHandle=null;
            }
        }
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        pcc = null;
        pluginPcc = null;

    }

    @Override
    public CommandStatus onNewVideoCommand(long estTimestamp, EnumSet<EventFlag> eventFlags, int serialNumber, int sequenceNumber, AudioVideoCommandNumber command, int data) {
        log.info("VIDEO_CONTROL_EVENT sn :{} seq {} command :{} '{}' command data {}", serialNumber, sequenceNumber, command.getIntValue(), command, data);
        if (debugWriter != null) {
            debugWriter.format("CONTROL_VIDEO_PLUGIN,%s,%s,%s,%s,%s",serialNumber, sequenceNumber, command.getIntValue(), command, data);
            debugWriter.println();
        }
        // Every command is broadcast as its integer value, including commands that change no local
        // state.
        Intent intent = new Intent("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        intent.putExtra("command", command.getIntValue());
        intent.putExtra("bd_id", mDbId);
        mContext.sendBroadcast(intent);
        switch(command) {
            case MUTE_UNMUTE:
                // Each MUTE_UNMUTE toggles the flag, so two in a row restore the earlier state.
                unmuted=!unmuted;
                break;
            case STOP:
                deviceState = VideoDeviceState.STOP;
                break;
            case RECORD:
                deviceState = VideoDeviceState.RECORD;
                break;
            case VOLUME_UP:

                // Volume moves one step per command and is clamped to 0-100. At 100, for example,
                // another VOLUME_UP leaves it at 100.
                volume = volume+1;
                if (volume > 100) {
                    volume = 100;
                }
                break;
            case VOLUME_DOWN:

                volume = volume-1;
                if (volume < 0) {
                    volume = 0;
                }
                break;
            default:
                break;
        }
        updateStatus();
        // Returns PASS whatever the command was.
        return CommandStatus.PASS;
    }

    @Override
    protected void requestAccessToPcc() {
        log.info("requestAccessToPcc starting requestAccess for video control",getIntDevId());
        VideoDeviceCapabilities devCap = new VideoDeviceCapabilities();
        devCap.videoRecorderSupport=true;
        devCap.videoPlaybackSupport=true;
        // The sensor itself receives both the access result and the video commands. releaseHandle
        // keeps the pending request so that it can be closed before a pcc arrives.
        releaseHandle = AntPlusVideoControllableDevicePcc.requestAccess(mContext, this, this, this, devCap, 0);

    }
    
    public void updateStatus() {
        if(pcc!=null) {
            if(deviceState==VideoDeviceState.RECORD) {
                // Each status update while recording moves one count from remaining to elapsed.
                // Starting from 0xffff and 0, three updates while recording report 0xfffc and 3.
                remaining--;
                elapsed++;
            }
            pcc.updateVideoStatus(volume, unmuted, remaining, elapsed, deviceState);
        }
    }

    @Override
    public void onResultReceived(AntPlusVideoControllableDevicePcc pcc, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        int devId = -1;
        if(pcc!=null) {
            devId = pcc.getAntDeviceNumber();
        }
        log.info("CONTROL Video onResultReceived resultCode :{} initialDeviceState :{} DevId :{}", resultCode.name(), initialDeviceState.name(), devId,mUri);
        // Both references take the result even on failure, when pcc may be null.
        pluginPcc = pcc;
        this.pcc = pcc;
        if(resultCode==RequestAccessResult.SUCCESS) {
            // mDevId is set to 1 before setUriFromIds. When mUri already exists, setUriFromIds is
            // not called and the else branch runs. That branch loads the saved state, then
            // replaces mDevId with the plugin's device number and saves.
            mDevId = 1;
    
            if ((mUri == null)&&(!setUriFromIds())) {
                log.trace("failed to set uri from id 1.  Probably already good.");
            } else {
                LoadFromUri();
                log.info("CONTROL Video setting initial dev id to :{}", devId);
                mDevId = (short)devId;
    
                SaveToUri();
            }
        }
        doResultReceived(resultCode,initialDeviceState,devId);
        // Pushes the initial status once access has succeeded; with a null pcc it does nothing.
        updateStatus();
    }

    /**
     * Commands already arrive through onNewVideoCommand, which was registered in
     * requestAccessToPcc, so nothing is subscribed here.
     */
    @Override
    protected void doSubscribe() {
        log.debug("ch({}) CONTROL no need to subscribe to anything", channelNumber);
    }

}
