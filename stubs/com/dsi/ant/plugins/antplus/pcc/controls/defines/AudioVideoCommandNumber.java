// Stand-in for the ANT+ plugin SDK: audio/video control command numbers.
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

public enum AudioVideoCommandNumber {
    STOP(2), VOLUME_UP(3), VOLUME_DOWN(4), MUTE_UNMUTE(5), RECORD(18);

    private final int intValue;

    AudioVideoCommandNumber(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
