/*
 * Builds and keeps current the media-style foreground notification for a music service, and turns
 * taps on its buttons back into transport-control calls. A MediaControllerCompat bound to the
 * service's session token feeds playback state and metadata into a callback. That callback
 * rebuilds the notification and reposts it under id 103, or takes the service out of the
 * foreground once playback is stopped or has no state. The button PendingIntents broadcast
 * package-scoped actions that this same object receives in onReceive while it is registered. The
 * constructor's updateSessionToken sets mController when the service has a token, and
 * startNotification relies on it; stopNotification undoes the callback and receiver registration
 * that startNotification made.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.notalone1.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Acts as its own BroadcastReceiver, so button broadcasts reach the instance that holds the
 * controller and the current metadata.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    /**
     * Refreshed from metadata by each createNotification; startNotification compares mPlaylistId
     * with its argument to detect a playlist switch.
     */
    private String mSectionId;
    private String mPlaylistId;


    private NotificationManagerCompat mNotificationManager;

    /**
     * All five button intents share request code 100 but differ in action, so each one is a
     * separate PendingIntent; setPackage limits delivery to this app.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;


    /**
     * Gates callback registration in updateSessionToken, receiver unregistering in
     * startNotification and stopNotification, and the early return in
     * setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;
    /**
     * Set on each createNotification from the section type; when true, pause becomes stop and no
     * chronometer is used.
     */
    private boolean mIsLiveStream;

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // A stopped or empty state takes the service out of the foreground instead of
            // reposting.
            if (state.getState() == PlaybackStateCompat.STATE_NONE
                    || state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    // Reposting under the same id replaces the shown notification instead of
                    // adding a second one.
                    mNotificationManager.notify(103, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // The session may have been replaced, so rebinding picks up a new token and re-adds
            // mCb if the notification is showing.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                //Fail silently
            }
        }
    };

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();


        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.notalone1.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.notalone1.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.notalone1.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.notalone1.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.notalone1.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears notifications left by this app before the first one is posted.
        mNotificationManager.cancelAll();
    }

    public void startNotification(String sectionId, String playlistId) {
        // Sections with the notification player disabled get no notification, callback or
        // receiver.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Reads the current values directly, because the callback only reports later changes.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();
        Notification notification = createNotification();

        // The playlistId argument is compared with the playlist id that createNotification has
        // just read from the metadata.
        if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) {
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvizo.notalone1.next");
            // Uses mIsLiveStream as set by this createNotification, so a live section listens for
            // stop and any other section listens for pause.
            filter.addAction(mIsLiveStream ? "com.obvizo.notalone1.stop" : "com.obvizo.notalone1.pause");
            filter.addAction("com.obvizo.notalone1.play");
            filter.addAction("com.obvizo.notalone1.prev");

            // When only the playlist changed, the receiver is already registered, so it is removed
            // before being registered again.
            if (mNotificationDisplayed)
                mMusicService.unregisterReceiver(this);
            mMusicService.registerReceiver(this, filter);
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Foreground is started on every call that produced a notification, even when no
            // re-registration happened.
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }


    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // Cancel and unregister share the try block; unregisterReceiver throws
            // IllegalArgumentException for a receiver that was never registered.
            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                //ignore if the receiver is not registered
            }
        }
    }


    /**
     *  This method is used to specify if the notification has already been displayed or not.
     */
    public void setStarted(boolean started) {
        // Only sets the flag; nothing is registered or posted here.
        mNotificationDisplayed = started;
    }


    // Receiver intent
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.obvizo.notalone1.pause":
                mTransportControls.pause();
                break;

            case "com.obvizo.notalone1.play":
                // Play restarts from the current item's media id rather than calling play().
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;

            case "com.obvizo.notalone1.stop":
                // mSectionId comes from the last built notification; with the no-buffer setting,
                // stop sends the ACTION_RESET custom action instead of stop().
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;

            case "com.obvizo.notalone1.prev":
                mTransportControls.skipToPrevious();
                break;

            case "com.obvizo.notalone1.next":
                mTransportControls.skipToNext();
                break;
        }

    }

    /**
     * Rebinds only when the token changed: from null to a token, or from one token to a different
     * one or to null. Example: old token A and fresh token B unregister mCb from A's controller,
     * build a controller on B, and re-add mCb only if the notification is displayed. An equal
     * token does nothing.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping the notification opens SplashscreenActivity with a URI built from the current item;
     * SINGLE_TOP reuses an instance already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The section part is the media id, not the __SECTION_ID__ key. Example: media id s1 and
     * unformatted id 42 give the custom scheme followed by #!section=s1&item=42. If either is
     * empty, an empty string is returned.
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String sectionId = description.getMediaId();
        String itemIdString = mMetadata.getString("__UNFORMATTED_ID__");

        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemIdString))
            return "";

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemIdString);
    }

    private Notification createNotification() {
        // Returns null until both metadata and playback state are known; every caller skips
        // posting on null.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" rather than passing null.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        // Index of the play/pause button in the action list: 1 when a previous button precedes it,
        // otherwise 0. The compact view shows only that button.
        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art = null;

        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

        if (artUrl != null && !artUrl.isEmpty()) {
            // A URL whose bitmap is not cached falls back to the audiotrack icon; no URL at all
            // uses the app icon.
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if(art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        builder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setShowActionsInCompactView(playPauseButtonPosition);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast built by createActionIntent.
        mediaStyle.setCancelButtonIntent(createActionIntent());
        builder.setStyle(mediaStyle);
        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createContentIntent(description));
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(art);

        if(!mIsLiveStream) {
            builder.setUsesChronometer(true);
        }

        // On the first startNotification call mNotificationDisplayed is still false, so this
        // returns early after stopForegroundForMusicService(false). The when and chronometer
        // values set above are kept, and startNotification then starts the foreground itself.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    /**
     * Creates the media button intent sent when the cancel button of the notification is clicked.
     */
    private PendingIntent createActionIntent(){
        // Sends an ACTION_DOWN key event with KEYCODE_UNKNOWN to this app's package, using request
        // code 0 and no flags.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows pause, or stop for live; buffering, paused and every other
        // state show play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream  ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // Backdating when by the position makes the chronometer show elapsed time: at position
        // 30000 ms and current time T, when is T − 30000, so it reads 0:30.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if(!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            // A non-playing state or a negative position hides the timestamp and the chronometer.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
