// Stand-in for the ANT radio SDK: broadcast data message (0x4E); content is the channel number then the 8 data bytes.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

public class BroadcastDataMessage {
    private final byte[] payload;

    public BroadcastDataMessage(AntMessageParcel messageParcel) {
        payload = Arrays.copyOfRange(messageParcel.getMessageContent(), 1, 9);
    }

    public byte[] getPayload() {
        return payload;
    }
}
