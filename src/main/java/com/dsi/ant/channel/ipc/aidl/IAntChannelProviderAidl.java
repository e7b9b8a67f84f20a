/*
 * Defines a binder interface for a channel provider with five remote calls, and the two halves
 * that carry those calls between processes. On the service side, Stub.onTransact takes the
 * transaction code, reads the arguments from the data Parcel, calls the abstract method that a
 * subclass implements, and writes the result to the reply. On the client side, Proxy writes the
 * arguments in the same order, calls transact with the matching code, and reads the reply back.
 * Each nullable Parcelable is sent as an int presence flag followed by its contents. Each Bundle
 * argument works as an out-parameter: the Stub creates an empty one, the implementation fills it,
 * and it is copied into the caller's Bundle.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;

public interface IAntChannelProviderAidl extends IInterface {

  /**
   * Service-side base class; a concrete subclass supplies the five interface methods, and
   * onTransact routes incoming calls to them.
   */
  public abstract static class Stub extends Binder implements IAntChannelProviderAidl {
    private static final String DESCRIPTOR =
        "com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl";
    /**
     * Stub and Proxy must agree on these codes; if one value changes, a peer that uses the other
     * value reaches the wrong case or none.
     */
    static final int TRANSACTION_acquireChannel = 1;
    static final int TRANSACTION_acquireChannelKey = 2;
    static final int TRANSACTION_getNumChannelsAvailable = 3;
    static final int TRANSACTION_isLegacyInterfaceInUse = 4;
    static final int TRANSACTION_handleMessage = 5;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface return it
      // directly to callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IAntChannelProviderAidl asInterface(IBinder obj) {
      if (obj == null)
        return null;

      // A non-null result means the binder lives in this process, so calls skip parceling;
      // otherwise each call goes through a Proxy. A null binder yields null.
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local != null && local instanceof IAntChannelProviderAidl)
        return ((IAntChannelProviderAidl)local);
      else
        return new IAntChannelProviderAidl.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        // Answers the framework's descriptor query with the same string that writeInterfaceToken
        // puts in each request.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_acquireChannel:
          // Rejects a request whose interface token does not match DESCRIPTOR, before any argument
          // is read.
          data.enforceInterface(DESCRIPTOR);

          // Reads must follow the Proxy's write order: network, required flag and value, then
          // optional flag and value.
          int predefinedNetwork = data.readInt();
          Capabilities requiredCapabilities = null;
          if (data.readInt() != 0)
            requiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
          Capabilities optionalCapabilities = null;
          if (data.readInt() != 0)
            optionalCapabilities = Capabilities.CREATOR.createFromParcel(data);
          // The caller's Bundle contents are never sent; the implementation fills this new, empty
          // Bundle and it is written back below.
          Bundle channelBundle = new Bundle();
          IAntChannelAidl channel =
              acquireChannel(predefinedNetwork, requiredCapabilities, optionalCapabilities, channelBundle);

          reply.writeNoException();
          // A null channel goes out as a null binder, and the Proxy's asInterface turns it back
          // into null.
          reply.writeStrongBinder(
              (channel != null) ? channel.asBinder() : null);
          // The flag is always 1, so the Proxy always reads the Bundle into the caller's object.
          reply.writeInt(1);
          channelBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_acquireChannelKey:
          data.enforceInterface(DESCRIPTOR);

          // createByteArray returns null when the Proxy was given a null array, because
          // writeByteArray then writes a length of -1.
          byte[] keyData = data.createByteArray();
          Capabilities keyRequiredCapabilities = null;
          if (data.readInt() != 0)
            keyRequiredCapabilities = Capabilities.CREATOR.createFromParcel(data);
          Capabilities keyOptionalCapabilities = null;
          if (data.readInt() != 0)
            keyOptionalCapabilities = Capabilities.CREATOR.createFromParcel(data);
          Bundle keyBundle = new Bundle();
          IAntChannelAidl keyChannel =
              acquireChannelKey(keyData, keyRequiredCapabilities, keyOptionalCapabilities, keyBundle);

          reply.writeNoException();
          reply.writeStrongBinder(
              (keyChannel != null) ? keyChannel.asBinder() : null);
          reply.writeInt(1);
          keyBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_getNumChannelsAvailable:
          data.enforceInterface(DESCRIPTOR);

          // With flag 0, a null capabilities argument reaches the implementation as null.
          Capabilities capabilities = null;
          if (data.readInt() != 0)
            capabilities = Capabilities.CREATOR.createFromParcel(data);
          int available =
              getNumChannelsAvailable(capabilities);

          reply.writeNoException();
          reply.writeInt(available);
          return true;
        case TRANSACTION_isLegacyInterfaceInUse:
          data.enforceInterface(DESCRIPTOR);

          boolean legacyInUse = isLegacyInterfaceInUse();

          reply.writeNoException();
          // The boolean travels as 1 or 0; the Proxy treats any nonzero value as true.
          reply.writeInt(legacyInUse ? 1 : 0);
          return true;
        case TRANSACTION_handleMessage:
          data.enforceInterface(DESCRIPTOR);

          Message msg = null;
          if (data.readInt() != 0)
            msg = Message.CREATOR.createFromParcel(data);
          Bundle msgBundle = new Bundle();
          AntIpcResult result = handleMessage(msg, msgBundle);

          reply.writeNoException();
          // Flag 0 stands for a null result; the Proxy then returns null without reading an
          // AntIpcResult.
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          msgBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
      }
      // Codes that no case matches fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side wrapper for a remote binder. Every method obtains two Parcels, writes the token
     * and arguments, calls transact, rethrows any remote exception, reads the results in the
     * Stub's write order, and recycles both Parcels in finally.
     */
    private static class Proxy implements IAntChannelProviderAidl {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder, so the proxy can be passed on or unwrapped again by
        // asInterface.
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public IAntChannelAidl acquireChannel(int predefinedNetwork, Capabilities requiredCapabilities,
          Capabilities optionalCapabilities, Bundle channelBundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          data.writeInt(predefinedNetwork);
          if (requiredCapabilities != null) {
            data.writeInt(1);
            requiredCapabilities.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (optionalCapabilities != null) {
            data.writeInt(1);
            optionalCapabilities.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 makes this a two-way call that blocks until the Stub has written the reply.
          mRemote.transact(Stub.TRANSACTION_acquireChannel, data, reply, 0);
          // Rethrows an exception the service wrote into the reply; after writeNoException,
          // reading moves on to the results.
          reply.readException();
          // Wraps the returned binder as a channel interface; a null binder gives a null channel.
          IAntChannelAidl channel = IAntChannelAidl.Stub.asInterface(reply.readStrongBinder());
          if (reply.readInt() != 0) {
            // Loads the service's values into the caller's Bundle, so channelBundle must not be
            // null.
            channelBundle.readFromParcel(reply);
          }
          return channel;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public IAntChannelAidl acquireChannelKey(byte[] keyData, Capabilities requiredCapabilities, Capabilities optionalCapabilities,
          Bundle keyBundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          // A null keyData is written as length -1 and arrives at the Stub as null.
          data.writeByteArray(keyData);
          if (requiredCapabilities != null) {
            data.writeInt(1);
            requiredCapabilities.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (optionalCapabilities != null) {
            data.writeInt(1);
            optionalCapabilities.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_acquireChannelKey, data, reply, 0);
          reply.readException();
          IAntChannelAidl channel = IAntChannelAidl.Stub.asInterface(reply.readStrongBinder());
          // The Stub always writes 1 here, so keyBundle is always read and must not be null.
          if (reply.readInt() != 0) {
            keyBundle.readFromParcel(reply);
          }
          return channel;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getNumChannelsAvailable(Capabilities capabilities) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          if (capabilities != null) {
            data.writeInt(1);
            capabilities.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_getNumChannelsAvailable, data, reply, 0);
          reply.readException();
          // Reads the single int that the Stub wrote after writeNoException.
          return reply.readInt(); // available
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean isLegacyInterfaceInUse() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          mRemote.transact(Stub.TRANSACTION_isLegacyInterfaceInUse, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0; // legacy flag
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public AntIpcResult handleMessage(Message msg, Bundle msgBundle)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          if (msg != null) {
            data.writeInt(1);
            msg.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_handleMessage, data, reply, 0);
          reply.readException();
          // For a non-null result, the reply reads as the no-exception header, 1, the result's
          // fields, 1, then the Bundle. With a null result, the first flag is 0 and the Bundle
          // follows at once.
          AntIpcResult result =
              (reply.readInt() != 0) ? AntIpcResult.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            msgBundle.readFromParcel(reply);
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Returns a channel binder interface, which may be null; channelBundle receives values from the
   * service on return.
   */
  public IAntChannelAidl acquireChannel(int predefinedNetwork, Capabilities requiredCapabilities,
      Capabilities optionalCapabilities, Bundle channelBundle) throws RemoteException;

  public IAntChannelAidl acquireChannelKey(byte[] keyData, Capabilities requiredCapabilities, Capabilities optionalCapabilities,
      Bundle keyBundle) throws RemoteException;

  /**
   * A null capabilities argument is passed through to the service as null.
   */
  public int getNumChannelsAvailable(Capabilities capabilities) throws RemoteException;

  public boolean isLegacyInterfaceInUse() throws RemoteException;

  public AntIpcResult handleMessage(Message msg, Bundle msgBundle) throws RemoteException;
}
