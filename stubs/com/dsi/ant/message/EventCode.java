// Stand-in for the ANT radio SDK: channel event codes, raw values as in the ANT protocol.
package com.dsi.ant.message;

public enum EventCode {
    RX_SEARCH_TIMEOUT(0x01),
    RX_FAIL(0x02),
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    CHANNEL_COLLISION(0x09),
    TRANSFER_TX_START(0x0A),
    UNKNOWN(-1);

    private final int rawValue;

    EventCode(int rawValue) {
        this.rawValue = rawValue;
    }

    /** The event with this raw code, UNKNOWN for any other. */
    public static EventCode create(int rawValue) {
        for (EventCode code : values()) {
            if (code.rawValue == rawValue) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
