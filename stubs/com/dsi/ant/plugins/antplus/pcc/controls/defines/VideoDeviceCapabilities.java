// Stand-in for the ANT+ plugin SDK: capabilities the app announces as a controllable video device.
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

public class VideoDeviceCapabilities {
    public boolean videoRecorderSupport;
    public boolean videoPlaybackSupport;
}
