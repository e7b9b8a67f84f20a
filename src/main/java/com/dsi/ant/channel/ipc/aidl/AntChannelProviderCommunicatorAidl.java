package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

import java.util.Iterator;

/**
 * AIDL communicator used for receiving channels from a
 * channel pool.
 */
public class AntChannelProviderCommunicatorAidl implements IAntChannelProviderCommunicator
{
    
    /**
     * The first version of Ant service that supports the use of handleMessage() for IPC 
     */
    private static final int HANDLE_MESSAGE_SUPPORTED_VERSION_CODE = 40400;
    
    /**
     * Key to int with version the caller is using
     */
    public static final String KEY_LIBRARY_VERSION_CODE = "com.dsi.channel.data.versioncode";
    
    /**
     * Key to Parcelable NetworkKey data object
     */
    public static final String KEY_NETWORK_KEY = "com.dsi.channel.data.networkkey";
    
    /**
     * Key to int with requested predefined network
     */
    public static final String KEY_PREDEFINED_NETWORK = "com.dsi.channel.data.predefinednetwork";

    /**
     * Key to Parcelable Capabilities data object
     */
    public static final String KEY_REQUIRED_CAPABILITIES = "com.dsi.channel.data.requiredcapabilities";

    /**
     *  Key to Parcelable Capabilities data object
     */
    public static final String KEY_DESIRED_CAPABILITIES = "com.dsi.channel.data.desiredcapabilities";
    
    /**
     * Key to AdapterInfo data object
     */
    public static final String KEY_DESIRED_ADAPTER = "com.dsi.channel.data.adapterinfo";
    

    /**
     * Enum containing the 'what' field of messages that can be sent over IPC with ANTIpcResult
     */
    enum AntIpcCommunicatorMessageWhat
    {
        /**
         * Sent to the service as Message.what, so each raw value must stay fixed once released;
         * UNKNOWN is the fallback for unmatched values and is not meant to be sent.
         */
        UNKNOWN(-1),
        ACQUIRE_CHANNEL_PRIVATE_NETWORK(1),
        ACQUIRE_CHANNEL_PREDEFINED_NETWORK(2),
        ACQUIRE_CHANNEL_FROM_ADAPTER_PREDEFINED_NETWORK(3),
        ACQUIRE_CHANNEL_FROM_ADAPTER_PRIVATE_NETWORK(4);
        
        /**
         * An array containing all members so the values() function
         * doesn't have to be used
         */
        private static final AntIpcCommunicatorMessageWhat[] sValues = AntIpcCommunicatorMessageWhat
                .values();
        /**
         * The raw value sent over IPC 
         */
        private final int mRawValue;
           
        /**
         * Private Constructor
         * 
         * @param rawInt Integer value associated with this message
         */
        AntIpcCommunicatorMessageWhat(int rawInt)
        {
            mRawValue = rawInt;
        }
            
        /**
         * Checks if the passed in integer value represents this message
         * 
         * @param candidate Integer value received over IPC
         * 
         * @return True if value matches this message, false otherwise
         */
        private boolean equals(int candidate)
        {
            // Compares the raw IPC integer only, so the service's code must use the same numbers
            // as this enum.
            return candidate == mRawValue;
        }
            
        /**
         * Gets the raw integer value represented by this value
         * 
         * @return Raw integer representation of this message to be sent over IPC
         */
        int getRawValue()
        {
            return mRawValue;
        }
        
        /**
         * Gets the AntIpcCommunicatorMessageWhat represented by the passed in raw value
         * 
         * @param rawValue Value sent over IPC
         * 
         * @return matching AntIpcCommunicatorMessageWhat or UNKNOWN if match not found
         */
        static AntIpcCommunicatorMessageWhat createFromRawValue(int rawValue)
        {
            // A linear scan over five entries; cached sValues avoids the array copy that values()
            // makes on every call.
            for(int i = 0; i < sValues.length; ++i)
            {
                if(sValues[i].equals(rawValue))
                {
                    return sValues[i];
                }
            }
            // Any integer with no matching entry, for example 7, maps to UNKNOWN rather than
            // throwing.
            return UNKNOWN;
        }
    }
    
    /**
     * The interface to the channel pool 
     */
    private IAntChannelProviderAidl mIAntChannelProviderAidl;

    /**
     * Constructor
     * 
     * @param serviceBinder   Binder used to communicate through the channel pool
     */
    public AntChannelProviderCommunicatorAidl(IBinder serviceBinder)
    {
        // asInterface returns null for a null binder or one that isn't this AIDL interface, which
        // is caught by the check below.
        mIAntChannelProviderAidl = IAntChannelProviderAidl.Stub.asInterface(serviceBinder);
        
        if (mIAntChannelProviderAidl == null)
        {
            throw new IllegalArgumentException("The given service does not seem to be an ANT channel pool which communicates over AIDL.");
        }
    }

