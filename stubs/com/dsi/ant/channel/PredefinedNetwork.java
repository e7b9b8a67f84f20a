// Stand-in for the ANT radio SDK: networks a channel can be acquired on.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    ANT_PLUS
}
