/*
 * Tests the share and track-info features of the Audio177402 and Audio177416 screens under
 * Robolectric, with a Host running their services and loopers. Each test launches screens through
 * the host and hands them playlists with show, which sets a playlist manager's current playlist
 * and broadcasts that it loaded. It then picks context items with select: group 4 shares a row and
 * group 6 opens its info. Results are read from the started share Intent (sharedText) or from info
 * dialog 2, which must replace progress dialog 3 (info).
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareAndInfoTest
{
    /**
     * JUnit makes a new test object for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @After
    public void forgetPlaylists()
    {
        // The current playlists are set through static setters, so a playlist that show sets in
        // one test would otherwise still be there in the next.
        Audio177402_PlaylistManager.setCurrentPlaylist(null);
        Audio177416_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void menuShareSendsTheServicesTrackElseTheCurrentItemElseTheAppLabel()
    {
        // With no service track, Tones shares its current item, which is Tone A on a fresh launch.
        Activity tones = host.launch(Audio177402.class).get();
        tones.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone A", sharedText(tones));

        // An empty playlist has no current item, so sharing falls back to the app's label.
        Activity list = show(host.launch(Audio177416.class).get());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Aqasat Charqiya", sharedText(list));

        // The service's now-playing text comes first, whichever screen started it.
        tones.findViewById(R.id.play).performClick();
        host.settle();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone A", sharedText(list));
    }

    @Test
    public void rowShareSendsTitleTagsInEachScreensOrderAndRemoteUri()
    {
        // Only this item has an http URI and tags, so only its shared text ends with the URI.
        AudioItem song = new AudioItem("http://127.0.0.1:1/song.mp3", "Song", "", AudioItem.Source.FILE);
        song.artist = "Artist";
        song.album = "Album";
        song.year = "1999";
        AudioItem dated = new AudioItem("dated.wav", "Dated", "", AudioItem.Source.FILE);
        dated.year = "2001";

        Activity tones = show(host.launch(Audio177402.class).get(), song, dated);
        // Audio177402 orders the tags album, artist, year, while Audio177416 below orders them
        // artist, album, year. The dated row has only a year, so its parentheses hold just that.
        select(tones, 4, 0);
        assertEquals("Listening to Song (Album, Artist, 1999) http://127.0.0.1:1/song.mp3", sharedText(tones));
        select(tones, 4, 1);
        assertEquals("Listening to Dated (2001)", sharedText(tones));

        Activity list = show(host.launch(Audio177416.class).get(), song);
        select(list, 4, 0);
        assertEquals("Listening to Song (Artist, Album, 1999) http://127.0.0.1:1/song.mp3", sharedText(list));
    }

    @Test
    public void assetInfoShowsItsTagsOr177402sTitleAndNothingForAMissingAsset() throws Exception
    {
        Activity list = show(host.launch(Audio177416.class).get(),
                new AudioItem("tone_c.wav", "C", "A tone at 523 Hz", AudioItem.Source.FILE),
                new AudioItem("gone.wav", "Gone", "", AudioItem.Source.FILE));
        // The WAV's RIFF INFO tags, registered for the asset's place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // The asset is opened only to learn its start offset within the package.
        try (AssetFileDescriptor asset = list.getAssets().openFd("Audio177416/tone_c.wav"))
        {
            DataSource source = DataSource.toDataSource("package@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone C");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plain Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        // The info title comes from the file's title tag, "Tone C", not the item's "C". The
        // description still comes from the item.
        select(list, 6, 0);
        assertEquals("Tone C | artist Test Signals | album Plain Tones | year 2026 | description A tone at 523 Hz",
                info(list));
        // A missing asset gives no info dialog, only the failure toast.
        select(list, 6, 1);
        assertNull(info(list));
        assertEquals("Failed to get the track info", ShadowToast.getTextOfLatestToast());

        Activity tones = host.launch(Audio177402.class).get();
        select(tones, 6, 0);
        // On Audio177402 the info shows the item's own title, with no tag fields visible.
        assertEquals("Tone A | description A one-second tone at 440 Hz", info(tones));
    }

    @Test
    public void aRotationWhileAssetInfoLoadsRestoresTheProgressDialogBeforeThePlaylist()
    {
        // No playlist is handed over, so picking info for row 0 starts a load while progress
        // dialog 3 shows, and the screen is then torn down as a rotation would do.
        ActivityController<Audio177416> loading = host.launch(Audio177416.class);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        loading.get().onContextItemSelected(item);
        Bundle state = new Bundle();
        loading.pause().stop().saveInstanceState(state).destroy();
        // The platform prepares the restored progress dialog as the new screen starts, before its
        // playlist has loaded; Robolectric restores no managed dialogs, so the test does it.
        Audio177416 rotated = Robolectric.buildActivity(Audio177416.class).create(state).start().get();
        rotated.onPrepareDialog(3, rotated.onCreateDialog(3));
        host.settle();
        // With the playlist not yet loaded, the restored load must end in the failure toast rather
        // than a crash.
        assertEquals("Failed to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamInfoShowsTheServersStatus() throws Exception
    {
        // Port 0 lets the server pick a free port, and 8 is its listener limit, which shows in the
        // status as the maximum.
        try (StreamServer server = new StreamServer(Paths.get("src/main/assets/Audio177402/tone_a.wav"), 0, 8);
                Socket listener = new Socket("127.0.0.1", URI.create(server.url()).getPort()))
        {
            listener.setSoTimeout(10000);
            OutputStream request = listener.getOutputStream();
            // A request for anything other than /7.html is a stream request, so this socket
            // becomes a listener.
            request.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream stream = listener.getInputStream();
            // The server counts a listener before it answers.
            assertEquals('H', stream.read());
            // The title joins the item's title, a blank line and the server's song title, which is
            // the file name without its extension. The bitrate is byteRate*8/1000 in integer
            // division, so 128 means 16000 to 16124 bytes a second.
            String expected = "Live\n\ntone_a | stream Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Maximum listeners: 8\nBitrate: 128 kbps | description Tones on air";
            AudioItem live = new AudioItem(server.url(), "Live", "Tones on air", AudioItem.Source.LIVE_STREAM);

            Activity tones = show(host.launch(Audio177402.class).get(), live);
            select(tones, 6, 0);
            assertEquals(expected, info(tones));
            Activity list = show(host.launch(Audio177416.class).get(), live);
            select(list, 6, 0);
            assertEquals(expected, info(list));
        }
    }

    @Test
    public void failedStreamShowsNoStatusAndIsNotFetchedAgainOn177416() throws Exception
    {
        String url;
        // The port had a listener only inside this try, so nothing is expected to answer at the
        // URL.
        try (ServerSocket closed = new ServerSocket(0))
        {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        AudioItem live = new AudioItem(url, "Live", "Tones on air", AudioItem.Source.LIVE_STREAM);

        Activity tones = show(host.launch(Audio177402.class).get(), live);
        select(tones, 6, 0);
        // When the status fetch fails, Audio177402 shows the plain info with no stream line.
        assertEquals("Live | description Tones on air", info(tones));

        Audio177416 list = (Audio177416) show(host.launch(Audio177416.class).get(), live);
        select(list, 6, 0);
        // Audio177416 records the URL whose status it failed to fetch.
        assertEquals(url, list.lastBadHtml);
        // Cancelling the dialog the failure left showing lets the screen go on.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        select(list, 6, 0);
        // Because the URL is recorded as failed, the second info request skips the fetch and shows
        // the plain info at once.
        assertEquals("Live | description Tones on air", info(list));
    }

    /**
     * Hands the screen a playlist of these items as its playlist manager does.
     */
    private Activity show(Activity screen, AudioItem... items)
    {
        String name = screen.getClass().getSimpleName();
        // A playlist named after the screen, such as "Audio177416/test", holding the given items
        // in order.
        Playlist playlist = new Playlist(name + "/test", Arrays.asList(items));
        if (screen instanceof Audio177402)
        {
            Audio177402_PlaylistManager.setCurrentPlaylist(playlist);
        }
        else
        {
            Audio177416_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The action is built from the screen's simple name, so it matches the PLAYLIST_LOADED
        // broadcast of whichever playlist manager was just set.
        screen.sendBroadcast(new Intent("com.fennorex.aqasatcharqiya." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        return screen;
    }

    private void select(Activity screen, int group, int position)
    {
        // The item id carries the row position and the group id picks the action, which is how the
        // screens read a context item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private static String sharedText(Activity screen)
    {
        // Robolectric takes the intent off its queue, so each call reads the next share that was
        // started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The showing info dialog's title and visible fields, or null when it does not show; the
     * progress dialog must be removed. The dialog is closed with its OK button.
     */
    private static String info(Activity screen)
    {
        // A progress dialog still shown means the info load never finished.
        assertNull("progress dialog left", shadowOf(screen).getDialogById(3));
        Dialog shown = shadowOf(screen).getDialogById(2);
        if (shown == null || !shown.isShowing())
        {
            return null;
        }
        // Builds "title | name value" for each visible field, in the fixed order of names and ids.
        StringBuilder text = new StringBuilder(((TextView) shown.findViewById(R.id.title_text)).getText());
        String[] names = {"artist", "album", "year", "stream", "description"};
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; ++i)
        {
            TextView field = (TextView) shown.findViewById(ids[i]);
            if (field.getVisibility() == View.VISIBLE)
            {
                text.append(" | ").append(names[i]).append(' ').append(field.getText());
            }
        }
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text.toString();
    }
}
