package com.fennorex.aqasatcharqiya;

/**
 * Receives the tags a track-info task read, or null when none could be read.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
