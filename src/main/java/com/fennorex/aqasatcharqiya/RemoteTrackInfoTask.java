package com.fennorex.aqasatcharqiya;

/**
 * Fetches a live stream server's status in the background.
 */
final class RemoteTrackInfoTask extends TrackInfoLoadTask<String, IcecastMetadata>
{
    /**
     * A listener that takes empty metadata for any error.
     */
    abstract static class done implements TrackLoader.TrackListener
    {
        @Override
        public final void onTrackLoaded(IcecastMetadata metadata)
        {
            onDone(metadata);
        }

        @Override
        public final void onError(String details, int code)
        {
            onDone(IcecastMetadata.empty());
        }

        public abstract void onDone(IcecastMetadata metadata);
    }

    private final TrackLoader.TrackListener listener;

    RemoteTrackInfoTask(TrackLoader.TrackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... urls)
    {
        return null;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata)
    {
        listener.onTrackLoaded(metadata);
    }
}
