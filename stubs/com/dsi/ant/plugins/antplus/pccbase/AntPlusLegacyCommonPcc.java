// Stand-in for the ANT+ plugin SDK: base of the Pccs with the legacy common pages; subscribe methods keep the app's receivers.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Subscribing only stores the receiver; no event is ever raised, while the ANT+ plugin calls it as
 * the device sends these pages.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public ICumulativeOperatingTimeReceiver cumulativeOperatingTimeReceiver;
    public IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;
    public IVersionAndModelReceiver versionAndModelReceiver;

    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver) {
        cumulativeOperatingTimeReceiver = receiver;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        manufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        versionAndModelReceiver = receiver;
    }

    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }
}
