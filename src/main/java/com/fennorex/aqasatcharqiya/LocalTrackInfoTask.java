/*
 * Reads tags for the first source on a background thread through readTags with a null first
 * argument, then passes the result unchanged to the callback on the main thread.
 */
package com.fennorex.aqasatcharqiya;

/**
 * Reads a file's or URI's tags in the background.
 */
final class LocalTrackInfoTask extends TrackInfoLoadTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    LocalTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources)
    {
        return readTags(null, sources[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
