// Stand-in for the ANT radio SDK: ANT version message (0x3E); content is the zero-terminated ASCII version string.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

public class AntVersionMessage {
    private final String versionString;

    public AntVersionMessage(AntMessageParcel messageParcel) {
        byte[] c = messageParcel.getMessageContent();
        int length = 0;
        while (length < c.length && c[length] != 0) {
            length++;
        }
        versionString = new String(c, 0, length, StandardCharsets.US_ASCII);
    }

    public String getVersionString() {
        return versionString;
    }
}
