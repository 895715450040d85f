/*
 * Runs one playlist screen. It builds or loads the track list, binds to AudioService, and mirrors
 * the service's broadcasts into a seek bar, play/pause buttons, a blinking time label and
 * shuffle/repeat indicators. Expandable playlists are loaded, expanded and saved through
 * Audio177402_PlaylistManager. Its replies arrive at PlaylistManagerReceiver, which swaps in the
 * new Playlist and passes it to the service. Track context menus lead to info dialogs filled by
 * background tasks, sharing, cache downloads, and setting a track as a system sound after
 * permission steps. Receivers and the service binding live from onStart to onStop, so UI paths
 * tolerate a null service or view.
 */
package com.fennorex.aqasatcharqiya;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity: shows the playlist with playback controls, track
 * info, and lets tracks be shared or set as ringtone, notification or alarm
 * sound.
 */
public class Audio177402 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
        }
    }


    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the
     * service's playlist isSameAs this screen's, so playback started from another screen never
     * moves this seek bar or title. It is registered in onStart and unregistered in onStop, so it
     * only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.fennorex.aqasatcharqiya.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.STATE");
                    int playerType = intent.getIntExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException when the STATE extra is absent and
                    // IllegalArgumentException for a name that is not a PlaybackState constant.
                    // Senders of STATE_CHANGED must therefore always include a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        case Playing:
                        {
                            // updateSeekBar re-reads duration and position and restarts the
                            // one-second progressUpdater loop. Any blinking left from a pause is
                            // then ended, and the time label is forced visible because the blinker
                            // may have stopped on its invisible phase.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Stopped:
                        {
                            // onStop nulls seekBar, so after a restart the view is looked up again
                            // here before it is reset to zero.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it shows something other than the
                            // no_track text. A screen already showing no_track keeps that message
                            // instead of going blank.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        }
                        // Paused starts the blinker, which keeps toggling the current-time label
                        // until a Playing, Stopped or Preparing broadcast stops it and makes the
                        // label visible again.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        }
                        // Preparing shows the new track's text at once and resets progress to
                        // 0:00, because the duration may not be known yet. The full seek bar setup
                        // happens when the Playing broadcast calls updateSeekBar.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws the whole list so the rows marking the current
                    // track follow the service. recyclerView is set in onCreate before any
                    // receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fennorex.aqasatcharqiya.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra uses the same units as the seek bar's max, which
                    // updateSeekBar takes from getDuration, and as TimeFormat.format. A missing
                    // extra moves the bar to 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.fennorex.aqasatcharqiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.fennorex.aqasatcharqiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.NOW_PLAYING_TEXT");
                    // Null or empty text falls back to no_track. Non-empty text is blanked while
                    // the service is Stopped and the title is not no_track, which matches the
                    // Stopped branch above so a stopped player keeps an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTitleText(nowPlayingText);
                }
                else if ("com.fennorex.aqasatcharqiya.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the current title untouched; only a supplied error
                    // string replaces it.
                    String errorMessage = intent.getStringExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Reconciles cache records with the playlist on a worker thread. It clears the complete flag
     * of entries it cannot confirm, restarts queued downloads when preferences allow, and sets
     * PLAYING, STREAMING, PAUSED or STOPPED to match what AudioService is really doing. It returns
     * true when any record changed, so onPostExecute redraws the list once rather than per item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cacheService and audioService the task reads. It must be
         * assigned before execute, because doInBackground dereferences it without a null check.
         */
        Audio177402 activity;


        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true on any record change; onPostExecute uses it to decide whether the
            // adapter must be notified.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean verifyCompleteFiles = CachePreferences.verifyCompleteFiles();
                boolean autostartQueued = CachePreferences.resumeQueuedDownloads();
                if (activity.audioService != null)
                {
                    // When the service is playing another playlist, nowPlaying is
                    // AudioItem.empty(). Both status branches below also test playingPlaylist, so
                    // no row of this list is treated as the service's current track.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before every item, so the cancel(true) issued in
                    // onStop stops the scan between items rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean audioNowPlaying = audioItem.isSameTrack(nowPlaying);

                            // Ensure that complete items really exist.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete)
                                {
                                    // With verification turned off, every complete entry loses its
                                    // flag. With it on, only entries whose cache file is missing
                                    // on disk lose it, which is what cachedFileExists checks.
                                    if (!verifyCompleteFiles || !activity.cachedFileExists(uri))
                                    {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.State status = cacheItem.status;
                                // Queued entries are restarted only for downloadable, non-live
                                // items. The call uses the same arguments as context-menu group
                                // 12.
                                if (autostartQueued && status == CacheItem.State.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                {
                                    // A PLAYING or STREAMING record left on a track the service is
                                    // not currently on is reset to STOPPED. For example, a track
                                    // that stopped while the app was away keeps no stale
                                    // indicator.
                                    if (!playingPlaylist || !audioNowPlaying)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. A stopped service leaves whatever status the
                            // steps above already set.
                            if (playingPlaylist && audioNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.State.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound AudioService only the complete-file check runs. Statuses are
                    // left as they are, since there is no playback state to compare them with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            // Ensure that complete items really exist.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete)
                                {
                                    if (!verifyCompleteFiles || !activity.cachedFileExists(uri))
                                    {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is untyped; onPostExecute casts it back to Boolean.
            return changed;
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast matches the Boolean that doInBackground always returns. A cancelled task
            // never redraws, even if records were already changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() &&
                    changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the screen's Playlist
     * with the manager's current one while keeping the stored shuffle and repeat modes. NOT_LOADED
     * falls back to an expand. An ERROR carrying ERROR_EXPANDING only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist yet or is on one that isSameAs this screen's, so the service is
                // re-pointed only when it was idle or already on this playlist.
                boolean wasPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from shared preferences before the swap, so the user's
                // choices carry over to the freshly built Playlist object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current index and player state into
                    // the new object before handing it to the service.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back straight away. The EXPANDED branch does not do
                    // this because requestPlaylistExpand already asks the manager to save after
                    // expanding.
                    requestPlaylistSave();

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // resumePosition is zeroed here, as it is after every setPlaylist call in
                        // this class.
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // Blink if paused during playlist.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }


            else if ("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the tracks are expanded instead.
                // requestPlaylistExpand also starts the refresh spinner, which the EXPANDED or
                // ERROR reply stops.
                requestPlaylistExpand();
            }


            else if ("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when getCurrentPlaylist returned null, so a fruitless
                // expand never leaves it running.
                stopRefreshProgress();
            }


            else if ("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }


            else if ("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a STATUS string that is not a PlaylistManagerStatus
                    // constant. A missing extra is skipped by the null check above.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Shared by all instances. isParentReachable asks it whether up navigation can reach a parent
     * screen.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it on each show, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation, reapplied after the
     * description is set, and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;

    /**
     * These trackInfo strings are what dialog 2 displays. showTrackInfo fills them and
     * onSaveInstanceState persists them, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, and a non-null value on restore marks the info flow as in progress.
     */
    AudioItem pendingTrackItem;
    private boolean cacheBound;
    private boolean cacheStarting;

    /**
     * Running info task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoLoadTask pendingTrackTask;

    /**
     * Compared against a live stream's URI by hasNewHtml to choose between fetching server
     * metadata and showing empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * -1 means unset; onCreate replaces it with AppLabel.getDefaultId. The value is later passed
     * to AppLabel.getText to build the fallback share text.
     */
    int appNameId;

    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager. It gates
     * the save in onStop and the resync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList (with an idle service, or one paused on another
     * playlist) or service connection starts track 0 and clears the flag. onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh action, or null when the menu lacks it. startRefreshProgress and
     * stopRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner when it is set, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Last toolbar swatch color, also applied as the background of the player controls.
     */
    private int toolbarColor;
    /**
     * True while the info dialog is meant to be shown. Its button and cancel both clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be replaced by the manager's or the service's object, and it
     * stays null until a build, load or expand finishes.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with pendingTrackIndex, carries a sound request across permission prompts: 1 is
     * ringtone, 2 notification, 3 alarm. -1 means nothing is pending.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    /**
     * Last text given to setTitleText. It is compared with no_track to decide when to blank the
     * title, and saved across recreation.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast;
    private AudioService audioService;
    /**
     * accentTint colors active controls and inactiveTint colors indicators that are off.
     * applyThemeColors derives the inactive tint from the accent tint.
     */
    private int accentTint;
    private int inactiveTint;
    /**
     * serviceStarting is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, which avoids a second binding while one is
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * View caches looked up lazily. onStop nulls titleView and seekBar so they are found again
     * after a restart, and updateSeekBar treats a null titleView as the cue to refresh the title.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flags gating the per-track context menu entries and the share action; the constructor sets
     * all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Phase of the blinker: the next tick shows the time label when this is true and hides it when
     * false, then flips the flag.
     */
    private boolean blinkVisible;
    /**
     * A no-argument Handler binds to the constructing thread's looper, which is the main thread
     * for an activity. Task callbacks use it to post dialog changes.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until it is known.
     */
    private int lastRotation;


    /**
     * -1 marks appNameId, permissionRequestCode and pendingTrackIndex as unset.
     */
    public Audio177402()
    {
        super();

        appNameId = -1;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // The tint until applyThemeColors sets the real values.
        accentTint = 0xDFFFFFFF;
        inactiveTint = 0xDFFFFFFF;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }


    /**
     * Each entry's item id is the track position and its group id selects the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
     * positions produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // Track info is offered only for a non-null item, since onContextItemSelected
                // needs the item to start the lookup.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony; setTrackAsSound repeats this
            // check.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * -1 takes the accent from the toolbar theme's text color, and any other value is used as is.
     * inactiveTint is the accent dimmed through the toolbar theme when one exists. Play, pause,
     * prev, next and the texts get the accent; shuffle and repeat get the dimmed tint until the
     * indicator updaters re-tint them per mode.
     */
    private void applyThemeColors(int accentColorValue)
    {
        if (accentColorValue == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                accentTint = ThemeUtils.textColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        }
        else
        {
            accentTint = accentColorValue;
        }

        // Starts equal to the accent, so it is valid even when the activity has no toolbar theme.
        inactiveTint = accentTint;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveTint = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, toolbarThemeId), accentTint);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentTint);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(accentTint);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(accentTint);
        }
    }


    /**
     * Builds the track's share line. A title is followed by a parenthesised, comma-joined list of
     * its non-empty album, artist and year, then the URI for remote items. For example, title
     * Song, artist A, year 1999 and no album give "Song (A, 1999)". An untitled item contributes
     * only its URI, without the remote suffix.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String s = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            // An untitled item with a blank URI leaves s empty.
            if (title == null || title.length() <= 0)
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    s = audioItem.uri;
                }
            }
            else
            {
                s = title;

                String album = audioItem.album;
                boolean hasAlbum = (album != null && album.length() > 0);

                String artist = audioItem.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);

                String year = audioItem.year;
                boolean hasYear = (year != null &&
                        year.length() > 0);

                // The nested branches keep commas only between present parts. Album plus year
                // gives "(Alb, 1999)", and year alone gives "(1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                }

                if (audioItem.isRemote())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
        }

        // The text always passes through the listening_to format, even for a null item, where the
        // argument is empty.
        return (getString(R.string.listening_to, s));
    }


    /**
     * False for an unbound cache service or a blank URI. Otherwise it checks the file at the path
     * the cache service gives for the URI. CacheSyncTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }


    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
     * scroll position that savePosition stored under listIndex in this activity's private
     * preferences, defaulting to 0.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            // The adapter gets this activity as context and as its click and menu listener,
            // together with the row layout.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177402));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {

                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or is paused on a
            // different playlist, so active playback is never interrupted.
            if (pendingPlaylistRefresh && playlist != null &&
                    audioService != null)
            {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }


    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned. From
     * M on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean possible = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            possible = Settings.System.canWrite(this);
        }

        return possible;
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }
    

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Telephony is assumed when the TelephonyManager is unavailable. Otherwise a phone type of
     * PHONE_TYPE_NONE means the device has no telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            hasTelephony = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (hasTelephony);
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null always gives false.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True only with a bound service whose playlist isSameAs this screen's. It gates the
     * receivers, the prev/next routing and the play/pause buttons.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = false;

        if (audioService != null)
        {
            if (playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
            {
                playingPlaylist = true;
            }
        }

        return (playingPlaylist);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The
     * playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity",
                        MODE_PRIVATE);
        if (preferences != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // With preferences present, valueOf either returns a constant or throws, so this branch
        // only runs when getSharedPreferences returned null.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode =
                        audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same scheme as getRepeatMode, but with the PLAYLIST_MODE key and SEQUENTIAL as the default
     * and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity",
                        MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode =
                        audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Maps RingtoneManager types to display names for the toasts in setTrackAsSound. Any other
     * value throws IllegalArgumentException, so only the three types used in this class may be
     * passed.
     */
    private String soundTypeName(int soundType)
    {
        int typeNameId;

        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
        {
            typeNameId = R.string.ringtone;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION:
        {
            typeNameId = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_ALARM:
        {
            typeNameId = R.string.alarm_sound;
            break;
        }

        default:
        {
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        }

        return (getString(typeNameId));
    }


    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }


    /**
     * Delegates to navHelper with the material argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navHelper.canNavigateUp(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }


    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds and a request is pending, the flow
     * moves on to the storage permission step; otherwise the pending request is dropped. The
     * result code is not used, and canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
        case 50:
        {
            if (canWriteSettings())
            {
                // Both values must still be set. A cancelled confirm dialog would already have
                // reset them to -1.
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1)
                {
                    requestFileSavePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Routes control taps. Play, pause and stop go to AudioService as startService intents. Prev
     * and next go to the service only while it is on this playlist; otherwise they just move the
     * playlist's current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands over this screen's playlist and starts at its current
                    // index, or 0 without a playlist. PLAYER_TYPE 0 matches the bind intent built
                    // in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennorex.aqasatcharqiya.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist implies a bound service, so audioService is not null in this
                // branch.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // Without service playback, prev and next only change which row is current, so
                    // the next play starts from there.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example cycle: with OFF stored, a tap sets ONE_TRACK and toasts
                // repeating_current_song; the next tap sets ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
                }
            }
        }
    }


    /**
     * The item id is the track position set in onCreateTrackContextMenu, and the group id selects
     * the action. Sound groups 1 to 3 need the write-settings grant and then storage permission
     * before setTrackAsSound runs. Unknown groups and NO_POSITION ids fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Positions are carried in the item id, so an id of NO_POSITION can't name a track.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // With the grant present it goes straight to the storage permission step.
                    // Otherwise the write-settings dialog comes first, and onActivityResult
                    // resumes the flow.
                    if (canWriteSettings())
                    {
                        requestFileSavePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestFileSavePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestFileSavePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Groups 11 and 12 cache a downloadable, non-live track, with AUTOPLAY true for 11 and
            // false for 12. Without a bound cache service, the same request is sent as a DOWNLOAD
            // intent to AudioCacheService.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fennorex.aqasatcharqiya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track at this position through playTrackAt.
            case 14:
            {
                playTrackAt(position);
                break;
            }

            case 15:
            {
                playTrackAt(position);
                break;
            }

            // Groups 16 and 17 pause or stop only when this row is the current track of the
            // playlist the service is on. Auto-play is turned off and the resume position zeroed
            // first.
            case 16:
            {
                if (audioService != null && playlist != null && isPlayingPlaylist())
                {
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null && isPlayingPlaylist())
                {
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            // Rewinds a track. The current track of this playlist is also seeked to 0 by the
            // service, and the cached size is reset to 0 whenever a cache service is bound. The
            // list redraws only if one of these happened.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, falling back to a DELETE intent when no cache service is
            // bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.aqasatcharqiya.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Stores the track and opens progress dialog 3. onPrepareDialog then starts the
            // matching info task, and showTrackInfo later replaces it with dialog 2.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        track.source.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            }

            // Share builds its text with buildNowPlayingText. When sharing is disabled or the item
            // is missing, intent stays null and no activity starts.
            case 4:
            {
                Intent intent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String text = buildNowPlayingText(track);
                            // Same fallback as the options-menu share: the app label is used when
                            // no text was built.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppLabel.getText(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }

            default:
            {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, and the
     * recycler view with its layout manager exists before any playlist is built and shown.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio177402_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Specify the music_controls layout to ViewStub
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of assigning
            // a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // True when the info dialog was showing or a track info fetch was pending; it selects the
        // max age passed to requestPlaylistLoad below.
        boolean restoringTrackInfo = false;

        // Create the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppLabel.getDefaultId(this);
        }

        // Restores what onSaveInstanceState wrote. The keys must match exactly, including
        // LastBad7Html and GettingTrackInfo.
        if (savedState != null)
        {
            showingTrackInfo = restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");

            // A restored pending fetch counts as showing info for the load age below, without
            // setting the field.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // With the manager idle, the activity starts the work itself: expandable playlists are
        // loaded from the saved file, and others are built synchronously from the track resource
        // arrays. With the manager busy, its broadcasts will deliver the playlist, so only the
        // refresh flags and spinner are restored.
        if (!Audio177402_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177402_track_types,
                    R.array.Audio177402_track_files);
            if (playlistExpandable)
            {
                // Ensure that the options menu creates the Refresh/Update
                // action.
                needRefreshAction = true;

                // A day, the same max age onRestart uses after a SAVED status. A pending info
                // fetch passes 0 instead.
                requestPlaylistLoad(restoringTrackInfo ? 0L :
                        Audio177402_PlaylistManager.MAX_AGE_ONE_DAY);
            }
            else
            {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                // The same id, source type, modes and owner class are set in
                // requestPlaylistExpand, so both paths build equivalent playlists.
                playlistBuilder.id = "Audio177402/playlist_651986_550641_177402";
                Playlist.Builder loadedBuilder = playlistBuilder.loadTracks(this, R.array.Audio177402_track_files,
                        R.array.Audio177402_track_titles,
                        R.array.Audio177402_track_descriptions,
                        R.array.Audio177402_track_types);
                loadedBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClass = getClass().getName();
                playlist = loadedBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // Only a fresh start recomputes these; a restored state already carries them.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177402_track_types, R.array.Audio177402_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio177402_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this,
                findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation is kept in lastRotation; -1 stays when there is no display.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme. onToolbarSwatchReady
        // applies the colors again with its own accent value.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads. Both use the managed-dialog API, so onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        // Both closing paths clear showingTrackInfo, so a recreated activity does not treat the
        // dialog as still open.
        case 2:
        {
            // View is used by onPrepareDialog() too.
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                            null);

            dialog = (new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create());
            break;
        }

        // Dialog 3 has no buttons; only cancelling or a posted removeDialog ends it.
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling cancels the pending task and drops the item. removeDialog
                    // discards the dialog so the next request builds a fresh one.
                    if (pendingTrackTask != null)
                    {
                        pendingTrackTask.cancel(true);
                        pendingTrackTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return (dialog);
    }

    /**
     * Share is pinned as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only for expandable playlists, and a spinner requested before the menu existed
     * (startProgressWhenActionReady) is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set in onCreate before the menu is built, so the refresh item's
        // presence follows the playlist type.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info task and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share, stop, refresh and the mode entries are handled here. The shuffle entries set the mode
     * but report false, as do repeat entries without a playlist, so the superclass still sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.share:
        {
            String text = "";

            // With a service track, the text is the service's now-playing text, skipped when it
            // equals no_track, plus the URI of a remote item.
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += nowPlaying.uri;
                }
            }
            else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is used;
                // buildNowPlayingText already adds listening_to.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            // The app label is the last fallback, so the shared text is never empty.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to,
                        AppLabel.getText(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            break;
        }

        case R.id.stop:
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        }

        case R.id.refresh:
        {
            // The scroll position is saved first, so refreshTrackList can restore it after the
            // expanded list arrives.
            savePosition();
            requestPlaylistExpand();
            break;
        }

        // handled stays false so the superclass also processes the selection.
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        }

        // Repeat entries take effect only with a playlist; otherwise they fall through to the
        // superclass.
        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;
        }

        // This entry always just shows the no_current_track message.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        default:
        {
            handled = false;
            break;
        }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each info field's heading, separator and text are shown only when the field is
     * non-empty and hidden otherwise; an empty title shows track_has_no_title. For dialog 3, the
     * info task for pendingTrackItem is started, or the dialog is removed when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id,
            Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = trackInfoView.
                            findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // Only the title always shows, because it has a fallback text.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The same show-or-hide pattern repeats for artist, album, year, shoutcast and
                    // description.
                    View headingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_heading);
                    separatorView =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)
                            trackInfoView.
                                    findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            trackInfoView.
                                    findViewById(R.id.description_heading);
                    separatorView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until after the pending layout pass, so
                            // the restored trackInfoScrollY applies to the new description text.
                            final ScrollView scrollView =
                                    trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null)
                        {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Captured as final so the task callbacks refer to this item even if pendingTrackItem
            // changes.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                // Live streams are queried for their server metadata, other
                // tracks are read from the asset or file.
                if (audioItem.source.isLiveStream())
                {
                    // Live streams fetch server metadata through RemoteTrackInfoTask only when
                    // hasNewHtml reports a URI different from lastBadHtml. Otherwise the
                    // dialog gets empty metadata at once.
                    if (hasNewHtml(audioItem.uri))
                    {
                        pendingTrackItem =
                                audioItem;
                        RemoteTrackInfoTask remoteTrackTask =
                                new RemoteTrackInfoTask(new RemoteTrackInfoTask.DoneCallback()
                                {
                                    @Override
                                    public final void onDone(IcecastMetadata metadata)
                                    {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                });

                        pendingTrackTask = remoteTrackTask;
                        remoteTrackTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, IcecastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;

                    TrackInfoLoadTask.DoneCallback infoCallback = new TrackInfoLoadTask.DoneCallback()
                    {
                        @Override
                        public final void onDone()
                        {
                            showTrackInfo(audioItem, IcecastMetadata.empty());
                        }
                    };

                    // Asset tracks are opened relative to playlist.folder when one is set. For
                    // example, folder audio and uri a.mp3 give audio/a.mp3.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTrackTask =
                                new AssetTrackInfoTask(infoCallback);
                        pendingTrackTask = assetTrackTask;

                        try
                        {
                            String path =
                                    audioItem.uri;
                            // A restored dialog can be prepared before the playlist is loaded.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path =
                                        folder + "/" +
                                                audioItem.uri;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                            // The opened descriptor is handed to the task, which reads the track
                            // info off the main thread.
                            assetTrackTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset can't be opened, the pending state is cleared and
                            // removing dialog 3 is posted rather than done at once, because this
                            // runs while the dialog is being shown.
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live track is read by LocalTrackInfoTask from its URI.
                        LocalTrackInfoTask localTrackTask =
                                new LocalTrackInfoTask(infoCallback);

                        pendingTrackTask = localTrackTask;
                        localTrackTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to load, so the progress dialog is removed
                // on a later message.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked. An unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem itemToCheck =
                        shuffleMenu.
                                findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id;
                switch (getRepeatMode())
                {
                case OFF:
                {
                    id = R.id.repeat_mode_off;
                    break;
                }

                case ONE_TRACK:
                {
                    id = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS:
                {
                    id = R.id.repeat_mode_all;
                    break;
                }

                default:
                {
                    id = R.id.repeat_mode_off;
                    break;
                }
                }
                MenuItem itemToCheck = repeatMenu.findItem(id);
                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestFileSavePermission. A grant runs
     * setTrackAsSound with the remembered pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // Cleared after any result, granted or not, since setTrackAsSound has already read the
        // index.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, resyncs with the manager on return. After an EXPANDED status it
     * expands again; after SAVED it reloads the file with the same 24-hour max age as onCreate.
     * Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistManagerStatus status =
                    Audio177402_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                requestPlaylistLoad(Audio177402_PlaylistManager.MAX_AGE_ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog's scroll offset is read live only
     * while the info dialog is showing; otherwise TrackInfoScrollY is left out and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        int scrollY = 0;

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live offset also updates the field, so a later prepare of dialog 2 in this instance
        // scrolls to it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action unless it is bound or binding, and to
     * AudioCacheService unless it is bound. Then it registers
     * the three receivers, each only if not already registered, so repeated starts never register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries PLAYER_TYPE 0, as the play intent in onClick does.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.fennorex.aqasatcharqiya.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheStarting = true;
            bindService(new Intent("com.fennorex.aqasatcharqiya.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The filter lists every action the service broadcasts to this screen;
        // AudioServiceReceiver acts on STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED
        // and ERROR.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennorex.aqasatcharqiya.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.aqasatcharqiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.aqasatcharqiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.aqasatcharqiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.aqasatcharqiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.aqasatcharqiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs at once with whatever service is cached. The full update happens again when
        // audioConnection connects.
        updateSeekBar();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds, unregisters every receiver and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second save on top of one
        // in progress.
        if (playlistExpandable)
        {
            if (!Audio177402_PlaylistManager.isSavingOrExpanding(this))
            {
                requestPlaylistSave();
            }
        }

        // cancel(true) makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Binds still waiting for their connection, or dropped by the service, are released too,
        // so onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes setTitleText and updateSeekBar look them up again after a restart,
        // and signals updateSeekBar to refresh the title.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged. The tints are always reapplied
     * with accentColorValue, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColorValue)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout playerControlsLayout =
                    findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
            {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColorValue);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the playlist's current index. If the adapter has an item at position and a service is
     * cached, it hands over the playlist and starts playback at that index. Without a service, only
     * the index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so only the adapter may be missing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(position) : null);
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.fennorex.aqasatcharqiya.extra.TRACK_INDEX", position);
                startService(i);

                // Nulling titleView makes the next updateSeekBar refresh the title from the
                // service.
                titleView = null;

                // When the binding has dropped, it is re-established with the play intent;
                // otherwise the seek bar is refreshed immediately.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE granted, setTrackAsSound runs
     * directly for request code 1, 2 or 3 and the pending state is cleared. Otherwise the
     * permission is requested, after a rationale dialog when Android says one is due, and the
     * result reaches onRequestPermissionsResult under the same code.
     */
    private void requestFileSavePermission(int requestCode,
            int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        // The code and position are stored first so the asynchronous permission result can find
        // them.
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the field rather than the parameter; it was set above
                                    // and stays valid until the dialog is answered.
                                    ActivityCompat.requestPermissions(
                                            Audio177402.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Already granted, so the sound is set immediately and nothing is left pending.
            switch (requestCode)
            {
            case 1:
            {
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Does nothing when the layout has no time_total view.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * The view cached here is also the one the blinker toggles.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, updates the indicator, and
     * persists REPEAT_MODE so getRepeatMode returns it. A non-empty message is toasted; menu
     * selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode =
                    repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the screen's playlist and reshuffles it for SHUFFLE, then applies the mode
     * to the service's playlist too. The mode is persisted as PLAYLIST_MODE, and a non-empty
     * message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold the same object as the screen, or a separate one, so both are
        // handled.
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist =
                    audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when hasSameOrder reports a different
                // order from the screen's, or when the screen has no playlist.
                if (playlist != null ?
                        !audioPlaylist.hasSameOrder(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.fennorex.aqasatcharqiya.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives recreation and
     * feeds the no_track comparisons.
     */
    private void setTitleText(String s)
    {
        statusText = s;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and, for ringtones, the device has telephony. Each
     * failure shows a toast. Success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int position,
            int soundType)
    {
        String state = Environment.getExternalStorageState();
        // Nothing is attempted without mounted external storage; the toast names the sound type
        // via soundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    // A ringtone can't be set on a device without telephony.
                    else
                    {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone is refused.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The folder travels with the item, so the service can resolve the
                            // item's path the same way onPrepareDialog does for assets.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.fennorex.aqasatcharqiya.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seeds the manager with a playlist carrying only the id, source type, modes and owner class,
     * then asks it to expand from the track resource arrays. The refresh spinner runs until an
     * EXPANDED or ERROR_EXPANDING reply.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177402_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio177402/playlist_651986_550641_177402";
        playlistBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        // The seed must be set before the intent starts, so the manager has the id and modes when
        // it expands.
        Audio177402_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177402_track_files);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177402_track_titles);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177402_track_descriptions);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177402_track_types);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME",
                "Audio177402_playlist.json");
        // SAVE_AFTER_EXPANDING writes Audio177402_playlist.json, the file that requestPlaylistLoad
        // reads later.
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge in milliseconds. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent(
                "com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.LOAD", null, this,
                Audio177402_PlaylistManager.class);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME",
                "Audio177402_playlist.json");
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. Confirming opens the
     * system screen for this package, which returns to onActivityResult with request 50; declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
            int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI scopes the system screen to this app's own
                            // write-settings switch.
                            intent.setData(Uri.parse("package:com.fennorex.aqasatcharqiya"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist rather than the intent;
     * only the file name travels as an extra.
     */
    private void requestPlaylistSave()
    {
        Intent intent = new Intent("com.fennorex.aqasatcharqiya.Audio177402.PlaylistManager.action.SAVE",
                null, this, Audio177402_PlaylistManager.class);
        intent.putExtra("com.fennorex.aqasatcharqiya.PlaylistManager.extra.FILENAME",
                "Audio177402_playlist.json");
        Audio177402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes newPlaylist the service's playlist while keeping the service's place in it. If the
     * service holds a playlist that is not identical to the screen's and not isSameAs newPlaylist,
     * another playlist is playing and nothing changes. Otherwise the current track is located in
     * newPlaylist and the service's playback state is copied in.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                if (!audioPlaylist.isIdenticalTo(playlist))
                {
                    // A different playlist is playing - leave it alone.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on in the loaded playlist.
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item there is the one the
                    // service reports as current. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by URI; -1 keeps newPlaylist's own
                    // index.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets savePosition persist the service's real playerState with
                // the new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, to this activity's private preferences. refreshTrackList reads listIndex
     * back.
     */
    private void savePosition()
    {
        /*
         * Save the current list position.
         */
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Callers' click listeners switch on which and treat any value other than BUTTON_POSITIVE as a
     * refusal, clearing the pending request.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener dialogCancelListener)
    {
        (new AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, dialogClickListener).
                setNegativeButton(android.R.string.cancel, dialogClickListener).
                setOnCancelListener(dialogCancelListener).
                create().
                show();
    }

    /**
     * Ignores null or empty text. One Toast is reused, so a new message replaces the one on
     * screen.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called from task callbacks. It clears the pending task state at once and posts the rest to
     * the handler, where progress dialog 3 is removed, the trackInfo fields are filled, and dialog
     * 2 is shown. Artist, album and year are always blank here.
     */
    private void showTrackInfo(final AudioItem track,
            final IcecastMetadata metadata)
    {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Compared by reference with the shared empty() instance, which marks a lookup
                    // that produced no stream metadata.
                    if (metadata != null && metadata != IcecastMetadata.empty())
                    {
                        String newLine =
                                System.getProperty("line.separator");
                        // A non-empty stream title goes below the track title, after a blank line
                        // made of two line separators.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle =
                                    track.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero metadata.status reads as online. The counts and bitrate are
                        // boxed as Integer for the format strings.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newLine + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)) +
                                        newLine + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)) +
                                        newLine + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)) +
                                        newLine + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * With the refresh item present, it is given the actionbar_indeterminate_progress layout right
     * away. Before the menu exists, the request is kept in startProgressWhenActionReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears startProgressWhenActionReady, so a remembered request is dropped as well.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenActionReady = false;
    }


    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain icon in the dimmed tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
            {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
            {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS:
            {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * SHUFFLE only re-tints and keeps the icon already set. SEQUENTIAL and any other value set the
     * shuffle icon in the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
            {
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE:
            {
                shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. Then it sets max to the
     * duration, shows position and duration (0:00 for -1), refreshes the title if titleView was
     * cleared, and starts progressUpdater one second out while playing. It also installs the
     * user-seek listener and syncs the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // max and progress share the service's units, which TimeFormat.format also
                    // takes.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Only an actual playing state starts the one-second loop; paused or preparing
                    // tracks show a static position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only when it is on this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                    int progress,
                                    boolean fromUser)
                            {
                                if (fromUser)
                                {
                                    if (audioService != null)
                                    {
                                        if (isPlayingPlaylist())
                                        {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                // Called after the listener is installed, so the buttons match the state the bar
                // was just set to.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * On connect it caches the service, refreshes the seek bar, starts blinking if paused, and
     * reconciles playlists. A non-empty service playlist that isSameAs the screen's replaces the
     * screen's object, so both share one instance. A missing or empty one is replaced by the
     * screen's, and a different playlist is left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service)
        {
            // The cast assumes the service returned a ServiceBinder; the service instance is read
            // through its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Without a screen playlist there is nothing to reconcile, and only the indicators are
            // updated.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    // An empty service playlist counts as none, so the screen's list is handed
                    // over instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            audioService.resumePosition = 0;

                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(
                                        servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending refresh starts track 0 once the service is available.
                    if (pendingPlaylistRefresh)
                    {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, loads this screen's cache file Audio177402_cache.dat and
     * runs the cache sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service)
        {
            // The same binder cast as audioConnection, giving the cache service instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio177402_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177402.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // With no current-time view found yet, ticks do nothing and blinkVisible keeps its
            // phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label, and re-posts itself every 1000 ms while the service
     * is playing. The loop ends by not re-posting once playback stops, the service reference is
     * gone, or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int currentPosition = -1;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        // A -1 position goes straight to the seek bar, which ProgressBar clamps to
                        // its minimum, and the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
