/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist, handling
 * LOAD, EXPAND and SAVE intents one at a time on its worker thread and announcing each outcome by
 * broadcast. The loaded or expanded playlist is kept in a static field that other code reads
 * through the static accessors. Every status change is also written to SharedPreferences, so the
 * static query methods can report progress from any context. CANCEL intents are acted on in
 * onStartCommand as they arrive, setting a flag and cancelling the live file or expander. The
 * worker checks that flag after loading or expanding, and EXPAND and SAVE both work on whatever
 * playlist was stored last.
 */
package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177416_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and callers. It is replaced only by a successful load or expansion or
   * by setCurrentPlaylist, so a failed load leaves the previous playlist in place.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Nothing resets it, so once set it holds for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the object doing the current work so a cancel from another thread can reach it. Each new
   * load, save or expansion replaces the reference.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * In-memory copy of the last status, which setStatus also persists. Broadcasts read this field
   * for their STATUS extra.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  
  public Audio177416_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audio177416_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the file loads without error or cancellation and passes the age
   * check. Every other path returns null, leaving STALE, ERROR_LOADING or NOT_FOUND for the caller
   * to forward. A cancelled load sets no status here, so LOADING stays until the caller replaces
   * it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        // The time is taken before the read, so time spent loading does not count toward the
        // file's age.
        long currentTime = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.encounteredError()))
        {
          // A positive max age rejects files that are too old or dated in the future
          long age = currentTime - this.playlistFile.timestamp;
          // With the default max age of 86400000 and a timestamp 90000000 ms old, the age exceeds
          // the limit and the result is STALE. A max age of 0 or less turns the check off.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistManagerStatus.STALE);
          }
          else
          {
            playlist = this.playlistFile.toPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
          }
        }
        else if (!this.playlistFile.isCancelled())
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must come before the IOException catch, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted value, so it works from any context even when the service is not running,
   * and returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
   * stored text is not a constant name.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistManagerStatus = PlaylistManagerStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return localPlaylistManagerStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Requires a non-null playlist and a non-empty filename. Invalid input or a write IOException
   * ends in ERROR_SAVING with an error broadcast. On success it broadcasts PLAYLIST_SAVED with the
   * filename and returns early, skipping that error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.write(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is set before anything is persisted so later broadcasts see it. commit writes
   * synchronously, so getStatus called elsewhere right afterward sees the new value.
   */
  private void setStatus(PlaylistManagerStatus paramPlaylistManagerStatus)
  {
    this.status = paramPlaylistManagerStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistManagerStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Extras are added only for non-null arguments, so receivers must treat a missing FILENAME or
   * PLAYLIST_ID as not applicable.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(localIntent);
  }
  
  /**
   * All three checks read the persisted status, so they reflect the last step recorded by the most
   * recent instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = getStatus(paramContextWrapper);
    return (localPlaylistManagerStatus == PlaylistManagerStatus.LOADING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = getStatus(paramContextWrapper);
    return (localPlaylistManagerStatus == PlaylistManagerStatus.SAVING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting()))) {
      this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    }
    // The expander is cancelled only while it is preparing or expanding.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPreparing()) || (this.playlistExpander.isExpanding()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistManagerStatus.LOADING);
        String file = intent.getStringExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME");
        // If the extra is absent, the max age defaults to 86400000 ms.
        long maxAgeMillis = intent.getLongExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((file != null) && (!"".equals(file)))
        {
          Playlist loadedPlaylist = loadPlaylist(file, maxAgeMillis);
          // Any of the three cancel sources turns the outcome into CANCELLED_LOADING, even when a
          // playlist was read, and currentPlaylist is then left unchanged.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent intent3 = new Intent();
              intent3.setAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intent3.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is stored before the broadcast, so receivers calling
              // getCurrentPlaylist see the new one.
              currentPlaylist = loadedPlaylist;
              intent3.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", file);
              sendBroadcast(intent3);
            }
            else
            {
              Intent intent4 = new Intent();
              intent4.setAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent4.addCategory("android.intent.category.DEFAULT");
              // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, as
              // set by loadPlaylist.
              intent4.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.STATUS", this.status.name());
              intent4.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME", file);
              sendBroadcast(intent4);
            }
          }
          else
          {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(file, null);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(file, null);
        }
      }
      else if ("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        // Takes a snapshot of the shared playlist. Without an earlier load or setCurrentPlaylist,
        // this ends in ERROR_EXPANDING with a null playlist id.
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          playlistId = playlist.id;
          // Each id names a string-array resource holding one field per track. The ids default to
          // 0 when the extras are absent.
          int filesResId = intent.getIntExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving also needs SAVE_AFTER_EXPANDING to be true. savePlaylist checks the filename
          // itself later.
          if (!"".equals(saveFilename))
          {
            saveAfterExpanding = false;
            if (intent.getBooleanExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
              saveAfterExpanding = true;
            }
          }
          // A cancel that arrived before expansion began is reported here, and the expander is
          // never created.
          if (this.cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.streamSource);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies description, artwork and author from the source playlist onto the
                // expander before expand(this) builds the new playlist from the four arrays.
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand(this);
              }
            }
          }
          // This is checked before the result, so a cancel during expansion wins even if the
          // expander returned a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistManagerStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent intent2 = new Intent();
              intent2.setAction("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent2.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced before the broadcast. An optional save then
              // follows and overwrites EXPANDED with SAVED or ERROR_SAVING.
              currentPlaylist = expandedPlaylist;
              intent2.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(intent2);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFilename);
            }
          }
          // An instance cancelled before expanding has already reported CANCELLED_EXPANDING.
          else if (!this.cancelled)
          {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist or no filename, savePlaylist moves this status straight on to
        // ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        boolean isCancel = "com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled here so they are not queued behind running work
    if ((intent != null) && ("com.fennorex.aqasatcharqiya.Audio177416.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag covers cancels that arrive before any file or expander exists, for example just
      // before an EXPAND starts.
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // Stopping leads to onDestroy, which cancels any remaining active read, write or expansion.
      stopSelf();
    }
    // The super call still queues the intent for onHandleIntent, so CANCEL also reaches the worker
    // after this handling.
    return super.onStartCommand(intent, flags, startId);
  }
}
