package com.fennorex.aqasatcharqiya;

/**
 * How the player plays a track; only streaming through MediaPlayer exists.
 */
enum PlayerType
{
    STREAM
}
