/*
 * Checks the two playlist manager services through their broadcasts and the playlist each holds as
 * current. The screens start the managers when they launch, stop and return, and tests also send
 * EXPAND, SAVE, LOAD and CANCEL intents built by manager. broadcasts reads the application's sent
 * intents past the count kept in seen, so each call reports only what happened since the previous
 * call. Saved files are aged or overwritten to reach the stale and unreadable cases. A local
 * socket server answers with M3U and PLS bodies for remote expansion.
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The shared prefix of every extra's key, used as EXTRA + "FILENAME" and so on.
     */
    private static final String EXTRA = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.";
    /**
     * The two rows Audio177416 shows once its playlist is in place, with Tone C current.
     */
    private static final String TONES = "  track 1: Tone C [current] - \n  track 2: Tone D - \n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many broadcast intents have already been reported; calling broadcasts() and ignoring its
     * result skips everything sent so far.
     */
    private int seen;

    /**
     * The playlist manager broadcasts sent since the last call, as "SCREEN:ACTION[:STATUS]".
     */
    private String broadcasts()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<String> names = new ArrayList<>();
        for (Intent intent : sent.subList(seen, sent.size()))
        {
            // Intents sent elsewhere in the app are skipped.
            if (!intent.getAction().contains(".PlaylistManager."))
            {
                continue;
            }
            // For example ...Audio177416.PlaylistManager.broadcast.PLAYLIST_SAVED becomes
            // 177416:PLAYLIST_SAVED.
            String action = intent.getAction().replace("com.fennorex.aqasatcharqiya.Audio", "")
                    .replace(".PlaylistManager.broadcast.", ":");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? action + ":" + status : action);
        }
        // Marks every sent intent as seen, so the next call starts after them.
        seen = sent.size();
        return names.toString();
    }

    /**
     * Dates the saved playlist file 25 hours back.
     */
    private void age(String filename) throws Exception
    {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        // Only the timestamp field changes; the tests then expect STALE, so 25 hours is past the
        // age the managers accept.
        json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(25).toMillis());
        Files.write(app.getFileStreamPath(filename).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Intent manager(Class<? extends Service> managerClass, String action)
    {
        // The screen name comes from the class name: Audio177402_PlaylistManager gives Audio177402
        // and, for example, the action ...Audio177402.PlaylistManager.action.EXPAND.
        String screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
        return new Intent("com.fennorex.aqasatcharqiya." + screen + ".PlaylistManager.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), managerClass);
    }

    @Test
    public void audio177416ExpandsWithoutAFileLoadsAFreshOneAndExpandsAStaleOrUnreadableOne() throws Exception
    {
        Host host = new Host();
        ActivityController<Audio177416> screen = host.launch(Audio177416.class);
        // With no file yet, the first launch reports NOT_FOUND, expands the playlist from
        // resources and saves it.
        assertEquals("[177416:PLAYLIST_NOT_LOADED:NOT_FOUND, 177416:PLAYLIST_EXPANDED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(screen.get()), Launcher.describe(screen.get()).contains(TONES));
        // The expanded first track is an asset named by its bare file name.
        AudioItem tone = Audio177416_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("tone_c.wav", tone.uri);
        assertTrue(tone.isAsset());
        // Teardown and settling come before the discarding broadcasts() call, so the next launch's
        // list holds only its own broadcasts.
        screen.pause().stop().destroy();
        host.settle();
        broadcasts();

        screen = host.launch(Audio177416.class);
        // A fresh saved file is loaded and then saved again, with no expansion.
        assertEquals("[177416:PLAYLIST_LOADED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(screen.get()).contains(TONES));
        screen.pause().stop().destroy();
        host.settle();
        broadcasts();

        // Once aged, the same file is reported STALE and the playlist is expanded again.
        age("Audio177416_playlist.json");
        screen = host.launch(Audio177416.class);
        assertEquals("[177416:PLAYLIST_NOT_LOADED:STALE, 177416:PLAYLIST_EXPANDED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(screen.get()).contains(TONES));
        screen.pause().stop().destroy();
        host.settle();
        broadcasts();

        // Valid JSON, but an array rather than the object that age() edits, so loading fails with
        // ERROR_LOADING and the screen expands again.
        Files.write(app.getFileStreamPath("Audio177416_playlist.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        screen = host.launch(Audio177416.class);
        assertEquals("[177416:PLAYLIST_NOT_LOADED:ERROR_LOADING, 177416:PLAYLIST_EXPANDED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(screen.get()).contains(TONES));
    }

    @Test
    public void refreshExpandsAgainUnderTheSpinnerLeavingSavesAndReturningLoads()
    {
        Host host = new Host();
        ActivityController<Audio177416> screen = host.launch(Audio177416.class);
        broadcasts();
        Activity activity = screen.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item is handled by the screen, which swaps in an action view, the spinner,
        // for as long as the expansion runs.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        // The spinner is removed once the expansion has finished.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("[177416:PLAYLIST_EXPANDED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(activity).contains(TONES));

        // Leaving the screen only saves; returning loads that save and then saves again.
        screen.pause().stop();
        host.settle();
        assertEquals("[177416:PLAYLIST_SAVED]", broadcasts());
        screen.restart().resume();
        host.settle();
        assertEquals("[177416:PLAYLIST_LOADED, 177416:PLAYLIST_SAVED]", broadcasts());
        assertTrue(Launcher.describe(activity).contains(TONES));
    }

    @Test
    public void audio177402ManagerExpandsSavesAndLoadsThroughItsActions() throws Exception
    {
        Host host = new Host();
        Audio177402_PlaylistManager.setCurrentPlaylist(new Playlist("Audio177402/list", Collections.emptyList()));
        // Expansion reads four string arrays by resource id and saves to list.json afterwards
        // because SAVE_AFTER_EXPANDING is true.
        Intent expand = manager(Audio177402_PlaylistManager.class, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio177402_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio177402_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio177402_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio177402_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        host.settle();
        assertEquals("[177402:PLAYLIST_EXPANDED, 177402:PLAYLIST_SAVED]", broadcasts());
        Playlist expanded = Audio177402_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone B", expanded.getItem(1).title);
        assertEquals("A one-second tone at 660 Hz", expanded.getItem(1).description);

        // SAVE and LOAD go out before a single settle, and their broadcasts come back in the order
        // sent.
        app.startService(manager(Audio177402_PlaylistManager.class, "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        app.startService(manager(Audio177402_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        host.settle();
        assertEquals("[177402:PLAYLIST_SAVED, 177402:PLAYLIST_LOADED]", broadcasts());
        Playlist loaded = Audio177402_PlaylistManager.getCurrentPlaylist();
        // The load yields a different object with the same content as the expanded one, and its
        // folder is Audio177402.
        assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.folder.equals("Audio177402"));
        assertEquals("Tone B", loaded.getItem(1).title);

        // Stale, missing and unreadable files are not loaded; a missing playlist file fails the
        // expansion.
        age("list.json");
        app.startService(manager(Audio177402_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        app.startService(manager(Audio177402_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        host.settle();
        Files.write(app.getFileStreamPath("list.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        app.startService(manager(Audio177402_PlaylistManager.class, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        // Swaps in Audio177416's file list while keeping this expansion's other extras.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio177416_track_files);
        app.startService(expand);
        host.settle();
        assertEquals("[177402:PLAYLIST_NOT_LOADED:STALE, 177402:PLAYLIST_NOT_LOADED:NOT_FOUND,"
                + " 177402:PLAYLIST_NOT_LOADED:ERROR_LOADING, 177402:ERROR:ERROR_EXPANDING]", broadcasts());
        // None of the failed loads or the failed expansion replaced the current playlist: it is
        // still the one loaded above.
        assertEquals(loaded, Audio177402_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelStopsEachManager()
    {
        Host host = new Host();
        Audio177402_PlaylistManager.setCurrentPlaylist(new Playlist("Audio177402/list", Collections.emptyList()));
        Audio177416_PlaylistManager.setCurrentPlaylist(new Playlist("Audio177416/list", Collections.emptyList()));
        for (Class<? extends Service> managerClass : List.of(Audio177402_PlaylistManager.class, Audio177416_PlaylistManager.class))
        {
            // The running instance is driven directly, so its start ids can be set.
            Service running = host.service(managerClass);
            // Start ids 1 to 3 in order: CANCEL comes first, so the EXPAND and LOAD behind it meet
            // a cancelled instance.
            running.onStartCommand(manager(managerClass, "CANCEL"), 0, 1);
            running.onStartCommand(manager(managerClass, "EXPAND"), 0, 2);
            running.onStartCommand(manager(managerClass, "LOAD").putExtra(EXTRA + "FILENAME", "list.json"), 0, 3);
            host.settle();
            // Having refused both later requests, the service stopped itself.
            assertTrue(shadowOf(running).isStoppedBySelf());
        }
        // A cancelled instance refuses an expansion and a load, reporting each cancelled.
        assertEquals("[177402:ERROR:CANCELLED_EXPANDING, 177402:ERROR:CANCELLED_LOADING,"
                + " 177416:ERROR:CANCELLED_EXPANDING, 177416:ERROR:CANCELLED_LOADING]", broadcasts());
    }

    @Test
    public void remotePlaylistsExpandAndACancelStopsTheDownload() throws Exception
    {
        // Port 0 takes any free port, with a backlog of 5, bound to the loopback address only.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            // accept gives up after 10 seconds, so a client that never connects ends the serving
            // thread with an exception instead of leaving it waiting.
            server.setSoTimeout(10000);
            String base = "http://127.0.0.1:" + server.getLocalPort();
            // Each expansion gets its own expander, since the second one is cancelled by the
            // server.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Remote/list", "");
            Thread serving = serve(server, expander,
                    "#EXTM3U\n#EXTINF:5,First\nfirst.mp3\n#EXTINF:3,First Song\nMy Music/first song.mp3\n" + base + "/other/second.mp3\n",
                    "[playlist]\nNumberOfEntries=2\nFile1=/third.mp3\nTitle1=Third\nFile2=fourth.mp3\n");
            // Three tracks with their titles, descriptions and source types: an M3U listing as
            // FILE, a PLS listing as LIVE_STREAM and a plain file.
            Playlist playlist = expander.setTracks(new String[] {base + "/m/list.m3u", base + "/p/list.pls", "plain.wav"},
                    new String[] {"M3U", "PLS", "Plain"}, new String[] {"", "", "A plain track"},
                    new String[] {"FILE", "LIVE_STREAM", "FILE"}).expand(app);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < playlist.size(); ++i)
            {
                AudioItem item = playlist.getItem(i);
                items.append(item.uri.replace(base, "")).append(' ').append(item.title).append(' ').append(item.source).append('\n');
            }
            // Relative entries resolve against the listing's URL with spaces encoded, so My
            // Music/first song.mp3 under /m/list.m3u becomes /m/My%20Music/first%20song.mp3.
            // Entries without a title take their file name, each takes its listing's source type,
            // and the plain track passes through with its own title.
            assertEquals("/m/first.mp3 First FILE\n/m/My%20Music/first%20song.mp3 First Song FILE\n/other/second.mp3 second.mp3 FILE\n/third.mp3 Third LIVE_STREAM\n"
                    + "/p/fourth.mp3 fourth.mp3 LIVE_STREAM\nplain.wav Plain FILE\n", items.toString());
            // Waits for the server thread to finish both answers before the socket is reused.
            serving.join(10000);

            // The server cancels the expander after the first track, then sends two more and waits
            // for the client to close: the expander reads at most one more line and stops.
            expander = new Playlist.PlaylistExpander("Remote/list", "");
            serving = serve(server, expander, (String) null);
            playlist = expander.setTracks(new String[] {base + "/slow.m3u"}, new String[] {""}, new String[] {""},
                    new String[] {"FILE"}).expand(app);
            // The cancel lands during the download, so fewer than the three served entries come
            // back.
            assertTrue(expander.isCancelled());
            assertTrue(playlist.size() < 3);
            serving.join(10000);
        }
    }

    /**
     * Answers one request per body; a null body sends a slow playlist that cancels the expander
     * midway and stays open until the client closes.
     */
    private static Thread serve(ServerSocket server, Playlist.PlaylistExpander expander, String... bodies)
    {
        Thread thread = new Thread(() ->
        {
            for (String body : bodies)
            {
                // One accepted connection per body, answered in order.
                try (Socket socket = server.accept())
                {
                    socket.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty())
                    {
                        // the request's lines up to the blank one
                    }
                    OutputStream out = socket.getOutputStream();
                    // HTTP/1.0 with no Content-Length, so the body ends only when the socket
                    // closes; the null case sends one.mp3 first.
                    out.write(("HTTP/1.0 200 OK\r\n\r\n" + (body != null ? body : "one.mp3\n")).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (body == null)
                    {
                        // The pause gives the expander time to read the first line before it is
                        // cancelled.
                        Thread.sleep(200);
                        expander.cancel();
                        out.write("two.mp3\nthree.mp3\n".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        // Blocks until the client sends a byte or closes, so the connection stays
                        // open until the expander gives up.
                        in.read();
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        thread.start();
        return thread;
    }
}
