package com.fennorex.aqasatcharqiya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder when it has
 * no scheme, else a file path or a URL. Tags read from the file may fill artist, album and year.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of source behind the uri. A live stream has no end and no file to keep.
     */
    public enum Source
    {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source != null ? source : Source.FILE;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other)
    {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isAsset()
    {
        return !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isRemote()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isDownloadable()
    {
        return isRemote() && !source.isLiveStream();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
