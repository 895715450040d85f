/*
 * Reads the tags of an asset file in doInBackground and hands the resulting TrackInfo to the
 * callback in onPostExecute.
 */
package com.fennorex.aqasatcharqiya;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset's tags in the background.
 */
final class AssetTrackInfoTask extends TrackInfoLoadTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... sources)
    {
        // Only the first descriptor passed in is read.
        return readTags(sources[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
