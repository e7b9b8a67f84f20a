// Stand-in for the ANT radio SDK: IPC side of one acquired channel.
package com.dsi.ant.channel.ipc;

public interface IAntChannelCommunicator {
}
