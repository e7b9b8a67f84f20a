// Stand-in for the ANT radio SDK: AdapterInfo parcel used by the channel provider IPC; it carries no data here.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class AdapterInfo implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
