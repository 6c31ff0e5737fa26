/*
 * Drives MusicService under Robolectric through a MediaControllerCompat, as a client would, and
 * checks the session's playback state and the notification posted under id 103. Buttons are
 * pressed by firing the notification's own PendingIntents, so each test also covers the path from
 * the notification back to the session. startService builds a fresh service before every test, and
 * the section ids passed to play choose behaviour from the bundled settings.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.notalone1.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts MusicService as Android would, plays playlists through a client's controller and
 * checks the media notification. Run it to see the app work: mvn -B test -Dtest=MusicServiceTest
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;
    private String mArtUrl;

    @Before
    public void startService() {
        // Every source reports a length of 180 s and zero preparation delay, so prepareAsync
        // finishes as soon as the looper idles and nothing is fetched from the localhost URLs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // create runs only onCreate; the service becomes started later, when playFromMediaId calls
        // startService.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private void play(String sectionId, String... itemIds) {
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        for (String itemId : itemIds) {
            // MEDIA_ID and the section key both carry the section id; __LARGE_THUMBNAIL__ is null
            // unless a test set mArtUrl first.
            playlist.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + itemId)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Artist " + itemId)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://localhost/" + itemId + ".mp3")
                    .putString("__SECTION_ID__", sectionId)
                    .putString("__PLAYLIST_ID__", "playlist" + sectionId)
                    .putString("__UNFORMATTED_ID__", itemId)
                    .putString("__LARGE_THUMBNAIL__", mArtUrl)
                    .build());
        }
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("__PLAYLIST__", playlist);
        mController.getTransportControls().playFromMediaId(sectionId, extras);
        // Runs queued callbacks, onPrepared included, before the caller checks anything.
        shadowOf(getMainLooper()).idle();
    }

    private Notification notification() {
        // Null when nothing is posted under that id.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void press(String title) throws Exception {
        // Fires the PendingIntent of the button with that title, as a tap would; a title that is
        // not shown gives index -1 and an exception.
        notification().actions[actions().indexOf(title)].actionIntent.send();
        shadowOf(getMainLooper()).idle();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private Bitmap largeIcon() {
        // The width tells the app icon, the audiotrack icon and the loaded art apart.
        return ((BitmapDrawable) notification().getLargeIcon().loadDrawable(mService)).getBitmap();
    }

    @Test
    public void playingShowsTheForegroundNotification() {
        play("3", "31", "32", "33");

        ShadowService service = shadowOf(mService);
        assertEquals(103, service.getLastForegroundNotificationId());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Title 31", title());
        assertEquals("Artist 31", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This is the first track of three, so there is no Previous button yet.
        assertEquals(Arrays.asList("Pause", "Next"), actions());
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // No __LARGE_THUMBNAIL__: the app icon.
        assertEquals(48, largeIcon().getWidth());

        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), content.getComponent().getClassName());
        // The link joins the custom scheme, the section id and the item's own id.
        assertEquals("notalone1://#!section=3&item=31", content.getDataString());
    }

    @Test
    public void buttonsDriveTheSessionAndTheNotificationFollows() throws Exception {
        play("3", "31", "32", "33");

        press("Next");
        assertEquals("Title 32", title());
        // The middle track offers Previous as well.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), actions());

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(Arrays.asList("Previous", "Play", "Next"), actions());

        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Play after Pause resumes track 32 rather than moving to another track.
        assertEquals("Title 32", title());

        press("Previous");
        assertEquals("Title 31", title());
    }

    @Test
    public void aNewPlaylistIdReplacesTheReceiver() throws Exception {
        play("4", "41", "42", "43");
        // A second manager on the same service is started with one playlist id and then another;
        // the Next button must still reach the session afterwards.
        MusicNotificationManager manager = new MusicNotificationManager(mService);
        manager.startNotification("3", "playlist4");
        manager.startNotification("3", "playlist5");
        press("Next");
        assertEquals("Title 42", title());
    }

    @Test
    public void liveSectionsStopOrResetAsTheirSettingSays() throws Exception {
        play("1", "11");
        // Section 1 shows a stop icon first and no chronometer, and its pause button resets the
        // player to NONE.
        assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // Destroying and recreating gives section 2 a fresh service and session.
        mServiceController.destroy();
        startService();
        play("2", "21");
        press("Pause");
        // Section 2 stops instead: the service leaves the foreground but the notification stays.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertFalse(shadowOf(mService).getNotificationShouldRemoved());
        assertNotNull(notification());
    }

    @Test
    public void aSectionCanTurnTheNotificationOff() {
        // Section 4 still plays but posts no notification and never enters the foreground.
        play("4", "41");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(notification());
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void albumArtReplacesTheFallbackOnceLoaded() throws Exception {
        // A 64 by 40 image, wider than tall, is written to a temporary file and reached through a
        // file URL.
        File file = File.createTempFile("art", ".png");
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        mArtUrl = file.toURI().toString();
        play("3", "31");
        // The audiotrack icon while the image loads.
        assertEquals(24, largeIcon().getWidth());

        // Polls the shared cache up to 100 times, 50 ms apart, for about 5 s at most, until the
        // background load finishes.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(mArtUrl) == null; i++) {
            Thread.sleep(50);
        }
        // Pausing posts the notification again, so the loaded art can show.
        press("Pause");
        assertTrue(largeIcon().getWidth() > largeIcon().getHeight());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        play("3", "31", "32");
        mServiceController.destroy();
        // Destroying the service must take the notification down and leave no receiver registered.
        assertNull(notification());
        assertTrue(shadowOf(mService.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
