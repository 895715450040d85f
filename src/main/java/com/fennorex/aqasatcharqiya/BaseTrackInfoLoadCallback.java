package com.fennorex.aqasatcharqiya;

import android.app.Activity;

/**
 * Turns the tags read for a track into the track's info fields, or into a failure when nothing
 * could be read.
 */
abstract class BaseTrackInfoLoadCallback implements TrackInfoCallback
{
    final Activity activity;
    final AudioItem trackItem;

    BaseTrackInfoLoadCallback(Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.trackItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        if (info == null)
        {
            onLoadFailed();
        }
        else
        {
            String title = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
            onTrackInfoLoaded(trackItem, title, info.album, info.artist, info.year, trackItem.description);
        }
    }

    public abstract void onLoadFailed();

    public abstract void onTrackInfoLoaded(AudioItem item, String title, String album, String artist, String year,
            String description);
}
