package com.welmelio.android.ipantman.sensors;

import java.util.Arrays;

/**
 * Holds the last raw message for the debug logs and prints it as space separated 2 digit hex, the
 * same form as SensorBaseChannel.getRawString.
 */
public class MesgHolder {

    /**
     * Starts empty so printing before the first message gives an empty string.
     */
    private byte[] msg = new byte[0];

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }

    /**
     * Only the first len bytes. A length byte read from a bad frame may pass the end of the
     * message, so it is cut to the message length, and nothing is printed for 0.
     */
    public String toStringPartial(int len) {
        // Worked: len 8 on a 5 byte message prints 5 bytes; a negative len prints nothing.
        int n = Math.min(len, msg.length);
        return n > 0 ? SensorBaseChannel.getRawString(Arrays.copyOf(msg, n)) : "";
    }

    @Override
    public String toString() {
        return toStringPartial(msg.length);
    }
}
