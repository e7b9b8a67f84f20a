// Stand-in for the ANT+ plugin SDK: result of a command sent to a device through the plugin.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS, FAIL_DEVICE_COMMUNICATION_FAILURE
}
