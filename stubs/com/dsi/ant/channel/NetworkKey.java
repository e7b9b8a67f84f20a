// Stand-in for the ANT radio SDK: NetworkKey parcel used by the channel provider IPC; it carries no data here.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkKey implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
