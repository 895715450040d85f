package com.fennorex.aqasatcharqiya;

/**
 * Told of each change of a cache record's state.
 */
interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.State status);
}
