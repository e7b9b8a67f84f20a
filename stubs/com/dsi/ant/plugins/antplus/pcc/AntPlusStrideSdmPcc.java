// Stand-in for the ANT+ plugin SDK: stride-based speed and distance monitor (foot pod) connection; factories keep the app's receivers, subscribe methods keep the event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Holds receivers without delivering data: each subscribe method only overwrites its field and the
 * factories return holders of their arguments, whereas the ANT+ plugin scans, connects and then
 * calls the subscribed receivers with decoded device data.
 */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {
    public IDistanceReceiver distanceReceiver;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;
    public IStrideCountReceiver strideCountReceiver;
    public IInstantaneousSpeedReceiver instantaneousSpeedReceiver;

    public static AsyncScanController<AntPlusStrideSdmPcc> requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return new AsyncScanController<AntPlusStrideSdmPcc>(searchProximityThreshold, scanResultReceiver);
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<AntPlusStrideSdmPcc>(antDeviceNumber, searchProximityThreshold, resultReceiver, stateReceiver);
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideCountReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        instantaneousSpeedReceiver = receiver;
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal distance);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }
}
