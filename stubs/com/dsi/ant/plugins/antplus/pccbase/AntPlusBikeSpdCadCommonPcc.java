// Stand-in for the ANT+ plugin SDK: base of the bike speed and cadence Pccs; subscribe methods keep the app's receivers.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Subscribing only stores the receiver, and no battery event is ever sent, unlike the ANT+ plugin,
 * which calls it with data from the connected sensor.
 */
public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {
    public IBatteryStatusReceiver batteryStatusReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryStatusReceiver = receiver;
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus);
    }

    public interface IBikeSpdCadAsyncScanResultReceiver {
        void onSearchResult(BikeSpdCadAsyncScanResultDeviceInfo deviceFound);

        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    public static class BikeSpdCadAsyncScanResultDeviceInfo {
        public final AsyncScanController.AsyncScanResultDeviceInfo resultInfo;
        public final boolean isSpdAndCadComboSensor;

        public BikeSpdCadAsyncScanResultDeviceInfo(AsyncScanController.AsyncScanResultDeviceInfo resultInfo, boolean isSpdAndCadComboSensor) {
            this.resultInfo = resultInfo;
            this.isSpdAndCadComboSensor = isSpdAndCadComboSensor;
        }
    }
}
