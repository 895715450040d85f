/*
 * Launches each screen under a fresh Host and checks the text that Launcher.describe gives for it.
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void eachScreenShowsItsTitleAndControlsAndAudio177402ListsItsTracks()
    {
        // A fresh Tones screen marks Tone A as current, shows no now-playing text and zero times,
        // and shows play but not pause.
        Activity tones = new Host().launch(Audio177402.class).get();
        assertEquals("== Tones (Audio177402)\n"
                + "  track 1: Tone A [current] - A one-second tone at 440 Hz\n"
                + "  track 2: Tone B - A one-second tone at 660 Hz\n"
                + "  now playing: \n"
                + "  time: 0:00 / 0:00\n"
                + "  controls: indicator_shuffle prev play next indicator_repeat\n", Launcher.describe(tones));

        // Audio177416's rows depend on the playlist it loads, so only its title line and controls
        // line are checked.
        String playlist = Launcher.describe(new Host().launch(Audio177416.class).get());
        assertTrue(playlist, playlist.startsWith("== Tone Playlist (Audio177416)\n"));
        assertTrue(playlist, playlist.endsWith("  controls: indicator_shuffle prev play next indicator_repeat\n"));
    }
}
