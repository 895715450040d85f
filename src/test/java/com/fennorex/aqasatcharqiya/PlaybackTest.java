/*
 * Drives the two tone screens through clicks, menu items, intents and looper time, then checks
 * each screen's text from Launcher.describe, the seek bar and the AudioService state. Every test
 * starts with Audio177402 already launched on its own Host. The click and play helpers act and
 * then settle the host, so each assertion sees the state after that step. shown builds the
 * expected Audio177402 text, with CONTROLS supplying the play or pause button between the two
 * indicators. Tests that need the second playlist, Tone C and Tone D, launch Audio177416 on the
 * same host.
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Playback jobs run from the screens with the real AudioService, whose MediaPlayer (Robolectric's
 * shadow) plays each one-second tone for the time its WAV header gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * JUnit builds a new PlaybackTest for each test method, so this host and the screen below are
     * fresh in every test.
     */
    private final Host host = new Host();
    /**
     * Launched in the field initialiser, so each test begins with Audio177402 on screen and its
     * playlist in place.
     */
    private final Activity screen = host.launch(Audio177402.class).get();

    /**
     * The last line of a screen's description; %s is the middle button, "pause" while a track
     * plays and "play" when stopped or paused.
     */
    private static final String CONTROLS = "  controls: indicator_shuffle prev %s next indicator_repeat\n";

    @Test
    public void playShowsTheTrackAndTheSeekBarFollowsIt()
    {
        // Playing from a stopped screen starts its first row, Tone A.
        click(R.id.play);
        assertEquals(shown(1, "Tone A", "pause"), Launcher.describe(screen));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A one-second tone gives a maximum of 1000, so the bar counts milliseconds of the track.
        assertEquals(1000, bar.getMax());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));

        // A second screen on the same host plays Tone D from its own playlist, and only the tail
        // of its description is checked.
        Activity list = host.launch(Audio177416.class).get();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertTrue(Launcher.describe(list), Launcher.describe(list).endsWith("  track 2: Tone D [current] - \n"
                + "  now playing: Tone D\n  time: 0:00 / 0:01\n" + String.format(CONTROLS, "pause")));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused()
    {
        click(R.id.play);
        play(600);
        click(R.id.pause);
        // Read right after pausing, once 600 ms of looper time has run, so it can be compared with
        // the seek bar after resuming.
        int paused = host.service(AudioService.class).getPosition();
        View time = screen.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: hidden at the pause, shown 500 ms later, hidden
        // again after another 500.
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertTrue(Launcher.describe(screen).endsWith(String.format(CONTROLS, "play")));

        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        // At least 600 because the tone ran for the 600 ms advanced before the pause.
        assertTrue(paused >= 600);
        // Resuming leaves the bar at the paused position rather than at zero.
        assertEquals(paused, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // 400 ms on from a position of 600 or more reaches the end of the one-second tone, which
        // moves on to Tone B.
        play(400);
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));
    }

    @Test
    public void stopFromTheMenuAndByTheStopIntentClearsThePlayer()
    {
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // The menu's stop empties the now-playing title and clears the service's item, but row 1
        // stays current.
        assertEquals(shown(1, "", "play"), Launcher.describe(screen));
        assertNull(host.service(AudioService.class).getCurrentItem());

        // Next still moves the current row while nothing plays, and a new service lookup is made
        // after it.
        click(R.id.next);
        AudioService service = host.service(AudioService.class);
        // The stop action is sent as a start intent to AudioService, as a notification button
        // would; row 2 stays current with nothing playing.
        screen.startService(new Intent(service.getStopAction(), null, screen, AudioService.class));
        host.settle();
        assertEquals(shown(2, "", "play"), Launcher.describe(screen));
    }

    @Test
    public void aPausedTrackResumesAfterTheScreenReloadsItsPlaylist()
    {
        ActivityController<Audio177416> list = host.launch(Audio177416.class);
        click(list.get(), R.id.play);
        play(600);
        click(list.get(), R.id.pause);
        // The track is paused before the screen is left, so the play click after the return must
        // resume Tone C from at least 600 ms, not restart it.
        leaveAndReturn(list);
        click(list.get(), R.id.play);
        AudioService service = host.service(AudioService.class);
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 600);
    }

    @Test
    public void aReloadedPlaylistPlaysInAShuffledOrderWhileShuffleIsOn() throws Exception
    {
        List<AudioItem> tracks = new ArrayList<>();
        List<String> listOrder = new ArrayList<>();
        try (InputStream tone = screen.getAssets().open("Audio177416/tone_c.wav"))
        {
            byte[] wav = tone.readAllBytes();
            // Twelve copies of the Tone C asset; with this many tracks a shuffled order is very
            // unlikely to match the list order, which the last assertion counts on.
            for (int i = 0; i < 12; ++i)
            {
                File file = new File(screen.getFilesDir(), "t" + i + ".wav");
                Files.write(file.toPath(), wav);
                tracks.add(new AudioItem(file.getPath(), "T" + i, "", AudioItem.Source.FILE));
                listOrder.add("T" + i);
            }
        }
        // Written under the file name Audio177416 loads on launch, so the screen gets these twelve
        // tracks instead of its own two.
        new Playlist.PlaylistFile(new Playlist("Audio177416/playlist_651986_550641_177416", tracks))
                .write(screen, "Audio177416_playlist.json");
        ActivityController<Audio177416> list = host.launch(Audio177416.class);
        // Shuffle goes on before the reload, so the reloaded playlist is the one played in
        // shuffled order.
        click(list.get(), R.id.indicator_shuffle);
        leaveAndReturn(list);

        click(list.get(), R.id.play);
        List<String> played = new ArrayList<>();
        // Records the now-playing title, then steps on with next, twelve times; the set size of 12
        // proves each track came up once.
        for (int i = 0; i < 12; ++i)
        {
            played.add(host.service(AudioService.class).getNowPlayingText());
            click(list.get(), R.id.next);
        }
        assertEquals(12, new HashSet<>(played).size());
        assertNotEquals(listOrder, played);
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnlyWhileItHasThisPlaylist()
    {
        click(R.id.play);
        click(R.id.next);
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));
        // Next from the last of two tracks wraps to the first, and prev from the first wraps back
        // to the last.
        click(R.id.next);
        assertEquals(shown(1, "Tone A", "pause"), Launcher.describe(screen));
        click(R.id.prev);
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));

        // Another screen's playlist in the service: the buttons only move this list's current row.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(new Playlist("Other/list", Collections.singletonList(
                new AudioItem("tone.wav", "Other", "", AudioItem.Source.FILE))));
        click(R.id.prev);
        assertTrue(Launcher.describe(screen), Launcher.describe(screen).contains("track 1: Tone A [current]"));
        // The service keeps playing Tone B, untouched by the prev click.
        assertEquals("Tone B", service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackOn()
    {
        click(R.id.play);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Dragging to 80% of the bar's track should land near 800 ms; the check allows anything
        // from 700.
        drag(bar, 0.8f);
        AudioService service = host.service(AudioService.class);
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() >= 700);
        // About 800 plus 300 ms passes the end of the tone, which advances to Tone B.
        play(300);
        assertEquals("Tone B", service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackAdvancesAsRepeatAndShuffleSay()
    {
        click(R.id.play);
        // With repeat off, Tone A's end moves on to Tone B, and the end of Tone B, the last track,
        // stops with row 2 still current.
        play(1000);
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));
        play(1000);
        assertEquals(shown(2, "", "play"), Launcher.describe(screen));

        // The first repeat click sets single-track repeat, so Tone B starts over at its end
        // instead of moving on.
        click(R.id.indicator_repeat);
        click(R.id.play);
        play(1000);
        assertEquals(shown(2, "Tone B", "pause"), Launcher.describe(screen));

        // The second click sets repeat-all, so the end of Tone B wraps to Tone A.
        click(R.id.indicator_repeat);
        play(1000);
        assertEquals(shown(1, "Tone A", "pause"), Launcher.describe(screen));

        // Shuffled while on Tone B, the play order is B, A: at its end B goes on to A, where the
        // order ends.
        click(R.id.indicator_repeat);
        // After a third repeat click, next puts Tone B on before shuffle is turned on.
        click(R.id.next);
        click(R.id.indicator_shuffle);
        play(1000);
        assertEquals(shown(1, "Tone A", "pause"), Launcher.describe(screen));
        play(1000);
        assertEquals(shown(1, "", "play"), Launcher.describe(screen));
    }

    @Test
    public void shuffleAndRepeatSetFromIndicatorsAndMenuAreKept()
    {
        click(R.id.indicator_repeat);
        // Each indicator click announces the new mode in a toast; repeat cycles from off to the
        // current track to all tracks.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The menu then sets single repeat, and shuffle off and on again, overriding the indicator
        // clicks.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // Each screen class is launched on a new Host and still shows single repeat and shuffle
        // on, so the modes outlive the screen and host that set them.
        for (Class<? extends Activity> screenClass : new Class[] {Audio177402.class, Audio177416.class})
        {
            Activity next = new Host().launch(screenClass).get();
            // The PopupMenu only supplies an empty Menu to inflate the options into; it is never
            // shown.
            Menu menu = new PopupMenu(next, null).getMenu();
            next.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            next.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void goToCurrentTrackToastsOnBothScreens()
    {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Cleared so the second assertion can only pass on a toast from Audio177416.
        ShadowToast.reset();
        shadowOf(host.launch(Audio177416.class).get()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen with this row current and title shown; a one-second track's time stays 0:00.
     */
    private String shown(int current, String nowPlaying, String playOrPause)
    {
        // For example shown(2, "", "play") marks Tone B current, leaves now playing empty and
        // shows the play button.
        return "== Tones (Audio177402)\n"
                + "  track 1: Tone A" + (current == 1 ? " [current]" : "") + " - A one-second tone at 440 Hz\n"
                + "  track 2: Tone B" + (current == 2 ? " [current]" : "") + " - A one-second tone at 660 Hz\n"
                + "  now playing: " + nowPlaying + "\n"
                + "  time: 0:00 / 0:01\n"
                + String.format(CONTROLS, playOrPause);
    }

    /**
     * Leaves the screen and comes back to it, which reloads its saved playlist.
     */
    private void leaveAndReturn(ActivityController<?> controller)
    {
        // Stopping saves the playlist and restarting loads it, as the broadcasts in
        // PlaylistManagerTest show; settling after each lets that work finish.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
    }

    private void click(int id)
    {
        click(screen, id);
    }

    private void click(Activity activity, int id)
    {
        // Settling after the click lets the screen and service act on it before any check.
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Lets the players run for this many milliseconds of the looper clock.
     */
    private void play(long millis)
    {
        // idleFor moves the main looper's clock on, so the shadow MediaPlayer and the screen's
        // timers advance by this much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void drag(SeekBar bar, float fraction)
    {
        // A down at the bar's left edge, a move to the target and an up, all stamped with one
        // time.
        long now = SystemClock.uptimeMillis();
        // The fraction of the width between the paddings; for example 0.8 on a 100-pixel bar
        // without padding gives x = 80.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }
}
