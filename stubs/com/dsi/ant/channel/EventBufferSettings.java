// Stand-in for the ANT radio SDK: event buffering settings of a channel.
package com.dsi.ant.channel;

public class EventBufferSettings {
    private final int eventBufferTime;

    public EventBufferSettings(int eventBufferTime) {
        this.eventBufferTime = eventBufferTime;
    }

    public int getEventBufferTime() {
        return eventBufferTime;
    }
}
