/*
 * Background service that loads, expands and saves one shared playlist on its worker thread, in
 * response to LOAD, EXPAND and SAVE intents. Each step records a status in SharedPreferences so
 * other components can poll it through getStatus and the isX helpers, and each result goes out as
 * a broadcast. A loaded or expanded playlist becomes the static current playlist, which EXPAND and
 * SAVE then operate on, so a load or setCurrentPlaylist must come first. A CANCEL intent is acted
 * on in onStartCommand on the main thread, so it can reach the file reader or expander while the
 * worker is busy with an earlier intent.
 */
package com.fennorex.aqasatcharqiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177402_PlaylistManager
extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; written by a successful load or expand and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in a field, and replaced on each load or save, so that onStartCommand and onDestroy on
	 * the main thread can mark the running read or write as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so later load and expand intents handled by
     * this same instance are treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    
    public Audio177402_PlaylistManager() {
        super("Audio177402_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return Audio177402_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns the playlist only when it was read and is young enough (status FRESH); otherwise
     * returns null with status NOT_FOUND, ERROR_LOADING or STALE, or leaves LOADING unchanged if
     * the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlistObj = null;
    	// Assigned to the field before reading starts so a cancel arriving during the read can
    	// reach it.
    	playlistStorage = new Playlist.PlaylistFile();
    	
    	if (playlistStorage != null)
    	{
			try
			{
				// Time is taken before the read, so the time spent reading does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// A cancelled read returns null without a new status; a failed one sets ERROR_LOADING.
				if (!playlistStorage.isCancelled() && playlistStorage.encounteredError()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (playlistStorage.isCancelled() || playlistStorage.encounteredError()) return playlistObj;
				
				// A non-positive maximum age accepts any saved playlist
				final long timestamp = playlistStorage.timestamp;
				// Example: maxAgeMillis 86,400,000 and a file saved two hours ago gives age
				// 7,200,000, so FRESH; a timestamp in the future gives a negative age and so
				// STALE.
				final long age = currentTime - timestamp;
				if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
					playlistObj = playlistStorage.toPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
				} else setStatus(PlaylistManagerStatus.STALE);
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
    	
    	return playlistObj;
    }
    
    /**
     * Reads the persisted status, so it reflects the last write by any instance; Enum.valueOf
     * throws IllegalArgumentException if the stored string is not a current constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) status = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; on success reports
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistManagerStatus.SAVING);
			// Stored in the field so onDestroy can see it writing; onDestroy leaves it running
			// while status is SAVING.
			playlistStorage = new Playlist.PlaylistFile(playlist);
			try
			{
				if (playlistStorage == null) return;
				playlistStorage.write(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
    	// Reached for invalid arguments or after an IOException from the write.
    	setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so getStatus called elsewhere sees the new value as soon as
     * this returns; the value is stored by enum name, so renaming a constant breaks reading older
     * stored values.
     */
    private void setStatus(PlaylistManagerStatus managerStatus)
    {
    	status = managerStatus;
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", managerStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The status extra lets receivers tell apart ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING; filename and id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }
    
    // Playlists operations
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistManagerStatus status = getStatus(context);
    	return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistManagerStatus status = getStatus(context);
    	return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }
    
	// Service
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
    	// A read or write in progress gets cancel reason CANCELLED unless a save is underway; an
    	// expander still preparing or expanding is cancelled.
    	if (status != PlaylistManagerStatus.SAVING && playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting()))
    	{
			playlistStorage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
    	{
			playlistExpander.cancel();
		}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// Persisted before reading so isLoadingOrExpanding reports true for the whole
    			// read.
    			setStatus(PlaylistManagerStatus.LOADING);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day when the extra is absent; zero or a negative value accepts a
    			// saved playlist of any age.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY);
    			if (filename != null && !"".equals(filename))
    			{
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    			// Any of three cancellations counts: the service flag, the file read, or an
	    			// expander left from an earlier expand in this instance.
	    			if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) &&
	    				(playlistExpander == null || !playlistExpander.isCancelled()))
	    			{
						// Broadcast whether or not the playlist was loaded
						Intent broadcastIntent;
						if (playlist != null)
						{
							broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Set before the broadcast so a receiver calling getCurrentPlaylist
					        // already gets the new playlist.
					        setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the status loadPlaylist left, for example NOT_FOUND or
					        // STALE.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
	    			}
					else
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
    			}
    			else
    			{
    				// A missing or empty filename fails before any file access.
    				setStatus(PlaylistManagerStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistManagerStatus.EXPANDING);
    			// Expanding needs a current playlist; without one the status becomes
    			// ERROR_EXPANDING and the error broadcast has neither filename nor id.
    			final Playlist playlist = currentPlaylist;
    			if (playlist != null)
    			{
    				final String playlistId = playlist.id;
    				
	    			// Each id defaults to 0 when absent, so callers must supply all four array
	    			// resource ids for getStringArray to find them.
	    			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this check, and savePlaylist then rejects it with
	    			// ERROR_SAVING.
	    			boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
	    			
	    			Playlist expandedPlaylist;
	    			
	    			if (cancelled)
	    			{
	    				expandedPlaylist = null;
	    				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (playlist != null)
	    			{
	    				Resources resources = getResources();
	    				if (resources != null)
	    				{
	    					// Stored in the field before expanding so a cancel from onStartCommand
	    					// or onDestroy can reach it.
	    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.streamSource);
	    					if (playlistExpander != null)
	    					{
	    						String[] fileParams = resources.getStringArray(filesId);
	    						String[] tracksTitles = resources.getStringArray(titlesId);
	    						String[] tracksDescriptions = resources.getStringArray(descriptionsId);
	    						String[] tracksTypes = resources.getStringArray(trackTypesId);
	    						Playlist.PlaylistExpander expander = playlistExpander;
	    						expander.title = playlist.title;
	    						expander.author = playlist.author;
	    						expander.description = playlist.description;
	    						expander.artwork = playlist.artwork;
	    						// The four arrays are passed in the order files, titles,
	    						// descriptions, track types.
	    						expandedPlaylist = expander.setTracks(fileParams, tracksTitles, tracksDescriptions, tracksTypes).expand(this);
	    					} else expandedPlaylist = null;
	    				} else expandedPlaylist = null;
	    			} else expandedPlaylist = null;
	    			// A cancelled expander reports CANCELLED_EXPANDING even if it returned a
	    			// playlist.
	    			if (playlistExpander != null && playlistExpander.isCancelled())
	    			{
	    				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    			else if (expandedPlaylist != null)
	    			{
	    				setStatus(PlaylistManagerStatus.EXPANDED);
	    				
	    				if (expandedPlaylist != null)
	    				{
		    				Intent broadcastIntent = new Intent();
		    		        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // The expanded playlist replaces the current one before receivers are
		    		        // told.
		    		        setCurrentPlaylist(expandedPlaylist);
		    		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				sendBroadcast(broadcastIntent);
	    				}
	    				
	    				// Runs on the same worker thread, so status moves from EXPANDED to SAVING
	    				// and then SAVED or ERROR_SAVING before the next intent is handled.
	    				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
	    			}
	    			// An instance cancelled before expanding has already reported CANCELLED_EXPANDING.
	    			else if (!cancelled)
	    			{
	    				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
    			}
    			else
    			{
    				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			setStatus(PlaylistManagerStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current; with none, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// Do nothing
    		}
    	}
    }

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel take effect while
	 * the worker is still busy; the CANCEL intent is still queued and reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue;
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStorage != null)
				{
					playlistStorage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
		    	if (playlistExpander != null)
		    	{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any work still running.
				stopSelf();
			}
		}
		returnValue = super.onStartCommand(intent, flags, startId);
		return returnValue;
	}
	
	// Action & extras
	
	static final String PREFS_NAME = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager";
	
	/**
	 * Request actions handled by onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.CANCEL";
	
	static final String ACTION_EXPAND = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.EXPAND";
	
	static final String EXTRA_FILENAME = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME"; // Also for action PLAYLIST_SAVED
	/**
	 * Maximum playlist age in milliseconds; MAX_AGE_ONE_DAY is 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Values for Extra MAX_AGE (time in milliseconds)
	static final long MAX_AGE_ONE_DAY = 1000 * 60 * 60 * 24;
	
	// Broadcasts
	
	static final String BROADCAST_ACTION_ERROR = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds a PlaylistManagerStatus name, which receivers can turn back into the enum with
	 * valueOf.
	 */
	static final String EXTRA_STATUS = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fennorex.aqasatcharqiya.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Success broadcasts; like the error broadcast, each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