    /**
     * Sends a message over IPC using an AntIPCResult
     * @param msg         message to send over IPC
     * @param params      additional parameters sent along with the message
     * @return result data from service after it's done processing
     * @throws RemoteException if the remote call fails
     */
    private AntIpcResult sendIPCMessage(Message msg, Bundle params) throws RemoteException
    {
        // The message is recycled even though the service returns a result, so callers must not
        // touch msg after this call; if handleMessage throws, the message is not recycled.
        AntIpcResult result = mIAntChannelProviderAidl.handleMessage(msg, params);
        // recycle the msg immediately after it's used
        msg.recycle();
        
        return result;
    }
    
    @Override
    public IAntChannelCommunicator acquireChannel(Context context, int predefinedNetwork,
            Capabilities capRequired, Capabilities capDesired, Bundle acquisitionParameters) throws RemoteException
    {
        IAntChannelAidl channelAidl;
        
        int serviceVersionCode = AntService.getVersionCode(context);
        // Services at version 40400 or later accept the generic handleMessage path; older ones
        // only have the direct acquireChannel method.
        if (serviceVersionCode >= HANDLE_MESSAGE_SUPPORTED_VERSION_CODE) {

            Message msg = Message.obtain();
            // The request details travel in the message's data bundle, while acquisitionParameters
            // goes as the separate params argument.
            msg.what = AntIpcCommunicatorMessageWhat.ACQUIRE_CHANNEL_PREDEFINED_NETWORK.getRawValue();
            // version of com.dsi.ant.channel.ipc
            int versionCode = 41000;
            Bundle b = new Bundle();
            // Tells the service which library version built this bundle, so it can interpret the
            // keys that follow.
            b.putInt(KEY_LIBRARY_VERSION_CODE, versionCode);
            b.putInt(KEY_PREDEFINED_NETWORK, predefinedNetwork);
            b.putParcelable(KEY_REQUIRED_CAPABILITIES, capRequired);
            b.putParcelable(KEY_DESIRED_CAPABILITIES, capDesired);
            msg.setData(b);
            
            // The channel binder comes back in the result's binder list rather than as a direct
            // return value.
            AntIpcResult result = sendIPCMessage(msg, acquisitionParameters);
            // Use binder from the result and return IAntChannelCommunicator
            Iterator<IBinder> iter = result.getBindersReturned().iterator();
            // Only the first binder is used; an empty list means no channel was acquired and null
            // is returned.
            if (iter.hasNext())
            {
                channelAidl = IAntChannelAidl.Stub.asInterface(iter.next());
            }
            else
            {
                channelAidl = null;
            }
            
        } else {
            //If the service is not of sufficient version just use the method directly
            channelAidl = mIAntChannelProviderAidl.acquireChannel(predefinedNetwork, capRequired, capDesired, acquisitionParameters);
        }

        // Callers get null, not an exception, when the pool had no channel to give.
        return (channelAidl != null) ? new AntChannelCommunicatorAidl(channelAidl) : null;
    }
    
