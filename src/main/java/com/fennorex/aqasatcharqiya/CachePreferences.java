/*
 * Constant cache settings: caching, checking complete files and resuming queued downloads all read
 * as true, and the private constructor leaves only static use.
 */
package com.fennorex.aqasatcharqiya;

/**
 * Audio cache settings.
 */
final class CachePreferences
{
    private CachePreferences()
    {
    }

    static boolean isCachingEnabled()
    {
        return true;
    }

    static boolean verifyCompleteFiles()
    {
        return true;
    }

    static boolean resumeQueuedDownloads()
    {
        return true;
    }
}
