package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric simulates the activity, services, toasts and dialogs on the JVM, and the test
 * inspects them through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio471994Test {
    @Test
    public void opensWithTitleRowsAndControls() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        // The title comes from the support action bar, so getSupportActionBar() would fail with an
        // exception, not an assertion, if the screen set none.
        assertEquals("Lagu Nostalgia 1", screen.activity().getSupportActionBar().getTitle().toString());
        // Later tests address rows by index into this order: 1 is Tone B, 2 is Chime One and 3 is
        // the live stream.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Chime One", "Live Radio"), screen.rowTitles());
        assertTrue(screen.visible(R.id.music_controls));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsAct() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        // The test keeps the service so it can check UI actions against the real playback state,
        // not only the buttons.
        AudioService service = screen.service(AudioService.class);
        // No wait follows the tap, so playing must already be true when tapRow returns.
        screen.tapRow(1);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", screen.text(R.id.track_title));
        // 1:05 is a 65-second total in the m:ss form; it is under an hour, so there is no hours
        // field.
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        // With shuffle off, next from Tone B reaches Chime One and prev returns to Tone B,
        // following the row order.
        screen.click(R.id.next);
        assertEquals("Chime One", service.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Tone B", service.getCurrentItem().title);

        // The seek to 30000 ms must reach the service exactly and show as 0:30.
        screen.seekTo(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", screen.text(R.id.time_current));

        screen.menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        ImageButton shuffle = (ImageButton)screen.activity().findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton)screen.activity().findViewById(R.id.indicator_repeat);
        // The filter read before any change is the reference for how "off" looks.
        ColorFilter offColor = shuffle.getColorFilter();
        screen.tapRow(1).click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.assertRowsPlayWhatTheyShow(2);
        // The indicator tint and the checked menu item must both follow the mode.
        assertNotEquals(offColor, shuffle.getColorFilter());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        screen.menuItem(R.id.shuffle_mode_off);
        assertEquals(offColor, shuffle.getColorFilter());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // From the starting mode, one click selects single-track repeat, which the repeat-one icon
        // shows.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Drawable has no id of its own, so its shadow supplies the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service(AudioService.class).getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ColorFilter allColor = repeat.getColorFilter();

        // A second launch must restore repeat all and shuffle off, both in the menu and in the
        // indicator tint.
        screen = ScreenDriver.start(Audio471994.class);
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(allColor, ((ImageButton)screen.activity().findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheAppName() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        screen.menuItem(R.id.share);
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Lagu Kumpulan Nostalgia", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Once a row plays, the share text is the track title, a space and its URL.
        screen.tapRow(2).menuItem(R.id.share);
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals("Listening to Chime One http://127.0.0.1:8765/media/chime_one.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndTheStatusOfTheLiveStream() throws Exception {
        // The tags set on the asset first are what the dialog shows for artist, album and year.
        ScreenDriver.tagAsset("Audio471994/playlist_0/tone_a.mp3", "Nostalgia Tones", "Asset Tones 471994", "2001");
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        screen.openTrackInfo(0);
        // The expected text gives the title, then label and value pairs, then the description,
        // joined by " | ".
        assertEquals("Tone A | Artist | Nostalgia Tones | Album | Asset Tones 471994 | Year | 2001 | "
                + "Description | A short tone stored with the app.", screen.trackInfo());
        screen.confirmDialog();
        // After the dialog is confirmed, showingTrackInfo is false; the rotation test expects the
        // same flag to be true while the dialog is up.
        assertFalse(screen.activity().showingTrackInfo);

        screen.openTrackInfo(3);
        // For the live row the dialog shows the stream's status, not tags, so the pattern accepts
        // any counts and bitrate and fixes only the maximum at 32; the actual text is the failure
        // message.
        assertTrue(screen.trackInfo(), screen.trackInfo().matches("Live Radio\\s+Radio Loop \\| Stream \\| Online\\s+"
                + "Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: \\d+ kbps \\| "
                + "Description \\| A live radio stream that loops a tone\\."));
    }

    @Test
    public void ringtoneNeedsTheSettingsGrantAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Without the write-settings grant, the item first explains in a dialog, and confirming
        // opens the system settings page for this package.
        ScreenDriver.allowWriteSettings(false);
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        screen.contextItem(0, "Set as notification sound");
        assertEquals("To set the sound, allow this app to change system settings.", screen.dialogMessage());
        screen.confirmDialog();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.velvinia.lagukumpulannostalgia", settings.intent.getDataString());

        // Both grants are in place before RESULT_OK is delivered; idle() lets the resumed request
        // finish before the sound is read.
        ScreenDriver.allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen.activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        screen.idle();
        assertEquals("Tone A", ScreenDriver.soundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // The live stream is refused with a toast, and the alarm default stays unset.
        screen.contextItem(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        AudioCacheService cache = screen.service(AudioCacheService.class);
        String url = "http://127.0.0.1:8765/media/chime_one.mp3";
        // Download and cancel run while services are held, so the cancel arrives before any
        // transfer and the entry ends CANCELLED.
        screen.holdServices(true).contextItem(2, "Download").contextItem(2, "Cancel download").holdServices(false);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);

        screen.contextItem(2, "Download and play");
        AudioService service = screen.service(AudioService.class);
        screen.until("playing from the cache", () -> service.isPlaying());
        File file = screen.cachedFile(url);
        // Identical bytes show the whole file was copied into the cache.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/chime_one.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals("Chime One", service.getCurrentItem().title);
        // The player's source is the local file path, not the URL, so playback comes from the
        // cache.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());

        // Playback stops before the cached file is deleted, and a new download recreates the file
        // while the player stays stopped.
        screen.menuItem(R.id.stop).contextItem(2, "Delete cached file").until("file deleted", () -> !file.exists());
        screen.contextItem(2, "Download").until("downloaded again", () -> screen.cachedFile(url).exists());
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        // AutoPlayTrack holds a row index; 1 starts Tone B at launch without a tap.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class, extras);
        AudioService service = screen.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        ScreenDriver<Audio471994> screen = ScreenDriver.start(Audio471994.class);
        // The dialog is opened and row 1 is scrolled to the top before rotation; both must survive
        // the configuration change.
        screen.openTrackInfo(1);
        ((LinearLayoutManager)screen.list().getLayoutManager()).scrollToPositionWithOffset(1, 0);
        screen.list();
        screen.rotate();
        assertTrue(screen.activity().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone B | Description | Another short tone stored with the app.", screen.trackInfo());
        // Row 1 must again be the first fully visible row, so the scroll offset is restored, not
        // only the adapter contents.
        assertEquals(1, ((LinearLayoutManager)screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