    @Override
    public IAntChannelCommunicator acquireChannelFromAdapter(Context context, AdapterInfo adapterInfo, int predefinedNetwork, Bundle acquisitionParameters)
            throws RemoteException, UnsupportedFeatureException
    {
        // Adapter-specific acquisition depends on a service-level feature check rather than on the
        // version code.
        if (!AntService.hasAdapterProviderSupport()) throw new UnsupportedFeatureException("Adapter provider feature is not supported on installed version of ANT Radio Service");
        
        Message msg = Message.obtain();
        // No capability keys are sent on this path; the adapter is named through
        // KEY_DESIRED_ADAPTER instead.
        msg.what = AntIpcCommunicatorMessageWhat.ACQUIRE_CHANNEL_FROM_ADAPTER_PREDEFINED_NETWORK.getRawValue();
        // version of com.dsi.ant.channel.ipc
        int versionCode = 41000;
        Bundle b = new Bundle();
        b.putInt(KEY_LIBRARY_VERSION_CODE, versionCode);
        b.putInt(KEY_PREDEFINED_NETWORK, predefinedNetwork);
        b.putParcelable(KEY_DESIRED_ADAPTER, adapterInfo);
        msg.setData(b);
        
        return acquireChannelFromAdapter(msg, acquisitionParameters);
    }

    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey,
            Capabilities capRequired, Capabilities capDesired, Bundle acquisitionParameters)
            throws RemoteException, UnsupportedFeatureException
    {
        // The private network path only exists through handleMessage, so older services are
        // rejected up front instead of falling back.
        if (AntService.getVersionCode(context) < HANDLE_MESSAGE_SUPPORTED_VERSION_CODE) throw new UnsupportedFeatureException("Private Network feature is not supported on installed version of ANT Radio Service");
        
        Message msg = Message.obtain();
        msg.what = AntIpcCommunicatorMessageWhat.ACQUIRE_CHANNEL_PRIVATE_NETWORK.getRawValue();
        // version of com.dsi.ant.channel.ipc
        int versionCode = 41000;
        Bundle b = new Bundle();
        b.putInt(KEY_LIBRARY_VERSION_CODE, versionCode);
        // The NetworkKey replaces KEY_PREDEFINED_NETWORK on this path; the service picks the
        // network from whichever key is present.
        b.putParcelable(KEY_NETWORK_KEY, networkKey);
        b.putParcelable(KEY_REQUIRED_CAPABILITIES, capRequired);
        b.putParcelable(KEY_DESIRED_CAPABILITIES, capDesired);
        msg.setData(b);
        
        // As with predefined networks, the first returned binder, if any, becomes the channel.
        AntIpcResult result = sendIPCMessage(msg, acquisitionParameters);
        // Use binder from the result and return IAntChannelCommunicator
        
        IAntChannelAidl channelAidl;
        Iterator<IBinder> iter = result.getBindersReturned().iterator();
        if (iter.hasNext())
        {
            channelAidl = IAntChannelAidl.Stub.asInterface(iter.next());
        }
        else
        {
            channelAidl = null;
        }

        return (channelAidl != null) ? new AntChannelCommunicatorAidl(channelAidl) : null;
    }
    
    @Override
    public IAntChannelCommunicator acquireChannelOnPrivateNetworkFromAdapter(Context context, AdapterInfo adapterInfo,
            NetworkKey networkKey, Bundle acquisitionParameters)
            throws RemoteException, UnsupportedFeatureException
    {
        if (!AntService.hasAdapterProviderSupport()) throw new UnsupportedFeatureException("Adapter provider feature is not supported on installed version of ANT Radio Service");
        
        Message msg = Message.obtain();
        // Combines the adapter key with the network key; no capabilities are sent on this path.
        msg.what = AntIpcCommunicatorMessageWhat.ACQUIRE_CHANNEL_FROM_ADAPTER_PRIVATE_NETWORK.getRawValue();
        // version of com.dsi.ant.channel.ipc
        int versionCode = 41000;
        Bundle b = new Bundle();
        b.putInt(KEY_LIBRARY_VERSION_CODE, versionCode);
        b.putParcelable(KEY_NETWORK_KEY, networkKey);
        b.putParcelable(KEY_DESIRED_ADAPTER, adapterInfo);
        msg.setData(b);
        
        return acquireChannelFromAdapter(msg, acquisitionParameters);
    }

    /**
     * Common method for sending IPC messages related to acquiring channels from a specified adapter
     * @param msg         message to send over IPC
     * @param acquisitionParameters additional parameters sent along with the message
     * @return a channel communicator from the result
     * @throws RemoteException if the remote call fails
     */
    private IAntChannelCommunicator acquireChannelFromAdapter(Message msg, Bundle acquisitionParameters) throws RemoteException
    {
        IAntChannelAidl channelAidl;
        // This calls handleMessage directly rather than sendIPCMessage, so msg is not recycled
        // here.
        AntIpcResult result = mIAntChannelProviderAidl.handleMessage(msg, acquisitionParameters);
        
        // Use binder from the result and return IAntChannelCommunicator
        Iterator<IBinder> iter = result.getBindersReturned().iterator();
        // An empty binder list yields null, the same as the other acquisition paths.
        if (iter.hasNext())
        {
            channelAidl = IAntChannelAidl.Stub.asInterface(iter.next());
        }
        else
        {
            channelAidl = null;
        }

        return (channelAidl != null) ? new AntChannelCommunicatorAidl(channelAidl) : null;
    }
    
    @Override
    public int getNumChannelsAvailable(Capabilities capRequired) throws RemoteException
    {
        return mIAntChannelProviderAidl.getNumChannelsAvailable(capRequired);
    }

    @Override
    public boolean isLegacyInterfaceInUse() throws RemoteException
    {
        return mIAntChannelProviderAidl.isLegacyInterfaceInUse();
    }
}
