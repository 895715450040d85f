package com.fennorex.aqasatcharqiya;

/**
 * One record of the audio cache.
 */
final class CacheItem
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
