// Stand-in for the ANT radio SDK: channel id message (0x51); content is [channel, device number LSB, MSB, device type (bit 7 pairing), transmission type].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelIdMessage {
    private final ChannelId channelId;

    public ChannelIdMessage(AntMessageParcel messageParcel) {
        byte[] c = messageParcel.getMessageContent();
        channelId = new ChannelId((c[1] & 0xff) | ((c[2] & 0xff) << 8), c[3] & 0x7f, c[4] & 0xff, (c[3] & 0x80) != 0);
    }

    public ChannelId getChannelId() {
        return channelId;
    }
}
