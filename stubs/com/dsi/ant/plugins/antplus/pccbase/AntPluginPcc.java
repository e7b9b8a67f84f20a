// Stand-in for the ANT+ plugin SDK: base of every plugin connection (Pcc); it keeps what the app subscribes and sends.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;

public abstract class AntPluginPcc {
    /** Device number of the connected device, set by a test. */
    public int antDeviceNumber;
    public boolean released;
    /** Requests the app sent through this connection, each as {method name, arguments...}. */
    public final List<Object[]> requests = new ArrayList<Object[]>();

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public void releaseAccess() {
        // Only sets a flag, unlike the plugin, which closes the connection.
        released = true;
    }

    /** Records a request; the plugin accepts every request. */
    protected boolean request(Object... nameAndArguments) {
        requests.add(nameAndArguments);
        return true;
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }
}
