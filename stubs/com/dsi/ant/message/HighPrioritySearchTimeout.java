// Stand-in for the ANT radio SDK: high priority search timeouts.
package com.dsi.ant.message;

public enum HighPrioritySearchTimeout {
    DISABLED
}
