// Stand-in for the ANT radio SDK: receiver of the messages and events of one channel.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {
    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);
}
