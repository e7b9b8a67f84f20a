package com.welmelio.android.ipantmanapi;

import android.net.Uri;

/**
 * Public constants of the sensor manager for client apps.
 */
public final class IpAntManApi {

    /**
     * The ant_sensor table served by DbProvider; a row is this uri with its _id appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.welmelio.android.IpAntMan/ant_sensor");

    /**
     * The same table under the name the service uses.
     */
    public static final Uri SENSORS_URI = CONTENT_URI;

    /**
     * Constants only; never instantiated. CONTENT_URI and SENSORS_URI are the same object, so
     * either serves every resolver call.
     */
    private IpAntManApi() {
    }
}
