package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class to wrap around data to be received from IPC.
 * Used with handleMessage
 */
public class AntIpcResult implements Parcelable 
{
 
    /**
     * The whole payload is stored under this single key inside an outer Bundle, so both sides must
     * agree on it.
     */
    private static final String KEY_BUNDLE_DATA = "com.dsi.ant.channel.antipcresult.bundledata";
    /**
     * Versioned data carried inside the result bundle.
     */
    private static final class BundleData implements Parcelable
    {
        /**
         * First Version
         */
        private static final int BUNDLE_PARCEL_VERSION_INITIAL = 1;
        
        public static final Parcelable.Creator<BundleData> CREATOR = new Creator<BundleData>()
        {
            @Override
            public BundleData createFromParcel(Parcel source)
            {
                //read version code
                source.readInt();
                
                BundleData b = new BundleData();
                
                // Must match the write order in writeToParcel: version, bundle, then binder list.
                b.mBundleReturned = source.readBundle();
    
                
                b.mBindersReturned = source.createBinderArrayList();
                
                return b;
            }
    
            @Override
            public BundleData[] newArray(int size)
            {
                return new BundleData[size];
            }
            
        };
        
        public Bundle mBundleReturned = null;
        /**
         * Starts empty rather than null, so getBindersReturned on a newly built result is safe to
         * iterate.
         */
        public ArrayList<IBinder> mBindersReturned = new ArrayList<IBinder>();
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            //write version code first
            dest.writeInt(BUNDLE_PARCEL_VERSION_INITIAL);
            dest.writeBundle(mBundleReturned);
            dest.writeBinderList(mBindersReturned);
        }
    
        @Override
        public int describeContents()
        {
            return 0;
        }
    }
    private BundleData mBundleData = new BundleData();
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // BundleData is wrapped in a Bundle, which gets unparcelled by key and class loader when
        // read.
        Bundle b = new Bundle();
        b.putParcelable(KEY_BUNDLE_DATA, mBundleData);
        dest.writeBundle(b);
    }

    
    public AntIpcResult()
    {
    }
    
    private AntIpcResult(Parcel in)
    {
        Bundle returnBundle = in.readBundle();
        // Without BundleData's class loader the Bundle could not rebuild the nested Parcelable on
        // the receiving side.
        returnBundle.setClassLoader(BundleData.class.getClassLoader());
        // If the key is absent, mBundleData ends up null and the getters throw
        // NullPointerException.
        mBundleData = returnBundle.getParcelable(KEY_BUNDLE_DATA);
    }

    public static final Parcelable.Creator<AntIpcResult> CREATOR = new Creator<AntIpcResult>()
    {
        @Override
        public AntIpcResult createFromParcel(Parcel source)
        {
            return new AntIpcResult(source);
        }

        @Override
        public AntIpcResult[] newArray(int size)
        {
            return new AntIpcResult[size];
        }
        
    };
    
    /**
     * Adds a binder to be sent back over IPC
     * @param result binder to add
     */
    public void addBinder(IBinder result)
    {
        mBundleData.mBindersReturned.add(result);
    }
    /**
     * Returns a list of IBinder returned by ANT Service
     * @return the returned binders
     */
    public ArrayList<IBinder> getBindersReturned()
    {
        // The live list is returned, so any change a caller makes shows up in the result.
        return mBundleData.mBindersReturned;
    }
    
    /**
     * Sets the bundle to return over IPC
     * @param b bundle to return
     */
    public void setBundle(Bundle b)
    {
        mBundleData.mBundleReturned = b;
    }
    /**
     * Gets the bundle that was returned from ANT Service
     */
    public Bundle getBundleReturned()
    {
        return mBundleData.mBundleReturned;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }


}
