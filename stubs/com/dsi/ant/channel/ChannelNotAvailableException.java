// Stand-in for the ANT radio SDK: checked exception of the channel API.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {
}
