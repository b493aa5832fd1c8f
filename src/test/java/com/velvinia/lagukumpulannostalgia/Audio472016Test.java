/*
 * Robolectric tests for the Audio472016 screen, covering playback controls, saved shuffle and
 * repeat modes, sharing, track info with the live stream's status, ringtone setting and the audio
 * cache. A fresh screen is started before each test, and @After turns the shared MediaHost status
 * page back on. This screen records a live URL whose status lookup failed in lastFailedUrl, and
 * later opens the dialog for that URL without starting trackInfoTask. Cache checks wait with
 * until() and read entry state and lock flags from AudioCacheService.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio472016 screen, started from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio472016Test {
    /**
     * URL of row 2; it appears in the share text and locates the cached file.
     */
    private static final String CHIME = "http://127.0.0.1:8765/media/chime_three.mp3";
    /**
     * URL of the live row, expected in lastFailedUrl once its status page fails.
     */
    private static final String LIVE = "http://127.0.0.1:8765/live";

    private ScreenDriver<Audio472016> screen;

    @Before
    public void start() {
        screen = ScreenDriver.start(Audio472016.class);
    }

    @After
    public void showStatusPage() {
        // Runs after each test, even a failed one, so a status page switched off does not carry
        // into the next test.
        MediaHost.shared().setStatusPage(true);
    }

    @Test
    public void opensWithItsTitleRowsAndControlBar() {
        assertEquals("Lagu Nostalgia 3", screen.activity().getTitle().toString());
        assertEquals(Arrays.asList("Tone E", "Tone F", "Chime Three", "Live Radio"), screen.rowTitles());
        assertTrue(screen.visible(R.id.music_controls));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndTheButtonsAndSeekBarAct() {
        AudioService service = screen.service(AudioService.class);
        // Row 1 is Tone F; the checks that follow need no wait.
        screen.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone F", service.getCurrentItem().title);
        assertTrue(screen.visible(R.id.pause));
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        // Prev from Tone F reaches Tone E and next comes back, following the row order.
        screen.click(R.id.prev);
        assertEquals("Tone E", service.getCurrentItem().title);
        screen.click(R.id.next);
        assertEquals("Tone F", service.getCurrentItem().title);
        // 20000 ms must reach the service exactly and show as 0:20.
        screen.seekTo(20000);
        assertEquals(20000, service.getPosition());
        assertEquals("0:20", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        screen.tapRow(1).click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.assertRowsPlayWhatTheyShow(2);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service(AudioService.class).getRepeatMode());
        // The first screen is finished before the second starts, so the menu checks read what a
        // new screen restores.
        screen.activity().finish();
        Menu menu = ScreenDriver.start(Audio472016.class).optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        screen.tapRow(0).menuItem(R.id.share);
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // startsWith is used because the now-playing text may have more after the title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone E"));
        screen.contextItem(2, "Share");
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        // A row's share text is its title, a space and its URL.
        assertEquals("Listening to Chime Three " + CHIME, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSkipsAFailedStatusPage() throws Exception {
        ScreenDriver.tagAsset("Audio472016/playlist_2/tone_e.mp3", "Artist", "Album", "1971");
        screen.openTrackInfo(0);
        assertEquals("Tone E", screen.trackInfoField(R.id.title_text));
        assertEquals("Artist", screen.trackInfoField(R.id.artist_text));
        assertEquals("Album", screen.trackInfoField(R.id.album_text));
        assertEquals("1971", screen.trackInfoField(R.id.year_text));
        // A plain asset has no stream-status field.
        assertNull(screen.trackInfoField(R.id.shoutcast_text));
        screen.confirmDialog().openTrackInfo(3);
        // The live row's status starts with Online and includes the fixed maximum of 32 listeners.
        assertTrue(screen.trackInfoField(R.id.shoutcast_text).startsWith("Online"));
        assertTrue(screen.trackInfoField(R.id.shoutcast_text).contains("Maximum listeners: 32"));
        screen.confirmDialog();

        MediaHost.shared().setStatusPage(false);
        // With the page off, opening and closing the live row's info records its URL as failed.
        screen.openTrackInfo(3).confirmDialog();
        assertEquals(LIVE, screen.activity().lastFailedUrl);
        // Turning the page back on does not clear that record.
        MediaHost.shared().setStatusPage(true);
        screen.contextItem(3, "Track info");
        // no fetch: the dialog is up at once, without the stream status
        assertNull(screen.activity().trackInfoTask);
        assertEquals("Live Radio", screen.trackInfoField(R.id.title_text));
        assertNull(screen.trackInfoField(R.id.shoutcast_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = screen.activity();
        ScreenDriver.allowWriteSettings(false);
        ShadowActivity shadow = shadowOf(activity);
        // Without the write-settings grant, confirming the dialog opens the system settings
        // screen.
        screen.contextItem(0, "Set as ringtone").confirmDialog();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ScreenDriver.allowWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Coming back from settings with the grant asks for storage with request code 1, which
        // grantStorage(1) answers.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        screen.grantStorage(1);
        assertEquals("Tone E", ScreenDriver.soundTitle(RingtoneManager.TYPE_RINGTONE));
        // With both grants held, notification and alarm are set directly from row 1.
        screen.contextItem(1, "Set as notification sound").contextItem(1, "Set as alarm sound");
        assertEquals("Tone F", ScreenDriver.soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Tone F", ScreenDriver.soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesACachedFile() {
        AudioService service = screen.service(AudioService.class);
        AudioCacheService cache = screen.service(AudioCacheService.class);
        // Checks on each call for a regular file at the cached path.
        BooleanSupplier cached = () -> screen.cachedFile(CHIME).isFile();
        // Once Chime Three plays from the download, its file must exist.
        screen.contextItem(2, "Download and play").until("download and play", () -> service.isPlaying());
        assertEquals("Chime Three", service.getCurrentItem().title);
        assertTrue(cached.getAsBoolean());
        // coming back, the screen binds the cache again and brings the entries in line
        screen.restart().until("cache sync", () -> cache.getItem(CHIME).state == CacheItem.CacheState.PLAYING);
        // An entry that is playing stays locked.
        assertTrue(cache.getItem(CHIME).locked);
        // Delete, download and delete again; the cycle leaves no file before the cancel step.
        screen.contextItem(2, "Delete cached file").until("delete", () -> !cached.getAsBoolean());
        screen.contextItem(2, "Download").until("download", cached);
        screen.contextItem(2, "Delete cached file").until("delete", () -> !cached.getAsBoolean());

        // cancel while the download waits in the downloader's queue
        screen.holdServices(true).contextItem(2, "Download").contextItem(2, "Cancel download").holdServices(false);
        // The wait for CANCELLED is followed by a check that no file was written.
        screen.until("cancelled", () -> cache.getItem(CHIME).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cached.getAsBoolean());
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        // Row index 1 starts Tone F at launch.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        ScreenDriver<Audio472016> started = ScreenDriver.start(Audio472016.class, extras);
        AudioService service = started.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone F", service.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheDialogAndTheListPosition() {
        // The dialog is open for Tone F and row 1 is at the top before rotation.
        screen.openTrackInfo(1);
        ((LinearLayoutManager)screen.list().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        screen.list();
        screen.rotate();
        assertEquals("Tone F", screen.trackInfoField(R.id.title_text));
        assertEquals("Another short tone stored with the app.", screen.trackInfoField(R.id.description_text));
        // The dialog fields and the first fully visible row must both survive rotation.
        assertEquals(1, ((LinearLayoutManager)screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upReturnsToTheFirstScreen() {
        // Up must lead to Audio471994 and finish this screen.
        assertEquals("com.velvinia.lagukumpulannostalgia.Audio471994", screen.up().getComponent().getClassName());
        assertTrue(screen.activity().isFinishing());
    }
}
