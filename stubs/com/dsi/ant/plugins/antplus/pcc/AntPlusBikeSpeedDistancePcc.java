// Stand-in for the ANT+ plugin SDK: bike speed sensor connection; factories keep the app's receivers, subscribe methods keep the event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {
    public IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;

    public static AsyncScanController<AntPlusBikeSpeedDistancePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            IBikeSpdCadAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusBikeSpeedDistancePcc>(searchProximityThreshold, scanResultReceiver);
    }

    /**
     * The context is ignored in this stub, while the ANT+ plugin SDK uses it to reach the plugin
     * service before it answers through resultReceiver.
     */
    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusBikeSpeedDistancePcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver, isSpdCadCombinedSensor);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawSpeedAndDistanceDataReceiver = receiver;
    }

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }
}
