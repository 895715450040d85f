package com.fennorex.aqasatcharqiya;

/**
 * Reads an asset's tags in the background.
 */
final class AssetTrackInfoTask extends TrackInfoLoadTask<android.content.res.AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... sources)
    {
        return readTags(sources[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
