// Stand-in for the ANT+ plugin SDK: flags delivered with every plugin event; none are used here.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
