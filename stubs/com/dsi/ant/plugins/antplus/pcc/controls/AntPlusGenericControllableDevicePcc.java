// Stand-in for the ANT+ plugin SDK: the app as a generic controllable device (remote control target); requestAccess keeps the app's receivers.
package com.dsi.ant.plugins.antplus.pcc.controls;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.GenericCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.EnumSet;

public class AntPlusGenericControllableDevicePcc extends AntPluginPcc {
    /** Receivers and command receiver are kept in the returned handle (extras[0] is the command receiver). */
    public static PccReleaseHandle<AntPlusGenericControllableDevicePcc> requestAccess(Context context,
            IPluginAccessResultReceiver<AntPlusGenericControllableDevicePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IGenericCommandReceiver genericCommandReceiver, int channelDeviceId) {
        // Reports no access result, unlike the plugin, which calls resultReceiver later.
        return new PccReleaseHandle<AntPlusGenericControllableDevicePcc>(channelDeviceId, 0, resultReceiver, stateReceiver, genericCommandReceiver);
    }

    public interface IGenericCommandReceiver {
        CommandStatus onNewGenericCommand(long estTimestamp, EnumSet<EventFlag> eventFlags, int serialNumber, int manufacturerID, int sequenceNumber,
                GenericCommandNumber commandNumber);
    }
}
