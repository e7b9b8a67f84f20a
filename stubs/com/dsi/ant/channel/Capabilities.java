// Stand-in for the ANT radio SDK: Capabilities parcel used by the channel provider IPC; it carries no data here.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class Capabilities implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel in) {
            return new Capabilities();
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };
}
