// Stand-in for the ANT radio SDK: binding to the ANT Radio Service always succeeds and yields a channel provider.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {
    private final AntChannelProvider channelProvider = new AntChannelProvider();

    public AntService(IBinder binder) {
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return channelProvider;
    }

    /** Delivers onServiceConnected on the main looper, as a real bind would. */
    public static boolean bindService(Context context, final ServiceConnection connection) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), new Binder());
            }
        });
        return true;
    }

    /** versionCode of the installed ANT Radio Service, 0 when it is not installed. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.dsi.ant.service.socket", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean hasAdapterProviderSupport() {
        // This is fixed at false here, whatever the installed service supports.
        return false;
    }
}
