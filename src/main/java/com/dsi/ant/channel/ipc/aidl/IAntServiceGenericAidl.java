/*
 * Defines a binder interface with one remote call that sends a Message command and returns an
 * AntIpcResult, together with a Bundle that the service fills. Stub.onTransact reads the optional
 * Message, calls the abstract sendCommand_adapterProvider with a new empty Bundle, and writes the
 * result and the Bundle back. Proxy writes the Message with a presence flag, makes a blocking
 * transact call, and reads the result and Bundle in that same order.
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

public interface IAntServiceGenericAidl extends IInterface {

  public abstract static class Stub extends Binder implements IAntServiceGenericAidl {
    private static final String DESCRIPTOR =
        "com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl";
    /**
     * Only transaction code; the Proxy must send the same value.
     */
    static final int TRANSACTION_sendCommand_adapterProvider = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IAntServiceGenericAidl asInterface(IBinder obj) {
      if (obj == null)
        return null;

      // Same-process callers get the Stub itself, so no parceling happens and commandBundle is
      // filled directly.
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local != null && local instanceof IAntServiceGenericAidl)
        return ((IAntServiceGenericAidl)local);
      else
        return new IAntServiceGenericAidl.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_sendCommand_adapterProvider:
          // Rejects requests whose interface token differs from DESCRIPTOR before the Message is
          // read.
          data.enforceInterface(DESCRIPTOR);

          Message command = null;
          if (data.readInt() != 0)
            command = Message.CREATOR.createFromParcel(data);
          Bundle commandBundle = new Bundle();
          AntIpcResult result = sendCommand_adapterProvider(command, commandBundle);

          reply.writeNoException();
          // A null result is sent as flag 0 alone; the Proxy maps it back to null.
          if (result != null) {
            reply.writeInt(1);
            result.writeToParcel(reply,
                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // Always flagged present, so the Proxy always reads into commandBundle and callers must
          // pass a non-null Bundle.
          reply.writeInt(1);
          commandBundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
      }
      // Any other code goes to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side wrapper that turns each call into one blocking transact on mRemote. Both Parcels
     * are recycled in finally, even when transact or readException throws.
     */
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
      public AntIpcResult sendCommand_adapterProvider(Message command, Bundle commandBundle)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);

          if (command != null) {
            data.writeInt(1);
            command.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 makes the call wait for the reply.
          mRemote.transact(Stub.TRANSACTION_sendCommand_adapterProvider, data, reply, 0);
          reply.readException();
          // Reads the result flag before the Bundle flag, matching the Stub's write order; reading
          // them the other way round would misparse the reply.
          AntIpcResult result =
              (reply.readInt() != 0) ? AntIpcResult.CREATOR.createFromParcel(reply) : null;
          if (reply.readInt() != 0) {
            commandBundle.readFromParcel(reply);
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
   * May return null; commandBundle receives values from the service when the call goes through the
   * Proxy.
   */
  public AntIpcResult sendCommand_adapterProvider(Message command, Bundle commandBundle)
      throws RemoteException;
}
