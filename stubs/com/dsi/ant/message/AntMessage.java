// Stand-in for the ANT radio SDK: an ANT message, a message id plus its content bytes.
package com.dsi.ant.message;

public abstract class AntMessage {
    public abstract byte[] getMessageContent();

    public abstract int getMessageId();
}
