/*
 * Robolectric tests of the audio cache service, driven the way screens drive it. Intents with an
 * action and a string extra are started, and then the tests check the service's broadcasts, its
 * files on disk and the state it reports for each URI. For each test, a small HTTP server runs on
 * a loopback socket on its own thread, so downloads go through real sockets. The helpers start,
 * broadcast and uri tie the intents, the broadcasts and the server port together.
 */
package com.fennorex.aqasatcharqiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String EXTRA = "com.fennorex.aqasatcharqiya.extra.";
    /**
     * Twenty thousand ASCII bytes, four for each "tone"; the slow path sends only the first 500.
     */
    private static final byte[] AUDIO = "tone".repeat(5000).getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private ServerSocket server;
    /**
     * Written by the server thread and read by the test thread, so volatile makes the last
     * request's Accept header visible to the assertion.
     */
    private volatile String accept;

    /**
     * Serves *.html as HTML, slow* as audio dripped a byte each 10 ms (5 s at most), else audio.
     */
    @Before
    public void serve() throws IOException
    {
        // Port 0 takes any free port, which uri reads back; the backlog is 10 and the socket is
        // bound to the loopback address only.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // A timed-out accept throws an IOException that the loop catches, so the thread checks
        // isClosed at least every 10 seconds.
        server.setSoTimeout(10000);
        Thread thread = new Thread(() ->
        {
            while (!server.isClosed())
            {
                try (Socket socket = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // The request line "GET /a.wav HTTP/1.1" gives the path "/a.wav".
                    String path = in.readLine().split(" ")[1];
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
                    {
                        if (line.startsWith("Accept:")) accept = line.substring(7).trim();
                    }
                    OutputStream out = socket.getOutputStream();
                    // This is HTTP/1.0 with no Content-Length, so the body ends when the socket
                    // closes at the end of the try block.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav")
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // 500 bytes at 10 ms each keep a slow download running for about 5 seconds,
                    // long enough for the cancel test to catch it.
                    for (int i = 0; path.startsWith("/slow") && i < 500; ++i)
                    {
                        out.write(AUDIO, i, 1);
                        out.flush();
                        Thread.sleep(10);
                    }
                    if (!path.startsWith("/slow")) out.write(AUDIO);
                }
                catch (IOException | InterruptedException e)
                {
                    // a client that went away, or the server closed
                }
            }
        });
        // A daemon thread does not keep the test JVM alive while accept is still waiting.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void close() throws IOException
    {
        // Closing the socket makes a waiting accept throw, and the loop then ends on isClosed.
        server.close();
    }

    private String uri(String name)
    {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
    }

    /** Sends the cache service an intent as the screens do and lets the app settle. */
    private void start(String action, String extra, String value)
    {
        app.startService(new Intent("com.fennorex.aqasatcharqiya.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.settle();
    }

    /** The last broadcast of the cache service with this name. */
    private Intent broadcast(String name)
    {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            // The last match is kept, so after repeated actions the newest broadcast of that name
            // is the one checked.
            if (("com.fennorex.aqasatcharqiya.AudioCache.broadcast." + name).equals(intent.getAction())) last = intent;
        }
        assertNotNull(name, last);
        return last;
    }

    @Test
    public void downloadWritesTheFileAndBroadcastsDownloaded() throws IOException
    {
        String uri = uri("a.wav");
        start("DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache.getPath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getStatus(uri));
        // The server saw the download request ask for audio only.
        assertEquals("audio/*", accept);
    }

    @Test
    public void aSecondDownloadAnswersAlreadyInCache()
    {
        String uri = uri("a.wav");
        start("DOWNLOAD", "FROM_URI", uri);
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(cache.getPath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.READY, cache.getStatus(uri));
    }

    @Test
    public void anHtmlReplyIsRefused()
    {
        String uri = uri("login.html");
        start("DOWNLOAD", "FROM_URI", uri);
        assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getStatus(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsItsFile() throws InterruptedException
    {
        String uri = uri("slow.wav");
        cache.download(uri, false, false);
        // The downloader is started and cancelled outside settle, which would wait for the
        // download to end.
        FileDownloader downloader = host.service(FileDownloader.class);
        // The service intent that download queued is delivered by hand with startId 1; the cancel
        // intent later gets startId 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Polls up to 500 times at 10 ms, running main-looper tasks each time so that posted
        // status changes land, until the record reports DOWNLOADING.
        for (int i = 0; i < 500 && cache.getStatus(uri) != CacheItem.State.DOWNLOADING; ++i)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot()
    {
        String uri = uri("a.wav");
        start("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getPath(uri));
        start("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        // A folder that is not empty cannot be deleted.
        start("DOWNLOAD", "FROM_URI", uri);
        // Replacing the file with a folder that holds a child makes the service's delete fail.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        start("DELETE", "FROM_URI", uri);
        assertEquals("Unable to delete " + file, broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void theIndexIsSavedAndLoadedBack()
    {
        String saved = uri("a.wav");
        String later = uri("b.wav");
        start("DOWNLOAD", "FROM_URI", saved);
        start("SAVE_CACHE", "FILENAME", "index.dat");
        assertEquals("index.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        start("DOWNLOAD", "FROM_URI", later);
        // Loading the index saved before b.wav was downloaded restores a.wav and forgets b.wav,
        // and the cache directory stays under the app's cache dir.
        start("LOAD_CACHE", "FILENAME", "index.dat");
        assertEquals("index.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(saved));
        assertFalse(cache.contains(later));
        assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), cache.getDirectory());
    }

    @Test
    public void eachScreenSwitchesTheServiceToItsCacheFileSavingTheOtherFirst()
    {
        String uri = uri("a.wav");
        host.launch(Audio177402.class);
        start("DOWNLOAD", "FROM_URI", uri);
        // Opening the second screen saves the first screen's index and loads its own, which does
        // not list the URI; asking for the first screen's file brings the URI back.
        host.launch(Audio177416.class);
        assertEquals("Audio177402_cache.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Audio177416_cache.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.contains(uri));
        cache.requestCache("Audio177402_cache.dat");
        host.settle();
        assertTrue(cache.isCached(uri));
    }
}
