// Stand-in for the ANT+ plugin SDK: a plugin scan for devices; it keeps the app's scan receiver and reports nothing by itself.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * No scan runs: neither scan receiver method is ever called, unlike the ANT+ plugin, which reports
 * found devices and a reason when the search stops.
 */
public class AsyncScanController<T extends AntPluginPcc> {
    public final int searchProximityThreshold;
    /** The app's scan receiver (IAsyncScanResultReceiver or IBikeSpdCadAsyncScanResultReceiver). */
    public final Object scanResultReceiver;
    /** Further arguments of the request (event receivers), in call order. */
    public final Object[] extras;
    public boolean closed;

    public AsyncScanController(int searchProximityThreshold, Object scanResultReceiver, Object... extras) {
        this.searchProximityThreshold = searchProximityThreshold;
        this.scanResultReceiver = scanResultReceiver;
        this.extras = extras;
    }

    public void closeScanController() {
        closed = true;
    }

    /**
     * Only builds a handle from the device number and the stored arguments; unlike the ANT+
     * plugin, nothing connects and resultReceiver is never called.
     */
    public PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo deviceToConnectTo, AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<T>(deviceToConnectTo.getAntDeviceNumber(), searchProximityThreshold, resultReceiver, stateReceiver, extras);
    }

    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final String deviceDisplayName;
        private final boolean alreadyConnected;
        private final boolean userPreferredDeviceForPlugin;
        private final boolean userRecognizedDevice;

        public AsyncScanResultDeviceInfo(int antDeviceNumber, String deviceDisplayName, boolean alreadyConnected, boolean userPreferredDeviceForPlugin,
                boolean userRecognizedDevice) {
            this.antDeviceNumber = antDeviceNumber;
            this.deviceDisplayName = deviceDisplayName;
            this.alreadyConnected = alreadyConnected;
            this.userPreferredDeviceForPlugin = userPreferredDeviceForPlugin;
            this.userRecognizedDevice = userRecognizedDevice;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }

        public boolean isUserPreferredDeviceForPlugin() {
            return userPreferredDeviceForPlugin;
        }

        public boolean isUserRecognizedDevice() {
            return userRecognizedDevice;
        }
    }

    public interface IAsyncScanResultReceiver {
        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);

        void onSearchStopped(RequestAccessResult reasonStopped);
    }
}
