// Stand-in for the ANT radio SDK: channel response codes, raw values as in the ANT protocol.
package com.dsi.ant.message;

public enum ResponseCode {
    RESPONSE_NO_ERROR(0x00),
    UNKNOWN(-1);

    private final int rawValue;

    ResponseCode(int rawValue) {
        this.rawValue = rawValue;
    }

    /** The response with this raw code, UNKNOWN for any other. */
    public static ResponseCode create(int rawValue) {
        return (rawValue == RESPONSE_NO_ERROR.rawValue) ? RESPONSE_NO_ERROR : UNKNOWN;
    }
}
