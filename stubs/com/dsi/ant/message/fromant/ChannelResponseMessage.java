// Stand-in for the ANT radio SDK: channel response message (0x40); content is [channel, initiating message id, response code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelResponseMessage {
    private final ResponseCode responseCode;

    public ChannelResponseMessage(AntMessageParcel messageParcel) {
        responseCode = ResponseCode.create(messageParcel.getMessageContent()[2] & 0xff);
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
