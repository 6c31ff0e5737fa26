/*
 * Plays a client-supplied list of tracks on one MediaPlayer and reports playback in the session's
 * metadata and playback state. Session commands pick a track through playTrack. prepareAsync later
 * calls onPrepared, which starts sound and, through onPlaybackStarted, sets PLAYING and asks
 * MusicNotificationManager for the notification. onCompletion advances to the next track the same
 * way. mPlaylist, mCurrentIndex and mState are shared by all these paths, and they decide which
 * commands take effect and which actions setState offers.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.notalone1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist that a client of the session hands to playFromMediaId, keeps the session's
 * metadata and playback state, and shows the media notification through MusicNotificationManager.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    private MusicNotificationManager mMusicNotificationManager;
    /**
     * Starts empty so onPlay, hasNext and setState work before any playlist has arrived.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mCurrentIndex;
    /**
     * Last state given to setState; pause, play and stop check it to skip commands that do not
     * fit.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8.0 and later need a channel before a notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            // A failure here stops the service from starting rather than leaving it without a
            // notification.
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification goes first; the player and session cannot be used once released.
        mMusicNotificationManager.stopNotification();
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The tree is empty: tracks come only with playFromMediaId.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        // With false, the service leaves the foreground but keeps the notification on screen.
        stopForeground(removeNotification);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        onPlaybackStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With three tracks and index 2 there is no next track, so playback ends as STOPPED
        // instead of wrapping.
        if (hasNext()) {
            playTrack(mCurrentIndex + 1);
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private void playTrack(int index) {
        mCurrentIndex = index;
        MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setMetadata(track);
        try {
            // reset returns the player to idle, the only state in which setDataSource is allowed.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void onPlaybackStarted() {
        setState(PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat track = mPlaylist.get(mCurrentIndex);
        // A section or playlist key missing from the track's metadata gives null here.
        mMusicNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private boolean hasNext() {
        // With three tracks, index 0 or 1 gives true and 2 gives false; an empty list always gives
        // false.
        return mCurrentIndex < mPlaylist.size() - 1;
    }

    private void setState(int state) {
        mState = state;
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // Index 1 of three tracks offers both skips, index 0 only next, and the last index only
        // previous.
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Only playing and paused states report the player's position; other states send it as
        // unknown.
        long position = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED
                ? mMediaPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, 1.0f).build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The mediaId is ignored; the tracks come from the __PLAYLIST__ extra, and without one
            // the call acts as play.
            ArrayList<MediaMetadataCompat> playlist = extras == null ? null
                    : extras.<MediaMetadataCompat>getParcelableArrayList("__PLAYLIST__");
            if (playlist == null) {
                onPlay();
                return;
            }
            mPlaylist = playlist;
            // Starting the service, not only binding to it, keeps it running after clients unbind.
            startService(new Intent(MusicService.this, MusicService.class));
            playTrack(0);
        }

        @Override
        public void onPlay() {
            // A paused player resumes where it stopped; in any other state, playing included, the
            // current track is prepared again from its start.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mMediaPlayer.start();
                onPlaybackStarted();
            } else if (!mPlaylist.isEmpty()) {
                playTrack(mCurrentIndex);
            }
        }

        @Override
        public void onPause() {
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mMediaPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
                mMediaPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Keeps the playlist and index, so a later play prepares the same track again; other
            // action names are ignored.
            if ("ACTION_RESET".equals(action)) {
                mMediaPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }

        @Override
        public void onSkipToNext() {
            if (hasNext()) {
                playTrack(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                playTrack(mCurrentIndex - 1);
            }
        }
    }
}
