package com.fennorex.aqasatcharqiya;

/**
 * Callbacks of a live stream's status fetch.
 */
final class TrackLoader
{
    /**
     * The server's 7.html status page could not be fetched: the stream URL is not valid, the
     * server could not be reached, or it answered with an HTTP error.
     */
    static final int ERROR_NO_STATUS_PAGE = -1;

    /**
     * The status page holds no status line: no seven comma-separated fields with numbers in the
     * first six inside its body.
     */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private TrackLoader()
    {
    }

    interface TrackListener
    {
        void onTrackLoaded(IcecastMetadata metadata);

        /**
         * Details is the stream URL whose status failed; code is one of the ERROR constants.
         */
        void onError(String details, int code);
    }
}
