package com.fennorex.aqasatcharqiya;

import java.io.Serializable;

/**
 * One record of the audio cache. Records are Serializable, so the map parcels them and writes
 * them to its file as they are.
 */
final class CacheItem implements Serializable
{
    enum State
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    int size;
    int bytesRead;
    boolean complete;
    State status = State.NONE;

    static CacheItem empty()
    {
        return EMPTY;
    }
}
