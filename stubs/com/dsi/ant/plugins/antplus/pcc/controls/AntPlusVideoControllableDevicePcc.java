// Stand-in for the ANT+ plugin SDK: the app as a controllable video device; requestAccess keeps the app's receivers, status updates are recorded.
package com.dsi.ant.plugins.antplus.pcc.controls;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioVideoCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.VideoDeviceCapabilities;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.VideoDeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.EnumSet;

public class AntPlusVideoControllableDevicePcc extends AntPluginPcc {
    /** Receivers are kept in the returned handle (extras: the command receiver, then the capabilities). */
    public static PccReleaseHandle<AntPlusVideoControllableDevicePcc> requestAccess(Context context,
            IPluginAccessResultReceiver<AntPlusVideoControllableDevicePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IVideoCommandReceiver videoCommandReceiver, VideoDeviceCapabilities capabilities, int channelDeviceId) {
        // Reports no access result, unlike the plugin, which calls resultReceiver later.
        return new PccReleaseHandle<AntPlusVideoControllableDevicePcc>(channelDeviceId, 0, resultReceiver, stateReceiver, videoCommandReceiver, capabilities);
    }

    public void updateVideoStatus(int volume, boolean unmuted, int timeRemaining, int timeElapsed, VideoDeviceState deviceState) {
        request("updateVideoStatus", volume, unmuted, timeRemaining, timeElapsed, deviceState);
    }

    public interface IVideoCommandReceiver {
        CommandStatus onNewVideoCommand(long estTimestamp, EnumSet<EventFlag> eventFlags, int serialNumber, int sequenceNumber,
                AudioVideoCommandNumber commandNumber, int commandData);
    }
}
