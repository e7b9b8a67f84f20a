// Stand-in for the ANT radio SDK: kinds of message a channel receives from the radio (broadcast 0x4E, acknowledged 0x4F, burst 0x50, channel event/response 0x40, channel id 0x51, version 0x3E, ...).
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_RESPONSE,
    CHANNEL_ID,
    CHANNEL_STATUS,
    ANT_VERSION,
    CAPABILITIES,
    SERIAL_NUMBER,
    OTHER
}
