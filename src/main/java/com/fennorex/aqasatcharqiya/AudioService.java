package com.fennorex.aqasatcharqiya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service
{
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
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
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

    boolean isStreaming()
    {
        return false;
    }

    boolean hasTrack()
    {
        return false;
    }

    int getDuration()
    {
        return -1;
    }

    int getPosition()
    {
        return -1;
    }

    void seekTo(int position)
    {
    }

    String getNowPlayingText()
    {
        return "";
    }

    AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.RepeatMode getRepeatMode()
    {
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
