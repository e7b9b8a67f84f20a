// Stand-in for the ANT radio SDK: AIDL interface of one channel; only local binders are understood here.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAntChannelAidl extends IInterface {
    public static abstract class Stub extends Binder implements IAntChannelAidl {
        private static final String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntChannelAidl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAntChannelAidl asInterface(IBinder obj) {
            IInterface local = (obj == null) ? null : obj.queryLocalInterface(DESCRIPTOR);
            // Remote binders give null; generated AIDL wraps them.
            return (local instanceof IAntChannelAidl) ? (IAntChannelAidl) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
