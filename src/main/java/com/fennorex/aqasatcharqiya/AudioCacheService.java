/*
 * Runs an Android service that owns the in-memory map of cached audio items and coordinates three
 * helper services: a file downloader, a cache loader and a cache saver. Callers ask it to
 * download, delete or cancel an item, or to switch cache files. It starts the matching helper with
 * an intent, and when that helper's broadcast reaches one of the three receivers registered in
 * onCreate, it updates the map and rebroadcasts under its own action names. The fields
 * loadingFilename, savingFilename and pendingFilename record which load or save is in flight and
 * which file to load next, so switching away from a loaded file saves it before the new one is
 * loaded. Status changes from the map are both broadcast and passed to an optional client
 * listener.
 */
package com.fennorex.aqasatcharqiya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the cache file currently held in cache; it stays empty until a load succeeds, and
     * while empty requestCache loads directly instead of saving first.
     */
    private String loadedFilename = "";
    /**
     * Cache file to load once the running save reports back; empty means nothing is waiting.
     */
    private String pendingFilename = "";
    private boolean loading;
    private boolean saving;
    /**
     * File the loader is working on; loader broadcasts naming any other file are ignored, and
     * startLoad will not restart this one.
     */
    private String loadingFilename;
    /**
     * File the saver is working on; saver broadcasts naming any other file are ignored, and
     * startSave will not restart this one.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The live map, replaced as a whole when a load finishes and set to null in onDestroy, which
     * is why every delegating method checks it.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Optional client listener that gets each status change right after it is broadcast.
     */
    private StatusListener listener;


    /**
     * Delegates to the map; after onDestroy has nulled cache, this and the other accessors return
     * a neutral value (empty item, empty string, NONE or false) instead of throwing, and the
     * setters do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory(): "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemSize(String fromUri, int itemSize)
    {
        if (cache != null) cache.setItemSize(fromUri, itemSize);
    }

    @Override
    public final void setItemState(String fromUri, int bytesRead, CacheItem.State state)
    {
        if (cache != null) cache.setItemState(fromUri, bytesRead, state);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.State status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) cache.setItemPath(fromUri, path);
    }

    @Override
    public final void setItemComplete(String fromUri, boolean complete) {
        if (cache != null) cache.setItemComplete(fromUri, complete);
    }


    /**
     * Returns true when the file is already present or a download was started, and false for an
     * empty URI, a missing map, or caching turned off. With autoplay the request is carried
     * through to the later DOWNLOADED or ALREADY_IN_CACHE broadcast.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Shortcut: a cached entry whose file is still on disk is marked READY and announced
            // without contacting the downloader; overwrite=true skips this check.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File toFile = new File(toPath);
                // A cached entry whose file has vanished falls through to a fresh download.
                if (toFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.State.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }

            // The check comes after the shortcut, so files already on disk are still reported
            // while caching is off.
            if (!CachePreferences.isCachingEnabled())
            {
                return false;
            }

            cache.setStatus(fromUri, CacheItem.State.QUEUED);

            // Creates the cache folder if needed so the downloader can write into it.
            File toDir = new File(cache.getDirectory());
            toDir.mkdirs();
            // The new path is stored in the map first, so the TO_PATH sent to the downloader is
            // the one read back from the map.
            String toPath = cache.createPath(fromUri);
            cache.setItemPath(fromUri, toPath);
            Intent fileDownloader = new Intent(this, FileDownloader.class);
            fileDownloader.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
            fileDownloader.putExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH", cache.getPath(fromUri));
            fileDownloader.putExtra("com.fennorex.aqasatcharqiya.extra.ACCEPT_HEADER", "audio/*");
            fileDownloader.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", autoplay);
            // The downloader is always told not to overwrite; the overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            fileDownloader.putExtra("com.fennorex.aqasatcharqiya.extra.OVERWRITE", false);
            // text/html is listed as unacceptable, so a web page returned in place of audio is
            // refused by the downloader.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloader.putStringArrayListExtra("com.fennorex.aqasatcharqiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(fileDownloader);
            return true;
        } else
            return false;
    }

    /**
     * Sends a generic ERROR with an empty FILE and no message, so receivers cannot tell which item
     * or file failed.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as the enum name string, for example "DOWNLOADING", so receivers compare
     * names rather than enum values.
     */
    final void broadcastStatus(String fromUri, CacheItem.State status)
    {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.STATUS_CHANGE");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.fennorex.aqasatcharqiya.extra.STATUS", status.name());
        broadcastStatus.putExtra("com.fennorex.aqasatcharqiya.extra.FILE", fromUri);
        sendBroadcast(broadcastStatus);
    }

    @Override
    public final boolean contains(String fromUri)
    {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.State getStatus(String fromUri)
    {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.State.NONE;
    }

    @Override
    public final String getPath(String fromUri)
    {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri)
    {
        return cache != null ? cache.createPath(fromUri) : "";
    }


    /**
     * Starts the loader unless the name is empty, the map is gone, or the same file is already
     * loading. A name that was waiting in pendingFilename is cleared once its load starts.
     */
    final void startLoad(String filename)
    {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fennorex.aqasatcharqiya.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Sends the whole map, as a parcelable extra, to the saver together with the target file name;
     * a second request for the file already being saved is dropped.
     */
    private void startSave(String fromCache)
    {
        if (fromCache == null || fromCache.length() == 0 || cache == null || fromCache.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.fennorex.aqasatcharqiya.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.fennorex.aqasatcharqiya.extra.FILENAME", fromCache);
        saving = true;
        savingFilename = fromCache;
        startService(intent);
    }

    /**
     * Switches the service to the named cache file. Example: with "a.dat" loaded, requesting
     * "b.dat" sets pendingFilename to "b.dat" and saves "a.dat", and "b.dat" is loaded when the
     * saver reports back. Requesting "a.dat" again only clears any pending switch, and with
     * nothing loaded yet "b.dat" is loaded right away.
     */
    public final void requestCache(String filename)
    {
        if (filename.length() <= 0) return;
        if (loadedFilename == null || loadedFilename.length() == 0) {
            startLoad(filename);
        }
        else if (!filename.equals(loadedFilename)) {
            // save the current cache first, the requested one is loaded once saving finishes
            pendingFilename = filename;
            startSave(loadedFilename);
        }
        else {
            pendingFilename = "";
        }
    }

    /**
     * Sends a CANCEL action only to an item that is DOWNLOADING; a QUEUED item or any other state
     * is left alone. The CANCELLED status is set later, when the downloader's broadcast comes
     * back.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State status = cache.getStatus(fromUri);
            if (status != CacheItem.State.QUEUED && status == CacheItem.State.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.fennorex.aqasatcharqiya.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }

        }
    }

    /**
     * Returns false for an empty URI, a missing map, caching turned off, or an item not cached.
     * Otherwise it returns true at once, and the real outcome follows asynchronously as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePreferences.isCachingEnabled()) {
                return false;
            }
            else if (cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // Runs when the delete task finishes; success keeps the map entry but
                        // marks it incomplete and READY, so a later download will not take the
                        // cached-file shortcut.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cache.setItemComplete(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    // The failure message includes the file path, and FILE carries
                                    // the source URI so receivers can match the item.
                                    String message = getString(R.string.unable_to_delete_file, toPath);
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE", message);
                                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(broadcast);
                                }

                            }
                        });
                        deleteTask.execute(toPath);
                    }
                    else
                    {
                        // The file is already gone, so only the map is reset; no DELETED broadcast
                        // is sent in this case.
                        cache.setItemComplete(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.State.READY);
                    }
                }
                // True even when no path was stored or the delete later fails; callers learn the
                // result from broadcasts.
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void broadcastDeleted(String fromUri, String toUri) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.DELETED");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
        broadcastStatus.putExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH", toUri);
        sendBroadcast(broadcastStatus);
    }

    /**
     * Shared by the loader and saver receivers, so FILENAME names a cache file, not an item URI.
     */
    final void broadcastCancelled(String fromCache)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILENAME", fromCache);
        sendBroadcast(broadcast);
    }


    public AudioCacheService() { }

    /**
     * Hands the service itself to clients through ServiceBinder so they can call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer makes cache non-null on a first create; the EMPTY placeholder is
        // replaced too, since setDirectory and the listener need a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // The map is made without a context; the service gives it the cache folder.
        ((AudioCacheMap) cache).setDirectory(this);
        // Every status change the map reports is broadcast as STATUS_CHANGE and passed on to the
        // client listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.State status)
            {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });

        // listen for file downloader events
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null; onDestroy unregisters it
            // and nulls the field, so the pair stays balanced.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            FileDownloaderReceiver broadcastReceiver = new FileDownloaderReceiver();
            downloaderReceiver = broadcastReceiver;
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }

        // listen for cache saver events
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheSaverReceiver broadcastReceiver = new AudioCacheSaverReceiver();
            saverReceiver = broadcastReceiver;
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A fresh registration clears any stale save state, so a save of the same file is
                // not blocked by the duplicate check in startSave.
                saving = false;
                savingFilename = "";
            }
        }

        // listen for cache loader events
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheLoaderReceiver broadcastReceiver = new AudioCacheLoaderReceiver();
            loaderReceiver = broadcastReceiver;
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                // A fresh registration clears any stale load state, so a load of the same file is
                // not blocked by the duplicate check in startLoad.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered as not exported, which keeps broadcasts from
     * other apps out; older versions register it without that flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so replies from helpers started here are no longer handled
     * by this instance. Each save or load flag is reset along with its receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null )
        {
            this.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if (saverReceiver != null )
        {
            this.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null )
        {
            this.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Saves the current cache file before the map is dropped; it returns at once if nothing
        // was loaded, and it must run before cache is nulled because startSave needs the map.
        startSave(loadedFilename);

        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    //    Tells the system to call onRebind the next time a client binds to the service
    }

    /**
     * Dispatches on the intent action. Each branch returns START_NOT_STICKY, so the system does
     * not restart the service with these intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename ;
        if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.START")) {
            // nothing to do on a plain start
        } else if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the save goes to the default cache file name.
            filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.fennorex.aqasatcharqiya_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.LOAD_CACHE")) {
            // Without a FILENAME extra the load uses the same default name as the save, so the two
            // actions pair up.
            filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.fennorex.aqasatcharqiya_cache.dat";
            }
            startLoad(filename);
        } else if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.SET_ITEM")) {
            // Accepted but does nothing.
            return START_NOT_STICKY;
        } else if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fennorex.aqasatcharqiya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
            return START_NOT_STICKY;
        } else if (action.equals("com.fennorex.aqasatcharqiya.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. URIs that are not in
     * the current map are ignored, for example when another cache file was loaded while a download
     * was running.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH");
                    // The TO_PATH reported by the downloader is passed on as is, not read from the
                    // map.
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            if ("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH");
                    // A finished download marks the item complete, then DOWNLOADED; the autoplay
                    // flag from the original request is passed on to listeners.
                    cache.setItemComplete(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if ("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the status changes here; the service sends no AudioCache CANCELLED
                    // broadcast for a download, though STATUS_CHANGE still carries it.
                    cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                }
            } else if ("com.fennorex.aqasatcharqiya.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE");
                    // The downloader's message goes with the source URI, as for a failed delete.
                    // Without a message, the generic ERROR broadcast with an empty FILE is sent
                    // instead.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                }

            }
        }
    }

    /**
     * Handles loader results only for the file named in loadingFilename; results for any other
     * name are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    AudioCacheMap audioCacheMap = intent.getParcelableExtra("com.fennorex.aqasatcharqiya.extra.AUDIO_CACHE");
                    // The loaded map replaces the live one outright, so any status held only in
                    // the old map is discarded.
                    cache = audioCacheMap;

                    if (filename.equals(pendingFilename)) pendingFilename = "";

                    // The new map object has no listener yet, so the same forwarding listener set
                    // up in onCreate is attached again.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.State status)
                        {
                            broadcastStatus(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);

                    // The flags are cleared after the LOADED broadcast, so a LOAD_CACHE for this
                    // file sent while the broadcast is handled is still treated as a duplicate.
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // A cancelled or failed load leaves loadedFilename and the old map unchanged.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.fennorex.aqasatcharqiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results only for the file named in savingFilename. Whether the save succeeded,
     * was cancelled or failed, a waiting file in pendingFilename is loaded next, so a cache switch
     * goes ahead even after a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fennorex.aqasatcharqiya.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fennorex.aqasatcharqiya.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // startLoad already clears pendingFilename when the names match; clearing
                        // it again here also covers the case where startLoad returned early, for
                        // example because that file was already loading.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fennorex.aqasatcharqiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

}
