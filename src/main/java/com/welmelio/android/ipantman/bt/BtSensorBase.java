package com.welmelio.android.ipantman.bt;

import android.content.Context;
import android.net.Uri;

import com.welmelio.android.ipantman.sensors.SensorBaseChannel;

/**
 * A classic Bluetooth sensor: its parser cuts frames out of the serial byte stream that
 * BluetoothSensorManager reads and decodes them.
 */
public abstract class BtSensorBase extends SensorBaseChannel {

    /** The last status or battery value a parser has seen. */
    protected float lastValue;

    public BtSensorBase(Context context, Uri uri) {
        super(context, uri);
    }

    /** Decodes one frame that isValid accepted. */
    public abstract void parseBuffer(byte[] buffer);

    /** Index where the next frame may start, or -1 when none. */
    public abstract int findNextAlignment(byte[] buffer);

    /**
     * Read buffer size; it must be at least getMinFrameSize, or takeFrames never reaches a frame.
     */
    public abstract int getFrameSize();

    public abstract int getMinFrameSize();

    /**
     * Gets a copy of all bytes read so far, at least getMinFrameSize of them.
     */
    public abstract boolean isValid(byte[] buffer);
}
