// Stand-in for the ANT+ plugin SDK: environment (temperature) sensor connection; factories keep the app's receivers, subscribe methods keep the event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusEnvironmentPcc extends AntPlusCommonPcc {
    public ITemperatureDataReceiver temperatureDataReceiver;

    public static AsyncScanController<AntPlusEnvironmentPcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusEnvironmentPcc>(searchProximityThreshold, scanResultReceiver);
    }

    public static PccReleaseHandle<AntPlusEnvironmentPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusEnvironmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusEnvironmentPcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver);
    }

    /**
     * Only keeps the receiver in a public field here, whereas the plugin SDK registers it and
     * calls it with each new temperature page.
     */
    public void subscribeTemperatureDataEvent(ITemperatureDataReceiver receiver) {
        temperatureDataReceiver = receiver;
    }

    public interface ITemperatureDataReceiver {
        void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature, long eventCount,
                BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }
}
