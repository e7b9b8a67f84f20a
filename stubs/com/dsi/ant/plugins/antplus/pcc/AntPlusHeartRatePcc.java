// Stand-in for the ANT+ plugin SDK: heart rate monitor connection; factories keep the app's receivers, subscribe methods keep the event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Only stores what the app passes: factories build holders of their arguments and no event fires,
 * whereas the ANT+ plugin searches for the sensor and calls the receivers.
 */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    public IHeartRateDataReceiver heartRateDataReceiver;

    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusHeartRatePcc>(searchProximityThreshold, scanResultReceiver);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusHeartRatePcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime,
                DataState dataState);
    }

    public enum DataState {
    }
}
