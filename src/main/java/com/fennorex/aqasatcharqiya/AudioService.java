/*
 * Keeps one MediaPlayer for the loaded track and a PlaybackState, and each state change is
 * reported with a STATE_CHANGED broadcast. play releases any earlier player and sets the data
 * source from an asset, a URL or a file path. It then broadcasts the new track and its title,
 * enters Preparing and prepares asynchronously; onPrepared seeks to resumePosition and starts. A
 * finished track asks the playlist for its successor, and a data-source or player error goes
 * through fail. The previous, next and completion paths read the playlist, so setPlaylist has to
 * come before them.
 */
package com.fennorex.aqasatcharqiya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer. The screens bind with the START action, hand over
 * their playlist and send the play, pause, stop, previous and next actions as startService
 * intents; the service tells them what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from play until onPrepared; only Playing and Paused have a prepared player,
     * which is what hasTrack relies on.
     */
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Where the next track starts, in milliseconds.
     */
    int resumePosition;
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Starts as Stopped, so a stop before any play sends no broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null before the first play and after release; every track gets a new player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The track the player holds, null while stopped.
     */
    private AudioItem item;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action))
        {
            // The paused track resumes, also from a reloaded copy of its playlist; another one, or
            // none in the playlist handed over, replaces it.
            int index = playlist != null ? intent.getIntExtra("com.fennorex.aqasatcharqiya.extra.TRACK_INDEX", playlist.getCurrentIndex()) : -1;
            // Without a TRACK_INDEX extra the index falls back to the playlist's current one; with
            // no playlist it is -1 and the track is null.
            AudioItem track = playlist != null ? playlist.getItem(index) : null;
            // A matching track resumes only from Paused; while Preparing or Playing it matches
            // neither branch, so the intent does nothing.
            if (AudioItem.areSame(track, item) && state == PlaybackState.Paused)
            {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            else if (!AudioItem.areSame(track, item))
            {
                // A null track leaves the current index alone, and play(null) then stops.
                if (track != null)
                {
                    playlist.setCurrentIndex(index);
                }
                play(track);
            }
        }
        else if (getPauseAction().equals(action) && state == PlaybackState.Playing)
        {
            // Pause is taken only while Playing, because in Preparing the player has not started
            // yet.
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            // previous wraps from the first track to the last, and an empty playlist returns null,
            // which stops playback.
            play(playlist.previous());
        }
        else if (getNextAction().equals(action))
        {
            // A manual next wraps to the first track past the last one instead of returning null.
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // The system will not recreate the service to redeliver intents after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the player so it does not outlive the service.
        stop();
        super.onDestroy();
    }

    /**
     * Loads a track into a new player, which starts once prepared; no track stops. Assets are
     * opened relative to the playlist folder; URLs are streamed.
     */
    private void play(AudioItem track)
    {
        if (track == null)
        {
            stop();
            return;
        }
        // The old player is released before the new one is made, so at most one exists.
        release();
        // item is set before setDataSource so fail and onError can read its title.
        item = track;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (track.isAsset())
            {
                // With playlist id "tracks/main" the folder is "tracks", so uri "a.mp3" opens
                // "tracks/a.mp3"; with no folder the uri is used as it stands.
                AssetFileDescriptor asset = getAssets().openFd(
                        playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri);
                mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it can be closed once the
                // data source is set.
                asset.close();
            }
            else if (track.isRemote())
            {
                mediaPlayer.setDataSource(track.uri);
            }
            else
            {
                FileInputStream file = new FileInputStream(Uri.parse(track.uri).getPath());
                mediaPlayer.setDataSource(file.getFD());
                file.close();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A failure here returns before the track-change broadcasts, so screens get the error
            // without a new title.
            fail(track.title + ": " + e.getMessage());
            return;
        }
        broadcast(new Intent("com.fennorex.aqasatcharqiya.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.fennorex.aqasatcharqiya.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.fennorex.aqasatcharqiya.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows later.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // resumePosition is used once and cleared, so only the first prepared track after it is
        // set starts there.
        if (resumePosition > 0)
        {
            player.seekTo(resumePosition);
            resumePosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on as the repeat and shuffle modes say, or stops past the last one.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        // ONE_TRACK hands back the same item, which play loads into a fresh player; a null result
        // stops.
        play(playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        fail(item.title + ": error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Stops and tells the screens why.
     */
    private void fail(String message)
    {
        // stop runs first, so screens receive the Stopped state before the ERROR broadcast.
        stop();
        broadcast(new Intent("com.fennorex.aqasatcharqiya.broadcast.ERROR")
                .putExtra("com.fennorex.aqasatcharqiya.extra.ERROR_MESSAGE", message));
    }

    private void stop()
    {
        release();
        item = null;
        // A repeated stop sends no second broadcast.
        if (state != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
        }
    }

    private void release()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        // PLAYER_TYPE is always the ordinal of STREAM, the only value of PlayerType.
        broadcast(new Intent("com.fennorex.aqasatcharqiya.broadcast.STATE_CHANGED")
                .putExtra("com.fennorex.aqasatcharqiya.extra.STATE", state.name())
                .putExtra("com.fennorex.aqasatcharqiya.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    String getPlayAction()
    {
        return "com.fennorex.aqasatcharqiya.audio.action.PLAY";
    }

    String getPauseAction()
    {
        return "com.fennorex.aqasatcharqiya.audio.action.PAUSE";
    }

    String getStopAction()
    {
        return "com.fennorex.aqasatcharqiya.audio.action.STOP";
    }

    String getPreviousAction()
    {
        return "com.fennorex.aqasatcharqiya.audio.action.PREVIOUS";
    }

    String getNextAction()
    {
        return "com.fennorex.aqasatcharqiya.audio.action.NEXT";
    }

    void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        // The loaded track is left alone; the next play intent compares its track with item to
        // decide whether to resume or reload.
        this.playlist = playlist;
    }

    PlaybackState getState()
    {
        return state;
    }

    boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    /**
     * A live stream counts as streaming.
     */
    boolean isStreaming()
    {
        // False while stopped, since item is null then.
        return item != null && item.source.isLiveStream();
    }

    /**
     * A prepared track: its duration and position can be read.
     */
    boolean hasTrack()
    {
        // Preparing is left out because duration and position are only read from a prepared
        // player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    int getDuration()
    {
        // -1 stands for no prepared track, here and in getPosition.
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    int getPosition()
    {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    void seekTo(int position)
    {
        if (hasTrack())
        {
            mediaPlayer.seekTo(position);
            // The broadcast carries the requested position as soon as the seek is issued.
            broadcast(new Intent("com.fennorex.aqasatcharqiya.broadcast.POSITION_CHANGED")
                    .putExtra("com.fennorex.aqasatcharqiya.extra.SEEK_POSITION", position));
        }
    }

    String getNowPlayingText()
    {
        return item != null ? item.title : "";
    }

    /**
     * The track the player holds, null while stopped.
     */
    AudioItem getCurrentItem()
    {
        return item;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
