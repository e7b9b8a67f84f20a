// Stand-in for the ANT+ plugin SDK: status the app returns for a control command.
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

public enum CommandStatus {
    PASS
}
