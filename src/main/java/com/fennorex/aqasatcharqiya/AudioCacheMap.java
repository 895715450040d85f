package com.fennorex.aqasatcharqiya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's records in memory.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheMap()
    {
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        return CacheItem.empty();
    }

    @Override
    public String getDirectory()
    {
        return "";
    }

    @Override
    public void setListener(StatusListener listener)
    {
    }

    @Override
    public void setItemSize(String fromUri, int itemSize)
    {
    }

    @Override
    public void setItemState(String fromUri, int bytesRead, CacheItem.State state)
    {
    }

    @Override
    public void setStatus(String fromUri, CacheItem.State status)
    {
    }

    @Override
    public void setItemPath(String fromUri, String path)
    {
    }

    @Override
    public void setItemComplete(String fromUri, boolean complete)
    {
    }

    @Override
    public boolean contains(String fromUri)
    {
        return false;
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return false;
    }

    @Override
    public CacheItem.State getStatus(String fromUri)
    {
        return CacheItem.State.NONE;
    }

    @Override
    public String getPath(String fromUri)
    {
        return "";
    }

    @Override
    public String getTempPath(String fromUri)
    {
        return "";
    }

    @Override
    public String createPath(String fromUri)
    {
        return "";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap();
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
