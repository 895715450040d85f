package com.fennorex.aqasatcharqiya;

/**
 * A live stream server's status: listeners, stream status, bitrate and the song playing.
 */
final class IcecastMetadata
{
    private static final IcecastMetadata EMPTY = new IcecastMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String streamTitle = "";

    static IcecastMetadata empty()
    {
        return EMPTY;
    }

    String getStreamTitle()
    {
        return streamTitle;
    }
}
