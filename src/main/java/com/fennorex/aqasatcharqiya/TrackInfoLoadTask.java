package com.fennorex.aqasatcharqiya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the tasks that read a track's info in the background.
 */
abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * A callback that only needs to know that the read finished.
     */
    abstract static class DoneCallback implements TrackInfoCallback
    {
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            onDone();
        }

        public abstract void onDone();
    }

    /**
     * The title, artist, album and year tags of an asset, or else of a file path or URL; null when
     * the source can't be read. The asset is closed.
     */
    static TrackInfo readTags(AssetFileDescriptor asset, String uri)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (asset != null)
            {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            else if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                if (asset != null)
                {
                    asset.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
