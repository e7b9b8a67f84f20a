// Stand-in for the ANT radio SDK: low priority search timeouts, raw value in 2.5 s steps as in the ANT protocol.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    TWELVE_AND_A_HALF_SECONDS(5),
    MAX(255);

    private final int rawValue;

    LowPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public int convertToMilliseconds() {
        return rawValue * 2500;
    }
}
