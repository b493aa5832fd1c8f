/*
 * Robolectric tests for the Audio472014 screen, covering playback, shuffle and repeat, sharing,
 * track info, ringtone setting and the cache, and also its saved playlist file, refresh action and
 * up navigation. A fresh screen is started before each test. The player() and string() helpers
 * read the bound AudioService and resource strings, so expected texts come from resources, not
 * literals. Most playback checks wait with until() instead of asserting right after the action.
 * The live row's status page is switched off through MediaHost.shared() and switched back on in a
 * finally block.
 */
package com.velvinia.lagukumpulannostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import mediahost.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs of the Audio472014 screen, each through the screen as its launcher entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio472014Test {
    /**
     * Expected titles in display order; tests address rows by index, for example 2 for Chime Two,
     * 3 for the live stream and 4 for Oldie One.
     */
    private static final String[] ROWS = {"Tone C", "Tone D", "Chime Two", "Live Radio", "Oldie One", "Oldie Two"};

    /**
     * Assigned before each test; tests that need a second launch keep that driver in a local
     * variable instead.
     */
    private ScreenDriver<Audio472014> screen;

    @Before
    public void start() {
        screen = ScreenDriver.start(Audio472014.class);
    }

    /**
     * Formats through the current activity, so expected text follows the app's string resources.
     */
    private String string(int id, Object... args) {
        return screen.activity().getString(id, args);
    }

    /**
     * Looks the service up again on each call, so lambdas passed to until() always read the
     * current instance.
     */
    private AudioService player() {
        return screen.service(AudioService.class);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        // This screen's title is read from the activity, not from an action bar.
        assertEquals(string(R.string.Audio472014_activity_title), screen.activity().getTitle().toString());
        assertEquals(Arrays.asList(ROWS), screen.rowTitles());
        // All six controls must be visible before anything plays.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertTrue(screen.visible(id));
        assertEquals(string(R.string.no_track), screen.text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsAct() {
        // Playback is awaited, not asserted at once.
        screen.tapRow(0).until("playing", () -> player().isPlaying());
        assertEquals("Tone C", player().getCurrentItem().title);
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        screen.click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play).until("playing again", () -> player().isPlaying());
        // The change of track is judged by the title reached, and the test waits for it.
        screen.click(R.id.next).until("next track", () -> "Tone D".equals(player().getCurrentItem().title));
        screen.seekTo(30000);
        // A 500 ms tolerance lets the position move a little between the seek and the read.
        assertEquals(30000, player().getPosition(), 500);
        assertEquals("0:30", screen.text(R.id.time_current));
        screen.idleFor(2000);
        // Two seconds of idling should advance the bar by about that much: 30000 plus 2000 is
        // 32000, with 1000 ms allowed either way.
        assertEquals(32000, ((SeekBar)screen.activity().findViewById(R.id.seekbar)).getProgress(), 1000);
    }

    @Test
    public void shuffleAndRepeatChangeAndHold() {
        screen.tapRow(1).until("playing", () -> player().isPlaying());
        // The clicks chain, one on repeat and one on shuffle; the asserts show these give
        // ONE_TRACK and SHUFFLE.
        screen.click(R.id.indicator_repeat).click(R.id.indicator_shuffle).assertRowsPlayWhatTheyShow(2);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // A second screen must show both modes checked in its own menu.
        Menu menu = ScreenDriver.start(Audio472014.class).optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Menu items on the first screen set both modes back, and the service must follow each
        // one.
        screen.menuItem(R.id.repeat_mode_all).menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheChosenRow() {
        screen.tapRow(0).until("playing", () -> player().isPlaying()).menuItem(R.id.share);
        Intent sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // While a track plays, the share text is listening_to wrapped around the service's
        // now-playing text.
        assertEquals(string(R.string.listening_to, player().getNowPlayingText()), sent.getStringExtra(Intent.EXTRA_TEXT));
        // The context menu shares the chosen row, Chime Two, not the track that is playing: its
        // title, a space and its URL.
        screen.contextItem(2, string(R.string.audio_context_menu_share));
        sent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(string(R.string.listening_to, "Chime Two http://127.0.0.1:8765/media/chime_two.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Gives the bundled Tone C asset artist, album and year tags for the track-info checks.
     */
    private static void tagToneC() throws Exception {
        ScreenDriver.tagAsset("Audio472014/playlist_1/tone_c.mp3", "Nostalgia Tones", "Asset Tones 472014", "2002");
    }

    @Test
    public void trackInfoShowsAssetTagsAndLiveStatusAndSkipsAFailedStatusPage() throws Exception {
        tagToneC();
        screen.openTrackInfo(0);
        // Fields are checked one view at a time by id.
        assertEquals("Tone C", screen.trackInfoField(R.id.title_text));
        assertEquals("Nostalgia Tones", screen.trackInfoField(R.id.artist_text));
        assertEquals("Asset Tones 472014", screen.trackInfoField(R.id.album_text));
        assertEquals("2002", screen.trackInfoField(R.id.year_text));
        screen.confirmDialog().openTrackInfo(3);
        // The live row's status starts with the online text, and its title may have more after the
        // name.
        assertTrue(screen.trackInfoField(R.id.shoutcast_text).startsWith(string(R.string.metadata_status_online)));
        assertTrue(screen.trackInfoField(R.id.title_text).startsWith("Live Radio"));

        // With the status page off, the lookup fails; finally turns the page back on even if
        // opening throws.
        MediaHost.shared().setStatusPage(false);
        try {
            screen.confirmDialog().openTrackInfo(3);
        } finally {
            MediaHost.shared().setStatusPage(true);
        }
        // The failed lookup still opens the dialog, showing the title but no status field.
        assertEquals("Live Radio", screen.trackInfoField(R.id.title_text));
        assertNull(screen.trackInfoField(R.id.shoutcast_text));
        // With the page back on, the status is still absent, so a URL that failed is not looked up
        // again.
        screen.confirmDialog().openTrackInfo(3);
        assertNull("fetched again", screen.trackInfoField(R.id.shoutcast_text));
    }

    @Test
    public void setsRowsAsRingtoneNotificationAndAlarmSound() {
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.contextItem(1, string(R.string.audio_context_menu_alarm_sound));
        // the storage permission is asked first; the alarm is set once it is granted
        assertEquals(3, shadowOf(screen.activity()).getLastRequestedPermission().requestCode);
        // grantStorage(3) answers that pending request, which lets the alarm sound be set.
        screen.grantStorage(3);
        // With storage granted, ringtone and notification are set with no further request.
        screen.contextItem(0, string(R.string.audio_context_menu_ringtone));
        screen.contextItem(1, string(R.string.audio_context_menu_notification_sound));
        // Each sound type keeps the row it was set from, so Tone D is both the notification and
        // the alarm sound.
        assertEquals("Tone C", ScreenDriver.soundTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone D", ScreenDriver.soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Tone D", ScreenDriver.soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsAndPlaysDownloadsCancelsAndDeletesACachedFile() {
        String chime = "http://127.0.0.1:8765/media/chime_two.mp3";
        // The row must end up playing, and its file must now be in the cache.
        screen.contextItem(2, string(R.string.audio_context_menu_download_and_play))
                .until("playing the download", () -> player().isPlaying());
        assertEquals("Chime Two", player().getCurrentItem().title);
        File file = screen.cachedFile(chime);
        assertTrue(file.exists());
        // Deleting removes the file, and downloading again brings it back.
        screen.contextItem(2, string(R.string.audio_context_menu_delete_cached_file)).until("deleted", () -> !file.exists());
        screen.contextItem(2, string(R.string.audio_context_menu_download)).until("downloaded", () -> screen.cachedFile(chime).exists());

        String oldie = "http://127.0.0.1:8765/media/oldies_1.mp3";
        // The download is started and cancelled while services are held, so the entry ends
        // CANCELLED and no file is written.
        screen.holdServices(true).contextItem(4, string(R.string.audio_context_menu_download))
                .contextItem(4, string(R.string.audio_context_menu_cancel_download)).holdServices(false);
        assertEquals(CacheItem.CacheState.CANCELLED, screen.service(AudioCacheService.class).getItem(oldie).state);
        assertFalse(screen.cachedFile(oldie).exists());
    }

    @Test
    public void aCachedFileGoneFromDiskIsUnlockedWhenTheCacheServiceConnects() {
        String chime = "http://127.0.0.1:8765/media/chime_two.mp3";
        screen.contextItem(2, string(R.string.audio_context_menu_download)).until("downloaded", () -> screen.cachedFile(chime).exists());
        AudioCacheService cache = screen.service(AudioCacheService.class);
        // A completed download leaves its entry locked.
        assertTrue(cache.getItem(chime).locked);
        // The file is removed directly, so the cache entry no longer matches the disk.
        assertTrue(screen.cachedFile(chime).delete());
        // restart() makes the screen connect to the cache again, and the entry must then become
        // unlocked because its file is gone.
        screen.restart().until("cache synced", () -> !cache.getItem(chime).locked);
    }

    @Test
    public void autoPlayTrackStartsThatTrack() {
        // The extra is a row index: 1 plays Tone D at launch.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        AudioService player = ScreenDriver.start(Audio472014.class, extras).service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone D", player.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheDialogAndTheListPosition() throws Exception {
        // With tags in place, the artist field has text to compare after rotation.
        tagToneC();
        screen.openTrackInfo(0);
        ((LinearLayoutManager)screen.list().getLayoutManager()).scrollToPositionWithOffset(3, 0);
        screen.list();
        screen.rotate();
        assertEquals(3, ((LinearLayoutManager)screen.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Nostalgia Tones", screen.trackInfoField(R.id.artist_text));
    }

    @Test
    public void expandsThePlaylistSavesItLoadsItAndRefreshes() throws Exception {
        // By the time the screen is up, the playlist has been written to Audio472014_playlist.json
        // in app file storage.
        assertEquals(PlaylistStatus.SAVED, Audio472014_PlaylistManager.getStatus(screen.activity()));
        File saved = screen.activity().getFileStreamPath("Audio472014_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // A row renamed in the saved JSON shows that the next launch reads the file, not the
        // built-in list.
        Files.write(saved.toPath(), json.replace("Oldie One", "Oldie Saved").getBytes(StandardCharsets.UTF_8));

        ScreenDriver<Audio472014> next = ScreenDriver.start(Audio472014.class);
        assertEquals("Oldie Saved", next.rowTitles().get(4));
        Menu menu = next.optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Refresh puts an action view on the item while it runs; after idle() the view is gone and
        // the original titles are back.
        next.activity().onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        next.idle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList(ROWS), next.rowTitles());
    }

    @Test
    public void upReturnsToTheFirstScreen() {
        // Up must start Audio471994 and finish this screen.
        assertEquals("com.velvinia.lagukumpulannostalgia.Audio471994", screen.up().getComponent().getClassName());
        assertTrue(screen.activity().isFinishing());
    }
}
