// Stand-in for the ANT+ plugin SDK: state of the video device the app controls.
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

public enum VideoDeviceState {
    STOP, RECORD
}
