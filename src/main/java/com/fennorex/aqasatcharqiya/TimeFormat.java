package com.fennorex.aqasatcharqiya;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss.
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
