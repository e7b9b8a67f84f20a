// Stand-in for the ANT radio SDK: channel provider of the ANT Radio Service; hands out unconfigured channels.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class AntChannelProvider {
    /** Channels handed out so far, oldest first. */
    public final List<AntChannel> channels = new ArrayList<AntChannel>();

    public AntChannel acquireChannel(Context context, PredefinedNetwork network) throws ChannelNotAvailableException, RemoteException {
        AntChannel channel = new AntChannel();
        channels.add(channel);
        return channel;
    }

    public int getNumChannelsAvailable() throws RemoteException {
        // This is always 8 here, however many channels have been acquired, unlike the real
        // provider.
        return 8;
    }

    public boolean isLegacyInterfaceInUse() throws RemoteException {
        return false;
    }
}
