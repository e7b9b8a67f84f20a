// Stand-in for the ANT+ plugin SDK: bike cadence sensor connection; factories keep the app's receivers, subscribe methods keep the event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    public IRawCadenceDataReceiver rawCadenceDataReceiver;

    public static AsyncScanController<AntPlusBikeCadencePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            IBikeSpdCadAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusBikeCadencePcc>(searchProximityThreshold, scanResultReceiver);
    }

    /**
     * The context is ignored in this stub, while the ANT+ plugin SDK uses it to reach the plugin
     * service before it answers through resultReceiver.
     */
    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusBikeCadencePcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver, isSpdCadCombinedSensor);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawCadenceDataReceiver = receiver;
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }
}
