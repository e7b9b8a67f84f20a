// Stand-in for the ANT radio SDK: one radio channel; it keeps the configuration, the event handler and the data it is given.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import java.util.ArrayList;
import java.util.List;

/**
 * Each command here only stores its argument, sets a flag or counts the call, and none ever throws
 * or sends anything to a radio. The SDK's channel passes commands to the ANT Radio Service, where
 * they can fail with AntCommandFailedException.
 */
public class AntChannel {
    /** The handler the app set; a test plays the radio by calling its onReceiveMessage. */
    public IAntChannelEventHandler eventHandler;
    public ChannelType channelType;
    public ChannelId channelId;
    public int period;
    public int rfFrequency;
    public LowPrioritySearchTimeout lowPrioritySearchTimeout;
    public HighPrioritySearchTimeout highPrioritySearchTimeout;
    public int proximityThreshold;
    public int searchPriority;
    public int eventBufferTime;
    public boolean open;
    public boolean released;
    public int channelIdRequests;
    /** Inclusion/exclusion list entries by index, then the configured list size and mode. */
    public final List<ChannelId> inclusionExclusionList = new ArrayList<ChannelId>();
    public int inclusionExclusionListSize;
    public boolean exclusionMode;
    /** Payloads sent as acknowledged data, in order. */
    public final List<byte[]> acknowledgedDataSent = new ArrayList<byte[]>();
    public byte[] broadcastData;

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        eventHandler = handler;
    }

    public void clearChannelEventHandler() throws RemoteException {
        eventHandler = null;
    }

    public void release() {
        released = true;
    }

    public void assign(ChannelType type) throws RemoteException, AntCommandFailedException {
        channelType = type;
    }

    public void unassign() throws RemoteException, AntCommandFailedException {
        channelType = null;
    }

    public void setChannelId(ChannelId id) throws RemoteException, AntCommandFailedException {
        channelId = id;
    }

    public void requestChannelId() throws RemoteException, AntCommandFailedException {
        channelIdRequests++;
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        this.period = period;
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
        rfFrequency = frequency;
    }

    public void setSearchTimeout(LowPrioritySearchTimeout low) throws RemoteException, AntCommandFailedException {
        lowPrioritySearchTimeout = low;
    }

    public void setSearchTimeout(LowPrioritySearchTimeout low, HighPrioritySearchTimeout high) throws RemoteException, AntCommandFailedException {
        lowPrioritySearchTimeout = low;
        highPrioritySearchTimeout = high;
    }

    public void setProximityThreshold(int threshold) throws RemoteException, AntCommandFailedException {
        proximityThreshold = threshold;
    }

    public void setSearchPriority(int priority) throws RemoteException, AntCommandFailedException, UnsupportedFeatureException {
        searchPriority = priority;
    }

    public void open() throws RemoteException, AntCommandFailedException {
        open = true;
    }

    public void close() throws RemoteException, AntCommandFailedException {
        open = false;
    }

    public EventBufferSettings getEventBufferSettings() throws RemoteException {
        return new EventBufferSettings(eventBufferTime);
    }

    public void disableEventBuffer() throws RemoteException, AntCommandFailedException {
        eventBufferTime = 0;
    }

    public void startSendAcknowledgedData(byte[] payload) throws RemoteException, AntCommandFailedException {
        acknowledgedDataSent.add(payload);
    }

    public void setBroadcastData(byte[] payload) throws RemoteException, AntCommandFailedException {
        broadcastData = payload;
    }

    public void addIdToInclusionExclusionList(ChannelId id, int listIndex) throws RemoteException, AntCommandFailedException {
        while (inclusionExclusionList.size() <= listIndex) {
            inclusionExclusionList.add(null);
        }
        inclusionExclusionList.set(listIndex, id);
    }

    public void configureInclusionExclusionList(int listSize, boolean isExclusion) throws RemoteException, AntCommandFailedException {
        inclusionExclusionListSize = listSize;
        exclusionMode = isExclusion;
    }
}
