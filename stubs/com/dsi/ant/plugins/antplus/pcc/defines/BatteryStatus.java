// Stand-in for the ANT+ plugin SDK: battery status a device reports.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus {
    NEW, GOOD, OK, LOW, CRITICAL
}
