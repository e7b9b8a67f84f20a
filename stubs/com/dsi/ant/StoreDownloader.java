// Stand-in for the ANT radio SDK: opens the store page of the ANT services.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreDownloader {
    public static void getAntRadioService(Context context) {
        goToStore(context, "com.dsi.ant.service.socket");
    }

    public static void getAntUsbService(Context context) {
        goToStore(context, "com.dsi.ant.usbservice");
    }

    private static void goToStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
