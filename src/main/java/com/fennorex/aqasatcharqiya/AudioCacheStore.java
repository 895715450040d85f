package com.fennorex.aqasatcharqiya;

/**
 * The audio cache's records: one CacheItem for each source URI, with the file it is kept in.
 */
interface AudioCacheStore
{
    CacheItem getItem(String fromUri);

    String getDirectory();

    void setListener(StatusListener listener);

    void setItemSize(String fromUri, int itemSize);

    void setItemState(String fromUri, int bytesRead, CacheItem.State state);

    void setStatus(String fromUri, CacheItem.State status);

    void setItemPath(String fromUri, String path);

    void setItemComplete(String fromUri, boolean complete);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.State getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String createPath(String fromUri);
}
