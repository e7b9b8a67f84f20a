// Stand-in for the ANT+ plugin SDK: state of a plugin-connected device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, UNRECOGNIZED
}
