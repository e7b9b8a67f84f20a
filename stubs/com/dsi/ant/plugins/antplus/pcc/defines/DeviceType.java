// Stand-in for the ANT+ plugin SDK: ANT+ device types with their device type numbers.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_POWER(11), CONTROLLABLE_DEVICE(16), FITNESS_EQUIPMENT(17), ENVIRONMENT(25), HEARTRATE(120), BIKE_SPDCAD(121), BIKE_CADENCE(122), BIKE_SPD(123),
    STRIDE_SDM(124);

    private final int intValue;

    DeviceType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
