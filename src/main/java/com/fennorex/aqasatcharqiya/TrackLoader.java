package com.fennorex.aqasatcharqiya;

/**
 * Callbacks of a live stream's status fetch.
 */
final class TrackLoader
{
    private TrackLoader()
    {
    }

    interface TrackListener
    {
        void onTrackLoaded(IcecastMetadata metadata);

        void onError(String details, int code);
    }
}
