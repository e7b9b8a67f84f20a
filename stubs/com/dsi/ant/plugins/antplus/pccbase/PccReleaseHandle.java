// Stand-in for the ANT+ plugin SDK: handle of a pending plugin access request; it keeps the request and the app's receivers.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
    /** The latest access request made, for a test to read when the app drops the handle. */
    public static PccReleaseHandle<?> last;

    public final int antDeviceNumber;
    public final int searchProximityThreshold;
    public final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver;
    public final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;
    /** Further arguments of the request (event receivers, flags), in call order. */
    public final Object[] extras;
    public boolean closed;

    public PccReleaseHandle(int antDeviceNumber, int searchProximityThreshold, AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver, Object... extras) {
        this.antDeviceNumber = antDeviceNumber;
        this.searchProximityThreshold = searchProximityThreshold;
        this.resultReceiver = resultReceiver;
        this.stateReceiver = stateReceiver;
        this.extras = extras;
        last = this;
    }

    /**
     * Only sets a flag, unlike the plugin, which cancels the request.
     */
    public void close() {
        closed = true;
    }
}
