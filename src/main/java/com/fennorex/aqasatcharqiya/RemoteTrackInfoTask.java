/*
 * Fetches and parses a stream server's status line off the main thread, then reports to one
 * listener on the main thread: the metadata on success, or the stream URL with an error code.
 * doInBackground stores url and errorCode in fields so that onPostExecute, which AsyncTask calls
 * after it, can pass them on. A null result is what selects the error path. An I/O failure, a
 * non-200 reply, missing body tags, a wrong field count or a non-number in the first six fields
 * each end in one of the two error codes.
 */
package com.fennorex.aqasatcharqiya;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status in the background: the 7.html page at the stream URL's
 * host and port, whose body is the line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class RemoteTrackInfoTask extends TrackInfoLoadTask<String, IcecastMetadata>
{
    /**
     * A listener that takes empty metadata for any error.
     */
    abstract static class DoneCallback implements TrackLoader.TrackListener
    {
        @Override
        public final void onTrackLoaded(IcecastMetadata metadata)
        {
            onDone(metadata);
        }

        @Override
        public final void onError(String details, int code)
        {
            // Details and code are dropped, so the subclass gets empty metadata and cannot tell
            // one error from another.
            onDone(IcecastMetadata.empty());
        }

        public abstract void onDone(IcecastMetadata metadata);
    }

    private final TrackLoader.TrackListener listener;
    private String url;
    private int errorCode;

    RemoteTrackInfoTask(TrackLoader.TrackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... urls)
    {
        url = urls[0];
        String page;
        try
        {
            URL streamUrl = new URL(url);
            // getPort is -1 when the URL names no port, and the URL constructor then uses the
            // protocol's default port; the stream URL's path and query are replaced by /7.html.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            try
            {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // SHOUTcast servers give the status page only to browsers; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = TrackLoader.ERROR_NO_STATUS_PAGE;
                    return null;
                }
                // The page is one short line; reading stops at 8 KB in case the server streams.
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read, so the text can pass 8192 by up to one
                // 1024-char buffer.
                while (text.length() < 8192 && (count = reader.read(buffer)) > 0)
                {
                    text.append(buffer, 0, count);
                }
                page = text.toString();
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = TrackLoader.ERROR_NO_STATUS_PAGE;
            return null;
        }

        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        // start + 6 skips the six characters of "<body>". The limit of 7 keeps commas inside the
        // song title: "12,1,40,100,30,128,Song, Part 2" gives seven fields, the last being "Song,
        // Part 2".
        String[] fields = start >= 0 && end >= 0 ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length == 7)
        {
            try
            {
                IcecastMetadata metadata = new IcecastMetadata();
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.status = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                // The title is kept as it is, untrimmed, unlike the numeric fields.
                metadata.streamTitle = fields[6];
                return metadata;
            }
            catch (NumberFormatException e)
            {
                // Not a status line.
            }
        }
        errorCode = TrackLoader.ERROR_BAD_STATUS_LINE;
        return null;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata)
    {
        if (metadata != null)
        {
            listener.onTrackLoaded(metadata);
        }
        else
        {
            listener.onError(url, errorCode);
        }
    }
}
