package com.fennorex.aqasatcharqiya;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background.
 */
abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * A callback that only needs to know that the read finished.
     */
    abstract static class done implements TrackInfoCallback
    {
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            onDone();
        }

        public abstract void onDone();
    }
}
