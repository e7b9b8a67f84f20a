// Stand-in for the ANT+ plugin SDK: generic control command numbers.
package com.dsi.ant.plugins.antplus.pcc.controls.defines;

public enum GenericCommandNumber {
    MENU_UP(0), MENU_DOWN(1), MENU_SELECT(2), MENU_BACK(3), HOME(4), START(32), STOP(33), RESET(34), LENGTH(35), LAP(36);

    private final int intValue;

    GenericCommandNumber(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
