// Stand-in for the ANT radio SDK: channel communicator over an IAntChannelAidl.
package com.dsi.ant.channel.ipc.aidl;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;

public class AntChannelCommunicatorAidl implements IAntChannelCommunicator {
    private final IAntChannelAidl channel;

    public AntChannelCommunicatorAidl(IAntChannelAidl channel) {
        this.channel = channel;
    }
}
