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

/**
 * Binder contract for the channel provider. Each method is one synchronous transaction, so the
 * Stub and Proxy below must write and read their fields in exactly the same order.
 */
public interface IAntChannelProviderAidl extends IInterface {

  public abstract static class Stub extends Binder implements IAntChannelProviderAidl {
    private static final String DESCRIPTOR =
        "com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl";
    /**
     * These codes are part of the wire format shared by both processes. Renumbering one breaks any
     * peer built with the old value.
     */
    static final int TRANSACTION_acquireChannel = 1;
    static final int TRANSACTION_acquireChannelKey = 2;
    static final int TRANSACTION_getNumChannelsAvailable = 3;
    static final int TRANSACTION_isLegacyInterfaceInUse = 4;
    static final int TRANSACTION_handleMessage = 5;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. In the same process the local Stub is returned directly, so
     * calls skip parceling and out Bundles are filled in place by the implementation.
     */
    public static IAntChannelProviderAidl asInterface(IBinder objectIn) {
      if (objectIn == null)
        return null;

      IInterface interfaceIn = objectIn.queryLocalInterface(DESCRIPTOR);
      if (interfaceIn != null && interfaceIn instanceof IAntChannelProviderAidl)
        return ((IAntChannelProviderAidl)interfaceIn);
      else
        return new IAntChannelProviderAidl.Stub.Proxy(objectIn);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel dataIn, Parcel reply, int arg3)
        throws RemoteException {
      switch (code) {
        // Lets a remote caller ask which interface this binder implements.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_acquireChannel:
          // Rejects a call whose leading interface token does not match DESCRIPTOR.
          dataIn.enforceInterface(DESCRIPTOR);

          // Reads must follow the Proxy's write order: count, required flag and value, then
          // optional flag and value.
          int numIn = dataIn.readInt();
          Capabilities reqIn = null;
          // Each nullable argument is preceded by an int flag: 0 means null, anything else means a
          // Capabilities follows.
          if (dataIn.readInt() != 0)
            reqIn = Capabilities.CREATOR.createFromParcel(dataIn);
          Capabilities optIn = null;
          if (dataIn.readInt() != 0)
            optIn = Capabilities.CREATOR.createFromParcel(dataIn);
          // The Bundle is an out parameter. The caller's contents are never sent; the
          // implementation fills this fresh one.
          Bundle cbIn = new Bundle();
          IAntChannelAidl curveIn =
              acquireChannel(numIn, reqIn, optIn, cbIn);

          // Reply layout: exception header, channel binder (may be null), Bundle flag, Bundle.
          reply.writeNoException();
          reply.writeStrongBinder(
              (curveIn != null) ? curveIn.asBinder() : null);
          // The flag is always 1 because the out Bundle here is never null, so the Proxy always
          // reads it back.
          reply.writeInt(1);
          cbIn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_acquireChannelKey:
          dataIn.enforceInterface(DESCRIPTOR);

          // A null array from the caller arrives as null.
          byte[] kdbIn = dataIn.createByteArray(); // key data
          Capabilities reqKeyIn = null;
          if (dataIn.readInt() != 0)
            reqKeyIn = Capabilities.CREATOR.createFromParcel(dataIn);
          Capabilities optKeyIn = null;
          if (dataIn.readInt() != 0)
            optKeyIn = Capabilities.CREATOR.createFromParcel(dataIn);
          Bundle kbIn = new Bundle(); // keyBundle
          IAntChannelAidl keyIn =
              acquireChannelKey(kdbIn, reqKeyIn, optKeyIn, kbIn);

          reply.writeNoException();
          reply.writeStrongBinder(
              (keyIn != null) ? keyIn.asBinder() : null);
          reply.writeInt(1);
          kbIn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        case TRANSACTION_getNumChannelsAvailable:
          dataIn.enforceInterface(DESCRIPTOR);

          Capabilities capabilitiesIn = null;
          if (dataIn.readInt() != 0)
            capabilitiesIn = Capabilities.CREATOR.createFromParcel(dataIn);
          int availableIn =
              getNumChannelsAvailable(capabilitiesIn); // available

          reply.writeNoException();
          reply.writeInt(availableIn);
          return true;
        case TRANSACTION_isLegacyInterfaceInUse:
          dataIn.enforceInterface(DESCRIPTOR);

          boolean legacyInMode = isLegacyInterfaceInUse();

          reply.writeNoException();
          reply.writeInt(legacyInMode ? 1 : 0);
          return true;
        case TRANSACTION_handleMessage:
          dataIn.enforceInterface(DESCRIPTOR);

          Message msgIn = null;
          if (dataIn.readInt() != 0)
            msgIn = Message.CREATOR.createFromParcel(dataIn);
          Bundle msgBundleIn = new Bundle();
          AntIpcResult resultIn = handleMessage(msgIn, msgBundleIn);

          reply.writeNoException();
          // A null result is sent as flag 0 and read back as null by the Proxy.
          if (resultIn != null) {
            reply.writeInt(1);
            resultIn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          msgBundleIn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, dataIn, reply, arg3);
    }

    /**
     * Client side, used when the provider lives in another process.
     */
    private static class Proxy implements IAntChannelProviderAidl {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public IAntChannelAidl acquireChannel(int numIn, Capabilities requiredCapabilities,
          Capabilities optionalCapabilities, Bundle channelBundle) throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // Must be written first; the Stub's enforceInterface checks it.
          dataIn.writeInterfaceToken(DESCRIPTOR);

          dataIn.writeInt(numIn);
          if (requiredCapabilities != null) {
            dataIn.writeInt(1);
            requiredCapabilities.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          if (optionalCapabilities != null) {
            dataIn.writeInt(1);
            optionalCapabilities.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          // Flags 0 make this a two-way call, so the thread blocks until the reply arrives.
          mRemote.transact(Stub.TRANSACTION_acquireChannel, dataIn, reply, 0);
          // Rethrows any exception the remote side recorded, before any result is read.
          reply.readException();
          IAntChannelAidl curveRet = IAntChannelAidl.Stub.asInterface(reply.readStrongBinder());
          if (reply.readInt() != 0) {
            // channelBundle must be non-null, because the Stub always sends this flag as 1.
            channelBundle.readFromParcel(reply);
          }
          return curveRet;
        } finally {
          // Both parcels return to the pool even when transact or readException throws.
          reply.recycle();
          dataIn.recycle();
        }
      }

      @Override
      public IAntChannelAidl acquireChannelKey(byte[] kdbIn, Capabilities reqKeyIn, Capabilities optKeyIn,
          Bundle kbIn) throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          dataIn.writeInterfaceToken(DESCRIPTOR);

          dataIn.writeByteArray(kdbIn); // key data
          if (reqKeyIn != null) {
            dataIn.writeInt(1);
            reqKeyIn.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          if (optKeyIn != null) {
            dataIn.writeInt(1);
            optKeyIn.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_acquireChannelKey, dataIn, reply, 0);
          reply.readException();
          IAntChannelAidl keyRet = IAntChannelAidl.Stub.asInterface(reply.readStrongBinder());
          if (reply.readInt() != 0) {
            kbIn.readFromParcel(reply);
          }
          return keyRet;
        } finally {
          reply.recycle();
          dataIn.recycle();
        }
      }

      @Override
      public int getNumChannelsAvailable(Capabilities capabilitiesIn) throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          dataIn.writeInterfaceToken(DESCRIPTOR);

          if (capabilitiesIn != null) {
            dataIn.writeInt(1);
            capabilitiesIn.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_getNumChannelsAvailable, dataIn, reply, 0);
          reply.readException();
          return reply.readInt(); // available
        } finally {
          reply.recycle();
          dataIn.recycle();
        }
      }

