package com.dsi.ant.message.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.message.AntMessage;

/**
 * Parcelable wrapper that carries an ANT message id and content bytes across IPC; the parcel
 * layout is version, length, id, then content.
 */
public class AntMessageParcel extends AntMessage implements Parcelable
{
    //_____________________________________________________________________________
    // CONSTANTS
    //_____________________________________________________________________________
    private static final int PARCEL_VERSION_INITIAL = 1;

    //_____________________________________________________________________________
    // FIELDS
    //_____________________________________________________________________________
    protected int mMessageId;
    protected byte[] mMessageContent;

    /** Creates a message with id 0 and a single zero byte of content. */
    public AntMessageParcel()
    {
        mMessageId = 0;
        mMessageContent = new byte[]{0};
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void readFromParcel(Parcel in)
    {
        // Declared here because it is only assigned when a parcel is given; a null parcel leaves
        // the fields unchanged.
        int incomingBytes;
        if (in != null)
        {
            // Parcel version, not used by the current version of the parcel
            in.readInt();

            // Length of the message content
            incomingBytes = in.readInt();

            // Get the message code
            mMessageId = in.readInt();

            // Create the byte array to fit the incoming message
            mMessageContent = new byte[incomingBytes];

            // Read in the rest of the message
            in.readByteArray(mMessageContent);
        }
    }

    /**
     * Field order must match readFromParcel exactly: version, content length, id, content.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parcel version
        dest.writeInt(PARCEL_VERSION_INITIAL);

        // Length of the message content
        dest.writeInt(mMessageContent.length);

        // Write the message code
        dest.writeInt(mMessageId);

        // Write the message content
        dest.writeByteArray(mMessageContent);
    }

    /**
     * Stores the given array without copying, so later changes to it show up in this message.
     */
    public AntMessageParcel(int messageId, byte[] messageContent)
    {
        super();
        mMessageId = messageId;
        mMessageContent = messageContent;
    }


    /**
     * Constructs a {@link AntMessageParcel} from an {@link AntMessage} to be
     * passed via IPC
     *
     * @param message Message to be sent
     */
    public AntMessageParcel(AntMessage message)
    {
        this(message.getMessageId(), message.getMessageContent());
    }

    /**
     * Leaves both fields at their Java defaults (0 and null) when the parcel is null.
     */
    public AntMessageParcel(Parcel in)
    {
        super();
        this.readFromParcel(in);
    }

    @Override
    public byte[] getMessageContent()
    {
        return mMessageContent;
    }

    @Override
    public int getMessageId()
    {
        return mMessageId;
    }

    public void setMessageContent(byte[] messageContent)
    {
        mMessageContent = messageContent;
    }

    public void setMessageId(int messageId)
    {
        mMessageId = messageId;
    }

    public static final Parcelable.Creator<AntMessageParcel> CREATOR = new Parcelable.Creator<AntMessageParcel>()
    {
        @Override
        public AntMessageParcel createFromParcel(Parcel in)
        {
            return new AntMessageParcel(in);
        }

        @Override
        public AntMessageParcel[] newArray(int size)
        {
            return new AntMessageParcel[size];
        }
    };
}
