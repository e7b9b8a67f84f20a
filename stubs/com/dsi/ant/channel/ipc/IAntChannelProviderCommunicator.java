// Stand-in for the ANT radio SDK: IPC side of the channel provider.
package com.dsi.ant.channel.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;

public interface IAntChannelProviderCommunicator {
    IAntChannelCommunicator acquireChannel(Context context, int predefinedNetwork, Capabilities capRequired, Capabilities capDesired,
            Bundle acquisitionParameters) throws RemoteException;

    IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapterInfo, int predefinedNetwork, Bundle acquisitionParameters)
            throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey, Capabilities capRequired, Capabilities capDesired,
            Bundle acquisitionParameters) throws RemoteException, UnsupportedFeatureException;

    IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapterInfo, NetworkKey networkKey,
            Bundle acquisitionParameters) throws RemoteException, UnsupportedFeatureException;

    int getNumChannelsAvailable(Capabilities capRequired) throws RemoteException;

    boolean isLegacyInterfaceInUse() throws RemoteException;
}
