// Stand-in for the ANT radio SDK: channel event message (0x40); content is [channel, 0x01, event code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage {
    private final EventCode eventCode;

    public ChannelEventMessage(AntMessageParcel messageParcel) {
        eventCode = EventCode.create(messageParcel.getMessageContent()[2] & 0xff);
    }

    public EventCode getEventCode() {
        return eventCode;
    }
}
