// Stand-in for the ANT radio SDK: channel id (device number, device type, transmission type, pairing bit).
package com.dsi.ant.message;

public class ChannelId {
    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;
    private final boolean pair;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType, boolean pair) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
        this.pair = pair;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    @Override
    public String toString() {
        return "ChannelId [deviceNumber=" + deviceNumber + ", deviceType=" + deviceType + ", transmissionType=" + transmissionType + ", pair=" + pair + "]";
    }
}
