package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract with a single generic command transaction. The Stub and Proxy must keep the same
 * field order.
 */
public interface IAntServiceGenericAidl extends IInterface {

  public abstract static class Stub extends Binder implements IAntServiceGenericAidl {
    private static final String DESCRIPTOR =
        "com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl";
    /**
     * This wire code is shared with the peer process and must not be renumbered.
     */
    static final int TRANSACTION_sendCommand_adapterProvider = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IAntServiceGenericAidl asInterface(IBinder objectIn) {
      if (objectIn == null)
        return null;

      // Same-process callers get the Stub itself, so no parceling happens and cbIn is filled
      // directly.
      IInterface interfaceIn = objectIn.queryLocalInterface(DESCRIPTOR);
      if (interfaceIn != null && interfaceIn instanceof IAntServiceGenericAidl)
        return ((IAntServiceGenericAidl)interfaceIn);
      else
        return new IAntServiceGenericAidl.Stub.Proxy(objectIn);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel dataIn, Parcel reply, int arg3)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_sendCommand_adapterProvider:
          dataIn.enforceInterface(DESCRIPTOR);

          // A flag of 0 means the caller passed a null Message.
          Message mtIn = null;
          if (dataIn.readInt() != 0)
            mtIn = Message.CREATOR.createFromParcel(dataIn);
          // This is an out parameter: a fresh Bundle the implementation fills. The caller's
          // contents are never sent.
          Bundle cbIn = new Bundle();
          AntIpcResult cmdIn = sendCommand_adapterProvider(mtIn, cbIn);

          reply.writeNoException();
          if (cmdIn != null) {
            reply.writeInt(1);
            cmdIn.writeToParcel(reply,
                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // Always flagged present, so the Proxy always reads into cbIn and callers must pass a
          // non-null Bundle.
          reply.writeInt(1);
          cbIn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
      }
      return super.onTransact(code, dataIn, reply, arg3);
    }

    private static class Proxy implements IAntServiceGenericAidl {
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
      public AntIpcResult sendCommand_adapterProvider(Message mtIn, Bundle cbIn)
          throws RemoteException {
        Parcel dataIn = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          dataIn.writeInterfaceToken(DESCRIPTOR);

          if (mtIn != null) {
            dataIn.writeInt(1);
            mtIn.writeToParcel(dataIn, 0);
          } else {
            dataIn.writeInt(0);
          }
          // Synchronous two-way call that blocks until the reply arrives.
          mRemote.transact(Stub.TRANSACTION_sendCommand_adapterProvider, dataIn, reply, 0);
          reply.readException();
          AntIpcResult cmdRet =
              (reply.readInt() != 0) ? AntIpcResult.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            cbIn.readFromParcel(reply);
          }
          return cmdRet;
        } finally {
          // Recycled in finally so the pooled parcels return even on failure.
          reply.recycle();
          dataIn.recycle();
        }
      }
    }
  }

  public AntIpcResult sendCommand_adapterProvider(Message mtIn, Bundle cbIn)
      throws RemoteException;
}
