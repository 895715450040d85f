package com.fennorex.aqasatcharqiya;

import android.content.Context;

/**
 * Player settings. The app has a single player type.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
