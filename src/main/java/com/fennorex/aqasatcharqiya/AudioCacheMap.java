package com.fennorex.aqasatcharqiya;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache's records in memory: one CacheItem for each source URI. A record is made by
 * the first setter that names its URI; an item counts as cached once it is complete.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * The folder the files are downloaded to. The map is made without a context, so the service
     * and the loader set it; it is parcelled with the records.
     */
    private String directory = "";
    private StatusListener listener;

    public AudioCacheMap()
    {
    }

    void setDirectory(Context context)
    {
        directory = new File(context.getCacheDir(), "audio_cache").getPath();
    }

    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory()
    {
        return directory;
    }

    @Override
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setItemSize(String fromUri, int itemSize)
    {
        item(fromUri).size = itemSize;
    }

    @Override
    public void setItemState(String fromUri, int bytesRead, CacheItem.State state)
    {
        item(fromUri).bytesRead = bytesRead;
        setStatus(fromUri, state);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.State status)
    {
        item(fromUri).status = status;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setItemPath(String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    @Override
    public void setItemComplete(String fromUri, boolean complete)
    {
        item(fromUri).complete = complete;
    }

    @Override
    public boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).complete;
    }

    @Override
    public CacheItem.State getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri)
    {
        return getPath(fromUri) + ".tmp";
    }

    /**
     * The file for the URI in the cache folder, named by the encoded URI so each URI has its own.
     */
    @Override
    public String createPath(String fromUri)
    {
        return new File(directory, Uri.encode(fromUri)).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(directory);
        out.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            map.items = (HashMap<String, CacheItem>) in.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