      @Override
      public boolean isLegacyInterfaceInUse() throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          dataIn.writeInterfaceToken(DESCRIPTOR);

          mRemote.transact(Stub.TRANSACTION_isLegacyInterfaceInUse, dataIn, reply, 0);
          reply.readException();
          // The boolean travels as int 1 or 0.
          return reply.readInt() != 0; // legacy flag
        } finally {
          reply.recycle();
          dataIn.recycle();
        }
      }

      @Override
      public AntIpcResult handleMessage(Message msgIn, Bundle msgBundleIn)
          throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          dataIn.writeInterfaceToken(DESCRIPTOR);

          if (msgIn != null) {
            dataIn.writeInt(1);
            msgIn.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_handleMessage, dataIn, reply, 0);
          reply.readException();
          AntIpcResult resultRet =
              (reply.readInt() != 0) ? AntIpcResult.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            msgBundleIn.readFromParcel(reply);
          }
          return resultRet;
        } finally {
          reply.recycle();
          dataIn.recycle();
        }
      }
    }
  }

  public IAntChannelAidl acquireChannel(int numIn, Capabilities requiredCapabilities,
      Capabilities optionalCapabilities, Bundle channelBundle) throws RemoteException;

  public IAntChannelAidl acquireChannelKey(byte[] kdbIn, Capabilities reqKeyIn, Capabilities optKeyIn,
      Bundle kbIn) throws RemoteException;

  public int getNumChannelsAvailable(Capabilities capabilitiesIn) throws RemoteException;

  public boolean isLegacyInterfaceInUse() throws RemoteException;

  public AntIpcResult handleMessage(Message msgIn, Bundle msgBundleIn) throws RemoteException;
}
