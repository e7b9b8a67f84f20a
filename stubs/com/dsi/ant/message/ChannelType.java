// Stand-in for the ANT radio SDK: channel types a channel can be assigned as.
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_SLAVE
}
